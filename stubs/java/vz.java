/*
 * Stand-in for the guest runtime's launch intent builder: h gives the launcher intent of a guest
 * registered in the space, and null for one that is not.
 */
import android.content.Context;
import android.content.Intent;

public class vz {
    public static Intent h(Context context, String packageName) {
        if (!b20.registered.contains(packageName)) return null;
        return new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(packageName);
    }
}
