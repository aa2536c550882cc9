/*
 * Runs one task once per instance, 2 seconds after it is posted to the main looper, on its own
 * daemon thread. Start, delay, slowness, failure and timing are reported through a Report
 * callback. A shared watchdog thread reports slowness if the task is still running 8 seconds after
 * it starts, naming whatever stage the task last set through stage(). stage and finished are
 * volatile because the loader thread writes them and the watchdog reads them.
 */
package com.priletia.space;

import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

final class GuestComponentLoader {
    static final long START_DELAY_MILLIS = 2_000L;
    private static final ScheduledExecutorService watchdog =
            Executors.newSingleThreadScheduledExecutor(task -> {
                Thread thread = new Thread(task, "bwl-load-watchdog");
                thread.setDaemon(true);
                return thread;
            });

    /**
     * compareAndSet makes every later schedule call return false and do nothing, even when the
     * first call failed to post.
     */
    private final AtomicBoolean scheduled = new AtomicBoolean();
    private volatile String stage = "QUEUED";
    private volatile boolean finished;

    interface Report {
        void event(String token, String detail, Throwable failure);
    }

    interface Task {
        void run() throws Exception;
    }

    boolean schedule(Task task, Report report) {
        if (!scheduled.compareAndSet(false, true)) return false;
        long queued = SystemClock.elapsedRealtime();
        report(report, "COMPONENT_LOAD_DELAY",
                "delay_ms=" + START_DELAY_MILLIS, null);
        boolean posted = new Handler(Looper.getMainLooper()).postDelayed(() -> {
            Thread loader = new Thread(() -> {
                long started = SystemClock.elapsedRealtime();
                stage = "LOAD";
                report(report, "COMPONENT_LOAD_DELAY_DONE",
                        "waited_ms=" + (started - queued), null);
                // Example: a task started at elapsedRealtime 10,000 and still running at 18,000
                // reports elapsed_ms=8000 with its current stage.
                ScheduledFuture<?> observation = watchdog.schedule(() -> {
                    if (!finished) {
                        report(report, "COMPONENT_LOAD_SLOW",
                                "stage=" + stage + " elapsed_ms="
                                        + (SystemClock.elapsedRealtime() - started), null);
                    }
                }, 8, TimeUnit.SECONDS);
                try {
                    task.run();
                    stage = "DONE";
                } catch (Exception | LinkageError failure) {
                    stage = "FAILED";
                    report(report, "COMPONENT_LOAD_FAILED",
                            "模块初始化失败；详见异常记录", failure);
                } finally {
                    // Set before cancelling, so a watchdog run that races the cancel sees the flag
                    // and stays silent.
                    finished = true;
                    observation.cancel(false);
                    report(report, "COMPONENT_LOAD_TIMING",
                            "stage=" + stage + " elapsed_ms="
                                    + (SystemClock.elapsedRealtime() - started)
                                    + " main_thread=false", null);
                }
            }, "bwl-guest-component");
            loader.setDaemon(true);
            try {
                loader.start();
            } catch (RuntimeException failure) {
                finished = true;
                report(report, "COMPONENT_LOAD_FAILED", "模块加载线程启动失败", failure);
            }
        }, START_DELAY_MILLIS);
        // postDelayed returns false when the main looper is quitting. In that case nothing runs
        // and the failure is reported at once.
        if (!posted) {
            finished = true;
            report(report, "COMPONENT_LOAD_FAILED", "游戏主循环已结束", null);
        }
        return posted;
    }

    void stage(String token) {
        stage = token;
    }

    /**
     * Exceptions thrown by the Report callback are swallowed here, so reporting cannot interrupt
     * or fail the load.
     */
    private static void report(Report report, String token, String detail, Throwable failure) {
        try {
            report.event(token, detail, failure);
        } catch (RuntimeException | LinkageError ignored) {
            // Diagnostics must never affect launch.
        }
    }
}
