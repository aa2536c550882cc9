/*
 * Forwards selected network-request calls to a service object by reflection, after putting a fixed
 * package name in place of the caller's package. handles picks the methods by name. forward works
 * on a clone of the arguments so the caller's array is unchanged, rethrows the target's own
 * exception after logging it, and rejects a null result where a NetworkRequest is declared.
 */
package com.priletia.space;

import android.net.NetworkRequest;
import android.os.Build;
import android.util.Log;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public final class NetworkCallbackCompat {
    private NetworkCallbackCompat() { }

    /**
     * Matching is by name only, so every overload of these names is forwarded.
     */
    public static boolean handles(Method method) {
        String name = method.getName();
        return "requestNetwork".equals(name)
                || "listenForNetwork".equals(name)
                || "pendingRequestForNetwork".equals(name)
                || "pendingListenForNetwork".equals(name)
                || "releaseNetworkRequest".equals(name)
                || "releasePendingNetworkRequest".equals(name);
    }

    public static Object forward(Object service, Method method, Object[] input, String originalPackage)
            throws Throwable {
        Object[] arguments = input == null ? new Object[0] : input.clone();
        Class<?>[] types = method.getParameterTypes();
        // No rewrite happens when the package is null, empty or already the fixed name.
        if (originalPackage != null && !originalPackage.isEmpty()
                && !"com.xiaonengmao.chaoziran".equals(originalPackage)) {
            // Only the first String-typed parameter is checked, and the loop stops there whether
            // or not it matched. For (int, String pkg, String tag), only pkg can be replaced.
            for (int index = 0; index < types.length; index++) {
                if (types[index] == String.class) {
                    if (originalPackage.equals(arguments[index])) {
                        arguments[index] = "com.xiaonengmao.chaoziran";
                    }
                    break;
                }
            }
        }
        Object result;
        try {
            result = method.invoke(service, arguments);
        } catch (InvocationTargetException exception) {
            // The log names the real cause's class, and that cause is thrown so callers see the
            // same exception as a direct call would give.
            Throwable using = exception;
            Throwable realCause = exception.getCause();
            if (realCause != null) {
                using = realCause;
            }
            Log.w("BWLNetwork", "CALL_FAILED method=" + method.getName()
                    + " sdk=" + Build.VERSION.SDK_INT
                    + " type=" + using.getClass().getSimpleName());
            throw realCause != null ? realCause : exception;
        }
        // Only declared NetworkRequest return types are checked; void and other types pass through
        // unchanged.
        if (NetworkRequest.class.isAssignableFrom(method.getReturnType()) && result == null) {
            throw new IllegalStateException("Network callback registration returned no request");
        }
        return result;
    }
}
