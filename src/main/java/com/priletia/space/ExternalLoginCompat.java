/*
 * Gives back either the same intent or a copy with certain flags cleared. It only acts when
 * CompanionApps accepts the target package, which is taken from the component or else from the
 * intent's package, and the method name starts with startActivity. The method signature must
 * contain the parameter run Intent, String, IBinder, String, int.
 */
package com.priletia.space;

import android.content.Intent;
import android.os.IBinder;
import android.util.Log;

import java.lang.reflect.Method;

/**
 * Strips task-detaching flags from result-expecting activity starts aimed at
 * companion apps.
 */
public final class ExternalLoginCompat {
    /**
     * If any of these bits is set in the intent's flags, a copy is made with all of them cleared.
     */
    private static final int DETACHING_FLAGS = Intent.FLAG_ACTIVITY_NEW_TASK
            | Intent.FLAG_ACTIVITY_MULTIPLE_TASK | Intent.FLAG_ACTIVITY_FORWARD_RESULT
            | Intent.FLAG_ACTIVITY_NEW_DOCUMENT | Intent.FLAG_ACTIVITY_CLEAR_TASK;

    public static Intent prepare(Intent intent, Method method, Object[] arguments) {
        if (intent == null || method == null || arguments == null) return intent;
        String target = intent.getComponent() == null ? intent.getPackage()
                : intent.getComponent().getPackageName();
        if (!provider(target) || !method.getName().startsWith("startActivity")) return intent;
        Class<?>[] types = method.getParameterTypes();
        // Every offset is scanned so the run is found wherever it sits in the parameter list; the
        // first matching run decides the result.
        for (int i = 0; i + 4 < types.length && i + 4 < arguments.length; i++) {
            if (types[i] != Intent.class || types[i + 1] != String.class
                    || types[i + 2] != IBinder.class || types[i + 3] != String.class
                    || types[i + 4] != int.class) {
                continue;
            }
            // With a null token or a negative request code no result is expected, so the intent
            // goes out unchanged.
            if (!(arguments[i + 2] instanceof IBinder) || !(arguments[i + 4] instanceof Integer)
                    || (Integer) arguments[i + 4] < 0) return intent;
            int flags = intent.getFlags();
            if ((flags & DETACHING_FLAGS) == 0) return intent;
            // A copy is returned so the caller's intent keeps its original flags.
            Intent compatible = new Intent(intent);
            compatible.setFlags(flags
                    & ~DETACHING_FLAGS);
            Log.i("BWLExternalLogin", "RESULT_TASK_PRESERVED provider=" + target);
            return compatible;
        }
        return intent;
    }

    private static boolean provider(String target) {
        return CompanionApps.accepts(target);
    }
}
