/*
 * On Android 11 and later, stamps a marker into the process state summary when a guest starts,
 * holding the product id and the launch time. Each time a SpaceActivity resumes, it scans the
 * system's past exit records for one fixed package on a background thread. It keeps exits whose
 * summary holds a valid marker and whose reason is not a routine stop, and writes up to six of
 * them as a text report to shared preferences, where report() reads it. The collecting flag lets
 * only one chain of passes run at a time.
 */
package com.priletia.space;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Application;
import android.app.ApplicationExitInfo;
import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;

import java.nio.charset.StandardCharsets;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

final class GuestExitDiagnostics {
    /**
     * True from the moment refresh starts a chain until the finally block of its last retry, so
     * overlapping resumes cannot start a second chain.
     */
    private static final AtomicBoolean collecting = new AtomicBoolean();
    /**
     * One daemon thread runs every pass and retry in order, and never keeps the process alive on
     * its own.
     */
    private static final ScheduledExecutorService worker = Executors.newSingleThreadScheduledExecutor(task -> {
        Thread thread = new Thread(task, "bwl-exit-diagnostics");
        thread.setDaemon(true);
        return thread;
    });

    private static void collect(int retries) {
        worker.execute(() -> {
            GameDiagnostics.collectExits(null);
            int handled = 0;
            try {
                Context context = SpaceApplication.host;
                // With no host context yet, the pass ends here, but the finally block still
                // schedules the remaining retries.
                if (context == null) return;
                ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
                StringBuilder report = new StringBuilder();
                // A pid of 0 means records for any process, capped at the 32 most recent.
                for (ApplicationExitInfo info : manager.getHistoricalProcessExitReasons("com.xiaonengmao.chaoziran", 0, 32)) {
                    byte[] marker = info.getProcessStateSummary();
                    if (marker == null || marker.length > 128) continue;
                    // A valid marker splits into exactly three parts, "BWL1|<id>|<millis>",
                    // matching what guestStarted writes; anything else is skipped.
                    String[] parts = new String(marker, StandardCharsets.US_ASCII).split("\\|");
                    if (parts.length != 3 || !"BWL1".equals(parts[0])) continue;
                    Product product = Product.findId(parts[1]);
                    if (product == null) continue;
                    long launchedAt;
                    try {
                        launchedAt = Long.parseLong(parts[2]);
                    } catch (NumberFormatException ignored) {
                        continue;
                    }
                    // The exit must come at or after the recorded launch, so runtime_s below is
                    // never negative.
                    if (launchedAt <= 0 || info.getTimestamp() < launchedAt) continue;
                    int reason = info.getReason();
                    // Unknown exits, self exits with status 0, user stops and package changes or
                    // updates are dropped; a self exit with a nonzero status is kept.
                    if (reason == ApplicationExitInfo.REASON_UNKNOWN
                            || (reason == ApplicationExitInfo.REASON_EXIT_SELF
                            && info.getStatus() == 0)
                            || reason == ApplicationExitInfo.REASON_USER_REQUESTED
                            || reason == ApplicationExitInfo.REASON_USER_STOPPED
                            || reason == ApplicationExitInfo.REASON_PACKAGE_STATE_CHANGE
                            || reason == ApplicationExitInfo.REASON_PACKAGE_UPDATED) {
                        continue;
                    }
                    // An exit of reason OTHER whose description names the anon-swap memory limiter
                    // gets its own label, and every other exit is labelled by reasonName.
                    // runtime_s is exit time minus launch time in whole seconds, so an exit 95,500
                    // ms after launch gives 95.
                    report.append(product.NAME).append(" / ")
                            .append(reason == ApplicationExitInfo.REASON_OTHER
                            && info.getDescription() != null
                            && info.getDescription().contains("MemoryLimiter:AnonSwap")
                            ? "系统应用内存上限回收" : reasonName(reason))
                            .append(" [").append(reason).append("]")
                            .append(" status=").append(info.getStatus())
                            .append(" pid=").append(info.getPid())
                            .append(" at=").append(info.getTimestamp())
                            .append(" runtime_s=").append((info.getTimestamp() - launchedAt) / 1000L)
                            .append(" sampled_pss_kb=").append(info.getPss())
                            .append(" sampled_rss_kb=").append(info.getRss())
                            .append('\n');
                    // At most six matching exits go into one report.
                    if (++handled == 6) break;
                }
                // The stored report is replaced only when this pass found something, so an empty
                // pass keeps the previous report.
                if (handled > 0) {
                    context.getSharedPreferences("guest_exit_diagnostics",
                            Context.MODE_PRIVATE).edit()
                            .putString("guest_exits", report.toString()).apply();
                    Log.i("BWLCompatibility", "GUEST_EXIT_HISTORY count=" + handled);
                }
            } catch (Exception | LinkageError e) {
                Log.w("BWLCompatibility", "EXIT_HISTORY_UNAVAILABLE "
                        + e.getClass().getSimpleName());
            } finally {
                // Retry a few times, since exit records may appear with a delay.
                if (retries > 0) {
                    // Each retry runs 1.5 s after the last, so refresh's collect(3) makes four
                    // passes in total.
                    worker.schedule(() -> collect(retries - 1), 1500, TimeUnit.MILLISECONDS);
                } else {
                    collecting.set(false);
                }
            }
        });
    }

    /**
     * Each call replaces the summary, so only the most recently started guest's marker stays
     * attached to this process. A null host throws inside the try block and is only logged.
     */
    static void guestStarted(Product product) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) return;
        try {
            ActivityManager manager = (ActivityManager) SpaceApplication.host
                    .getSystemService(Context.ACTIVITY_SERVICE);
            manager.setProcessStateSummary(("BWL1|" + product.ID + "|"
                    + System.currentTimeMillis()).getBytes(StandardCharsets.US_ASCII));
        } catch (Exception | LinkageError e) {
            Log.w("BWLCompatibility", "EXIT_MARKER_UNAVAILABLE "
                    + e.getClass().getSimpleName());
        }
    }

    /**
     * Only onActivityResumed acts, and only for SpaceActivity; the other callbacks are required by
     * the interface and do nothing.
     */
    static void initialize(Application application) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) return;
        application.registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {
            public void onActivityResumed(Activity activity) {
                if (activity instanceof SpaceActivity) refresh();
            }

            public void onActivityPaused(Activity activity) {}

            public void onActivityCreated(Activity activity, Bundle bundle) {}

            public void onActivityStarted(Activity activity) {}

            public void onActivityStopped(Activity activity) {}

            public void onActivitySaveInstanceState(Activity activity, Bundle bundle) {}

            public void onActivityDestroyed(Activity activity) {}
        });
    }

    /**
     * Turns an exit reason code into a readable label; any code not listed gets the generic
     * default.
     */
    static String reasonName(int reason) {
        switch (reason) {
            case ApplicationExitInfo.REASON_UNKNOWN: return "系统尚未确定退出原因";
            case ApplicationExitInfo.REASON_ANR: return "无响应";
            case ApplicationExitInfo.REASON_SIGNALED: return "信号终止（原因待查）";
            case ApplicationExitInfo.REASON_LOW_MEMORY: return "系统低内存回收";
            case ApplicationExitInfo.REASON_CRASH: return "Java 崩溃";
            case ApplicationExitInfo.REASON_CRASH_NATIVE: return "原生崩溃";
            case ApplicationExitInfo.REASON_DEPENDENCY_DIED: return "依赖进程退出";
            case ApplicationExitInfo.REASON_EXCESSIVE_RESOURCE_USAGE: return "资源使用超限";
            case ApplicationExitInfo.REASON_USER_REQUESTED: return "用户请求停止";
            case ApplicationExitInfo.REASON_USER_STOPPED: return "用户停止应用";
            case ApplicationExitInfo.REASON_INITIALIZATION_FAILURE: return "初始化失败";
            case ApplicationExitInfo.REASON_PERMISSION_CHANGE: return "权限变化";
            case ApplicationExitInfo.REASON_EXIT_SELF: return "进程主动退出（结合 status 判断）";
            case ApplicationExitInfo.REASON_OTHER: return "系统其他原因（查看 description）";
            case ApplicationExitInfo.REASON_FREEZER: return "系统冻结进程异常";
            case ApplicationExitInfo.REASON_PACKAGE_STATE_CHANGE: return "应用包状态变化";
            case ApplicationExitInfo.REASON_PACKAGE_UPDATED: return "应用更新";
            default: return "系统退出记录";
        }
    }

    static void refresh() {
        // compareAndSet both tests and claims the flag, so two threads resuming at once still
        // start only one chain.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R && collecting.compareAndSet(false, true)) collect(3);
    }

    /**
     * Returns an empty string when no pass has stored a report yet.
     */
    static String report(Context context) {
        return context.getSharedPreferences(
                "guest_exit_diagnostics", Context.MODE_PRIVATE).getString("guest_exits", "");
    }
}
