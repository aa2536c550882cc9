/*
 * Runs one background operation at a time on a single daemon thread and keeps its outcome until a
 * caller acknowledges it, so only one operation and one pending result exist at once. All state
 * lives in static fields guarded by the class monitor, and every change is reported to one
 * registered listener through a post to the main thread. Callers submit, watch busy, label and
 * peekResult as the listener fires, and then acknowledge the shown result, which frees submit for
 * the next operation.
 */
package com.priletia.space;

import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

final class SpaceWork {
    interface Action { Result run() throws Exception; }
    interface Listener { void changed(); }

    /**
     * Outcome shown to the user; a successful action that returns null is stored as a Result with
     * both fields null.
     */
    static final class Result {
        final String title;
        final String message;
        Result(String title, String message) { this.title = title; this.message = message; }
    }

    private static final Handler main = new Handler(Looper.getMainLooper());
    /**
     * One thread means queued work runs strictly in order, and the daemon flag keeps it from
     * holding the process open.
     */
    private static final ExecutorService worker = Executors.newSingleThreadExecutor(source -> {
        Thread thread = new Thread(source, "bwl-space-operation");
        thread.setDaemon(true);
        return thread;
    });

    /**
     * The static synchronized methods lock the same monitor as the synchronized (SpaceWork.class)
     * blocks, so these four fields change together.
     */
    private static Listener listener;
    private static boolean running;
    private static String label = "";
    private static Result completed;

    private SpaceWork() {}

    static void acknowledge(Result result) {
        synchronized (SpaceWork.class) {
            // Compared by identity, so a caller holding an older result cannot clear a newer one.
            if (result == null || completed != result) return;
            completed = null;
        }
        notifyChanged();
    }
    static synchronized boolean busy() { return running; }
    static synchronized String label() { return label; }
    static void listen(Listener source) {
        synchronized (SpaceWork.class) { listener = source; }
        // Called at once on the calling thread so a new listener draws the current state without
        // waiting for a change.
        source.changed();
    }
    private static void notifyChanged() {
        main.post(() -> {
            Listener target;
            // The listener is read when the post runs, so one removed in the meantime is not
            // called.
            synchronized (SpaceWork.class) { target = listener; }
            if (target != null) target.changed();
        });
    }
    static synchronized Result peekResult() { return completed; }
    /**
     * Returns false only when an operation runs or a result is unacknowledged; if the executor
     * rejects the task, a failure result is stored and true is still returned.
     */
    static boolean submit(String operation, String failureTitle, Action action) {
        synchronized (SpaceWork.class) {
            if (running || completed != null) return false;
            running = true;
            label = operation;
        }
        notifyChanged();
        try {
            worker.execute(() -> {
                Result result;
                try {
                    result = action.run();
                    // Keeps completed non-null after a run, which is what blocks the next submit
                    // until acknowledge.
                    if (result == null) result = new Result(null, null);
                } catch (Exception | LinkageError e) {
                    // Restores the interrupt flag that catching the exception cleared.
                    if (e instanceof InterruptedException) Thread.currentThread().interrupt();
                    Compatibility.record("SPACE_OPERATION_FAILED", e);
                    String message = OperationErrors.message(e);
                    String title = e instanceof ComponentUpdates.NotReadyException
                            ? "模块未更新完成" : failureTitle;
                    result = new Result(title, message);
                }
                // State is updated before the notification so the listener sees the finished
                // state.
                synchronized (SpaceWork.class) {
                    completed = result;
                    running = false;
                    label = "";
                }
                notifyChanged();
            });
            return true;
        } catch (RuntimeException rejected) {
            synchronized (SpaceWork.class) {
                running = false;
                label = "";
                completed = new Result(failureTitle, "任务提交失败，请重试");
            }
            notifyChanged();
            return true;
        }
    }
    /**
     * Only clears its own registration, so an older listener leaving cannot drop a newer one.
     */
    static synchronized void unlisten(Listener source) { if (listener == source) listener = null; }
}
