/*
 * Drives GuestExitDiagnostics against exit records planted in Robolectric's ActivityManager shadow
 * and checks the report it stores in preferences. Each pass clears the private collecting flag,
 * calls refresh, then waits on the private worker executor, because the collection runs there and
 * not on the test thread. The first pass sees only records that must be filtered out, so it leaves
 * a planted report untouched. The second pass checks the cap of six, the newest-first order and
 * the fields of each line.
 */
package com.priletia.space;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Application;
import android.app.ApplicationExitInfo;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivityManager.ApplicationExitInfoBuilder;

import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

@RunWith(RobolectricTestRunner.class)
public class GuestExitDiagnosticsTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @After public void release() throws Exception {
        // Lets the next refresh start a chain; later retries of this one find no records.
        ((AtomicBoolean) field("collecting")).set(false);
    }

    @Test public void passKeepsAtMostSixMarkedExitsAndAnEmptyPassKeepsTheReport() throws Exception {
        // A planted report that the first pass must leave alone, since none of that pass's records
        // qualify.
        app.getSharedPreferences("guest_exit_diagnostics", 0).edit().putString("guest_exits", "old").commit();
        // 120 zeros in front of the launch time make the marker too long to be accepted.
        String pad = "0".repeat(120);
        // Dropped: no marker, another tag, an unknown game, an unreadable or oversized marker, no launch time, an
        // exit before its launch, and the routine reasons.
        exit(null, ApplicationExitInfo.REASON_CRASH, 0, 5000);
        exit("BWL2|chaoziran|1000", ApplicationExitInfo.REASON_CRASH, 0, 5000);
        exit("BWL1|other|1000", ApplicationExitInfo.REASON_CRASH, 0, 5000);
        exit("BWL1|chaoziran|soon", ApplicationExitInfo.REASON_CRASH, 0, 5000);
        exit("BWL1|chaoziran|" + pad + "1000", ApplicationExitInfo.REASON_CRASH, 0, 5000);
        exit("BWL1|chaoziran|0", ApplicationExitInfo.REASON_CRASH, 0, 5000);
        // Launch 6000 against an exit at 5000 is the exit-before-launch case; launch 0 on the line
        // before is the missing launch time.
        exit("BWL1|chaoziran|6000", ApplicationExitInfo.REASON_CRASH, 0, 5000);
        for (int routine : new int[] {ApplicationExitInfo.REASON_UNKNOWN, ApplicationExitInfo.REASON_EXIT_SELF,
                ApplicationExitInfo.REASON_USER_REQUESTED, ApplicationExitInfo.REASON_USER_STOPPED,
                ApplicationExitInfo.REASON_PACKAGE_STATE_CHANGE, ApplicationExitInfo.REASON_PACKAGE_UPDATED}) {
            // With status 0 these reasons are dropped. The EXIT_SELF with a nonzero status in the
            // second pass is kept.
            exit("BWL1|chaoziran|1000", routine, 0, 5000);
        }
        pass();
        assertEquals("old", GuestExitDiagnostics.report(app));

        // Records come newest first; the seventh kept one is left out.
        exit("BWL1|chaoziran|1000", ApplicationExitInfo.REASON_ANR, 0, 2000);
        for (int i = 0; i < 3; i++) exit("BWL1|chaoziran|1000", ApplicationExitInfo.REASON_LOW_MEMORY, 0, 3000);
        // A REASON_OTHER exit whose description names MemoryLimiter gets its own label under code
        // 13. It comes out ahead of the low-memory lines that share its timestamp.
        shadowOf(app.getSystemService(ActivityManager.class)).addApplicationExitInfo(ApplicationExitInfoBuilder.newBuilder()
                .setProcessStateSummary("BWL1|chaoziran|1000".getBytes(StandardCharsets.US_ASCII))
                .setReason(ApplicationExitInfo.REASON_OTHER).setDescription("MemoryLimiter:AnonSwap").setTimestamp(3000).build());
        // An unlisted reason code, 99, still counts and gets the generic system label.
        exit("BWL1|chaoziran|1000", 99, 0, 4000);
        // Status 1 makes this self exit count. Its runtime_s is (96500 - 1000) / 1000 = 95.5,
        // shown as 95.
        exit("BWL1|chaoziran|1000", ApplicationExitInfo.REASON_EXIT_SELF, 1, 96_500);
        pass();
        String[] lines = GuestExitDiagnostics.report(app).split("\n");
        assertEquals(6, lines.length);
        assertEquals("超自然行动组 / 进程主动退出（结合 status 判断） [1] status=1 pid=0 at=96500 runtime_s=95"
                + " sampled_pss_kb=7 sampled_rss_kb=9", lines[0]);
        // Reason 99 at 4000 with launch 1000 gives runtime_s (4000 - 1000) / 1000 = 3.
        assertEquals("超自然行动组 / 系统退出记录 [99] status=0 pid=0 at=4000 runtime_s=3 sampled_pss_kb=7 sampled_rss_kb=9",
                lines[1]);
        assertTrue(lines[2].startsWith("超自然行动组 / 系统应用内存上限回收 [13] "));
        assertTrue(lines[5].startsWith("超自然行动组 / 系统低内存回收 [3] "));
    }

    /**
     * Plants one exit record with pss 7 and rss 9. A null marker gives the record no summary
     * bytes.
     */
    private void exit(String marker, int reason, int status, long at) {
        shadowOf(app.getSystemService(ActivityManager.class)).addApplicationExitInfo(ApplicationExitInfoBuilder.newBuilder()
                .setProcessStateSummary(marker == null ? null : marker.getBytes(StandardCharsets.US_ASCII))
                .setReason(reason).setStatus(status).setTimestamp(at).setPss(7).setRss(9).build());
    }

    /** Runs one pass as a SpaceActivity resume does and waits for it on the diagnostics thread. */
    private static void pass() throws Exception {
        ((AtomicBoolean) field("collecting")).set(false);
        GuestExitDiagnostics.refresh();
        ((ScheduledExecutorService) field("worker")).submit(() -> { }).get(10, TimeUnit.SECONDS);
    }

    /**
     * Reads a private static field of GuestExitDiagnostics by reflection. The fields are static,
     * so null serves as the receiver.
     */
    private static Object field(String name) throws Exception {
        Field field = GuestExitDiagnostics.class.getDeclaredField(name);
        field.setAccessible(true);
        return field.get(null);
    }
}
