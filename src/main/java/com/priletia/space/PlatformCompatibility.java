/*
 * Identifies vendor families from Build fields and system properties read through reflection, and
 * picks lock timeouts by family: Huawei/Honor longest, vivo and OPPO family next, all others
 * shortest. initialize prepares the private directories and logs a one-line platform summary. The
 * Huawei result and the Harmony version are cached in volatiles after the first call, while the
 * vivo and OPPO checks are recomputed on every call.
 */
package com.priletia.space;

import android.content.Context;
import android.os.Build;
import android.system.Os;
import android.system.OsConstants;
import android.util.Log;

import java.io.File;
import java.io.IOException;
import java.util.Arrays;
import java.util.Locale;

/**
 * 厂商 ROM 识别与平台检查，并按厂商给出各类锁的等待时长。
 */
final class PlatformCompatibility {
    private static final String[] HUAWEI_MARKERS = {"huawei", "honor"};
    private static final String[] VIVO_MARKERS = {"vivo", "iqoo"};
    private static final String[] OPPO_MARKERS = {"oppo", "realme", "oneplus"};
    private static volatile Boolean huaweiFamily;
    private static volatile String harmonyVersion;

    private PlatformCompatibility() { }

    /**
     * Case-insensitive substring match; a null value is treated as empty and never matches.
     */
    private static boolean containsMarker(String value, String[] markers) {
        String lowered = value == null ? "" : value.toLowerCase(Locale.ROOT);
        for (String marker : markers) {
            if (lowered.contains(marker)) return true;
        }
        return false;
    }

    private static void ensurePrivateDirectory(File directory) throws Exception {
        // mkdirs can fail when another thread or process created the directory first, so
        // isDirectory is checked again before failing; chmod to 0700 is best effort.
        if (directory == null || (!directory.isDirectory() && !directory.mkdirs()
                && !directory.isDirectory())) throw new IOException("private directory unavailable");
        try { Os.chmod(directory.getAbsolutePath(), 0700); } catch (Exception ignored) { }
    }

    /**
     * Example: a Huawei device waits 8000 ms, a vivo or OPPO device 4000 ms, any other device 2000
     * ms.
     */
    static long initializationLockTimeoutMillis() {
        if (isHuaweiFamily()) return 8000;
        return isVivoFamily() || isOppoFamily() ? 4000 : 2000;
    }

    static String harmonyVersion() {
        String cached = harmonyVersion;
        if (cached != null) return cached;
        String value = property("ro.build.version.harmony");
        if (value.isEmpty()) value = property("hw_sc.build.platform.version");
        // An empty result is cached as well, since only null means not yet computed.
        harmonyVersion = value;
        return value;
    }

    static long profileLockTimeoutMillis() {
        if (isHuaweiFamily()) return 2500;
        return isVivoFamily() || isOppoFamily() ? 2000 : 1500;
    }

    static long stateLockTimeoutMillis() {
        if (isHuaweiFamily()) return 6500;
        return isVivoFamily() || isOppoFamily() ? 3500 : 2000;
    }

    static void initialize(Context context) throws Exception {
        // The no-backup directory is required and its failure propagates, while the code cache is
        // handled through RuntimeSetup.optional.
        ensurePrivateDirectory(context.getNoBackupFilesDir());
        RuntimeSetup.optional("CODE_CACHE_UNAVAILABLE",
                () -> ensurePrivateDirectory(context.getCodeCacheDir()));

        long page = pageSize();
        String nativeBridge = property("ro.dalvik.vm.native.bridge");
        // An absent property and the explicit "0" sentinel are both reported
        // as no native bridge.
        boolean bridge = !nativeBridge.isEmpty() && !"0".equals(nativeBridge);
        // Only checks whether arm64-v8a appears anywhere in the supported ABI list, not whether it
        // is the primary ABI.
        boolean arm64 = Arrays.asList(Build.SUPPORTED_ABIS).contains("arm64-v8a");
        Log.i("BWLCompatibility", "PLATFORM_READY vendor=" + vendorLabel()
                + " sdk=" + Build.VERSION.SDK_INT + " page=" + page
                + " arm64=" + arm64 + " nativeBridge=" + bridge);
    }

    static boolean isHuaweiFamily() {
        Boolean cached = huaweiFamily;
        if (cached != null) return cached;
        // Any brand marker, or any of four Huawei, Honor or Harmony build properties being
        // non-empty, marks the family.
        boolean result = containsMarker(Build.MANUFACTURER, HUAWEI_MARKERS)
                || containsMarker(Build.BRAND, HUAWEI_MARKERS)
                || !property("ro.build.version.emui").isEmpty()
                || !property("ro.build.version.magic").isEmpty()
                || !property("ro.build.version.harmony").isEmpty()
                || !property("hw_sc.build.platform.version").isEmpty();
        huaweiFamily = result;
        return result;
    }

    static boolean isOppoFamily() {
        return containsMarker(Build.MANUFACTURER, OPPO_MARKERS)
                || containsMarker(Build.BRAND, OPPO_MARKERS)
                || !property("ro.build.version.opporom").isEmpty()
                || !property("ro.build.version.realmeui").isEmpty();
    }

    static boolean isVivoFamily() {
        return containsMarker(Build.MANUFACTURER, VIVO_MARKERS)
                || containsMarker(Build.BRAND, VIVO_MARKERS)
                || !property("ro.vivo.os.version").isEmpty()
                || !property("ro.vivo.os.build.display.id").isEmpty();
    }

    static long pageSize() {
        // Returns -1 when sysconf fails, and the log shows that value as is.
        try { return Os.sysconf(OsConstants._SC_PAGESIZE); }
        catch (Exception ignored) { return -1; }
    }

    /**
     * Calls the hidden SystemProperties.get with an empty default; any reflective failure also
     * gives "", which callers treat as absent.
     */
    private static String property(String name) {
        try {
            Class<?> type = Class.forName("android.os.SystemProperties");
            java.lang.reflect.Method get = type.getMethod("get", String.class, String.class);
            Object value = get.invoke(null, name, "");
            return value == null ? "" : String.valueOf(value).trim();
        } catch (Exception | LinkageError ignored) {
            return "";
        }
    }

    /**
     * Harmony is checked first, so a Harmony device is labelled by its version rather than by its
     * manufacturer.
     */
    static String vendorLabel() {
        String harmony = harmonyVersion();
        if (!harmony.isEmpty()) return "HarmonyOS " + harmony;
        if (isHuaweiFamily()) {
            // trim removes the trailing space when the brand is empty.
            return (Build.MANUFACTURER + " " + Build.BRAND).trim();
        }
        if (isVivoFamily()) return "vivo/OriginOS " + Build.MANUFACTURER;
        if (isOppoFamily()) return "OPPO/ColorOS " + Build.MANUFACTURER;
        return Build.MANUFACTURER;
    }
}
