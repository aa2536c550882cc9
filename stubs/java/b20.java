/*
 * Stand-in for the guest runtime's package service: the packages registered in the space (kept per
 * process), the readiness call, registration of a package that the phone has installed, and each
 * guest's external storage root under the host's files.
 */
import android.app.ActivityThread;
import android.content.Context;
import android.content.pm.PackageManager;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class b20 extends MundoHolder {
    public static final b20 e = new b20();
    public static final List<String> registered = new CopyOnWriteArrayList<>();

    @Override
    protected Object make() {
        return new Service();
    }

    public static class Service extends MundoHolder.Service {
        public List<String> X() {
            return new ArrayList<>(registered);
        }

        public void w1() { }

        public void e1(String packageName, String userId) throws PackageManager.NameNotFoundException {
            // Throws NameNotFoundException for a package that the phone does not have.
            ActivityThread.currentApplication().getPackageManager().getApplicationInfo(packageName, 0);
            if (!registered.contains(packageName)) registered.add(packageName);
        }

        public String c1(String packageName) {
            Context host = ActivityThread.currentApplication();
            File root = new File(host.getFilesDir(), "mundo/storage/" + packageName);
            root.mkdirs();
            return root.getAbsolutePath();
        }
    }
}
