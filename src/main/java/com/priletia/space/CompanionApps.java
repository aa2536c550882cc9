/*
 * The sign-in companion apps that a guest game hands its login to, QQ and WeChat. accepts tells
 * whether a package is one of them, and ensureImported registers each companion that the phone has
 * and the space does not yet hold, so a guest's login can reach it.
 */
package com.priletia.space;

import android.content.Context;
import android.content.pm.PackageManager;
import android.util.Log;

final class CompanionApps {
    private static final String[] PACKAGES = {"com.tencent.mobileqq", "com.tencent.mm"};

    private CompanionApps() { }

    static boolean accepts(String target) {
        for (String companion : PACKAGES) {
            if (companion.equals(target)) return true;
        }
        return false;
    }

    static void ensureImported(Context context, Product product) throws Exception {
        PackageManager packageManager = context.getPackageManager();
        for (String companion : PACKAGES) {
            RuntimeCalls.checkCancelled();
            try {
                packageManager.getApplicationInfo(companion, 0);
            } catch (PackageManager.NameNotFoundException absent) {
                // A companion missing from the phone is skipped; the game then offers its other
                // sign-in ways.
                continue;
            }
            if (!MundoEngine.installed(companion)) {
                MundoEngine.register(companion);
                Log.i("BWLCompatibility", "COMPANION_IMPORTED game=" + product.ID + " package=" + companion);
            }
        }
    }
}
