/*
 * Checks PerformancePolicy's choice of whether visual effects are allowed and the reason it
 * reports. Robolectric's ActivityManager and PowerManager shadows set memory class, low-RAM,
 * memory info, power save and thermal state. refresh recomputes from the device state, while state
 * only reads the result, so comparing the two shows which inputs are taken at refresh and which
 * act at once. Each test starts on a 512 memory class, so memory is not a constraint unless the
 * test makes it one.
 */
package com.priletia.space;

import static android.content.ComponentCallbacks2.TRIM_MEMORY_RUNNING_CRITICAL;
import static android.content.ComponentCallbacks2.TRIM_MEMORY_RUNNING_LOW;
import static android.content.ComponentCallbacks2.TRIM_MEMORY_RUNNING_MODERATE;
import static android.content.ComponentCallbacks2.TRIM_MEMORY_UI_HIDDEN;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Application;
import android.content.SharedPreferences;
import android.os.PowerManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivityManager;
import org.robolectric.shadows.ShadowPowerManager;

@RunWith(RobolectricTestRunner.class)
public class PerformancePolicyTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final ShadowActivityManager memory = shadowOf(app.getSystemService(ActivityManager.class));
    private final ShadowPowerManager power = shadowOf(app.getSystemService(PowerManager.class));

    @Before public void roomyDevice() {
        memory.setMemoryClass(512);
    }

    /**
     * Joins effectsAllowed and report into one string, so each check covers both.
     */
    private String state() {
        return PerformancePolicy.effectsAllowed(app) + " " + PerformancePolicy.report(app);
    }

    private String refreshed() {
        PerformancePolicy.refresh(app);
        return state();
    }

    @Test public void constraintsReportTheHighestRankedReason() {
        assertEquals("true 标准", refreshed());
        memory.setMemoryClass(128);
        // A memory class of 128 counts as low memory and turns effects off.
        assertEquals("false 内存节约", refreshed());
        power.setIsPowerSaveMode(true);
        // Power saving outranks the memory constraint while both hold.
        assertEquals("false 系统省电模式", refreshed());
        power.setCurrentThermalStatus(PowerManager.THERMAL_STATUS_SEVERE);
        // Severe heat outranks both.
        assertEquals("false 设备温度较高", refreshed());
        // Moderate heat does not count. With power saving off and 512 MB restored, only the
        // low-RAM flag is left to report.
        power.setCurrentThermalStatus(PowerManager.THERMAL_STATUS_MODERATE);
        power.setIsPowerSaveMode(false);
        memory.setMemoryClass(512);
        memory.setIsLowRamDevice(true);
        assertEquals("false 内存节约", refreshed());
        memory.setIsLowRamDevice(false);
        ActivityManager.MemoryInfo info = new ActivityManager.MemoryInfo();
        info.lowMemory = true;
        memory.setMemoryInfo(info);
        // MemoryInfo.lowMemory alone also leads to the memory-saving reason.
        assertEquals("false 内存节约", refreshed());
    }

    @Test public void adaptivePerformanceOffAllowsFullEffects() {
        power.setIsPowerSaveMode(true);
        SharedPreferences appearance = app.getSharedPreferences("appearance", 0);
        // Turning adaptive_performance off in the appearance preferences allows full effects even
        // in power save mode.
        appearance.edit().putBoolean("adaptive_performance", false).commit();
        assertEquals("true 手动完整动效", refreshed());
        appearance.edit().clear().commit();
        // After the preference is cleared, power saving is reported again without another refresh.
        assertEquals("false 系统省电模式", state());
    }

    @Test public void onlyRunningLowToCriticalTrimsConstrain() {
        assertEquals("true 标准", refreshed());
        // The moderate running trim and the UI-hidden trim leave the state as it was.
        app.onTrimMemory(TRIM_MEMORY_RUNNING_MODERATE);
        app.onTrimMemory(TRIM_MEMORY_UI_HIDDEN);
        assertEquals("true 标准", state());
        for (int level : new int[]{TRIM_MEMORY_RUNNING_LOW, TRIM_MEMORY_RUNNING_CRITICAL}) {
            // RUNNING_LOW or RUNNING_CRITICAL turns effects off at once, and the next refresh
            // clears it.
            app.onTrimMemory(level);
            assertEquals("false 系统内存紧张", state());
            assertEquals("true 标准", refreshed());
        }
    }
}
