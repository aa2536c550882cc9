/*
 * Derives a constrained flag and a readable reason from low memory, power-save mode and thermal
 * status, kept in volatiles so any thread can read them. refresh recomputes both, while trim can
 * only set constrained, which then stays until the next refresh. The "adaptive_performance"
 * preference, on by default, decides whether the flag matters; when it is off, full effects are
 * always allowed.
 */
package com.priletia.space;

import android.app.ActivityManager;
import android.content.Context;
import android.os.Build;
import android.os.PowerManager;

/** 根据内存、省电模式和设备温度判断是否允许完整动效。 */
public final class PerformancePolicy {
    private static volatile boolean constrained;
    private static volatile String reason = "标准";

    private PerformancePolicy() {}

    public static void refresh(Context context) {
        try {
            ActivityManager am = context.getSystemService(ActivityManager.class);
            ActivityManager.MemoryInfo info = new ActivityManager.MemoryInfo();
            if (am != null) am.getMemoryInfo(info);
            PowerManager pm = context.getSystemService(PowerManager.class);
            // A memory class of 128 MB or less counts as low RAM even when the system does not
            // flag the device.
            boolean lowRam = am != null && (am.isLowRamDevice() || am.getMemoryClass() <= 128 || info.lowMemory);
            boolean powerSave = pm != null && pm.isPowerSaveMode();
            boolean thermal = Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q && pm != null
                    && pm.getCurrentThermalStatus() >= PowerManager.THERMAL_STATUS_SEVERE;
            constrained = lowRam || powerSave || thermal;
            // Reasons are ranked thermal, then power save, then memory; a device in power save
            // with low RAM reports power save.
            reason = thermal ? "设备温度较高" : powerSave ? "系统省电模式" : lowRam ? "内存节约" : "标准";
        } catch (RuntimeException | LinkageError ignored) { }
    }

    public static boolean effectsAllowed(Context context) {
        boolean auto = context.getSharedPreferences("appearance", Context.MODE_PRIVATE)
                .getBoolean("adaptive_performance", true);
        return !auto || !constrained;
    }

    public static String report(Context context) {
        boolean auto = context.getSharedPreferences("appearance", Context.MODE_PRIVATE)
                .getBoolean("adaptive_performance", true);
        return auto ? reason : "手动完整动效";
    }

    public static void trim(int level) {
        // Only levels from RUNNING_LOW through RUNNING_CRITICAL count; RUNNING_MODERATE and the
        // higher background levels leave the state unchanged.
        if (level >= android.content.ComponentCallbacks2.TRIM_MEMORY_RUNNING_LOW
                && level <= android.content.ComponentCallbacks2.TRIM_MEMORY_RUNNING_CRITICAL) {
            constrained = true;
            reason = "系统内存紧张";
        }
    }
}
