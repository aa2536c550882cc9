/*
 * Bounds blocking runtime calls in time and makes them cancellable. await runs a call on a daemon
 * worker thread and waits for it up to a limit: the call's own value or exception comes back
 * unchanged, a call past the limit is interrupted and reported as a TimeoutException naming the
 * operation, and an interrupt of the waiting thread interrupts the call as well. checkCancelled lets
 * long loops stop once their thread is interrupted.
 */
package com.priletia.space;

import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

final class RuntimeCalls {
    /**
     * Cached threads, since awaited calls nest (register waits on installed, which awaits a read).
     */
    private static final ExecutorService worker = Executors.newCachedThreadPool(task -> {
        Thread thread = new Thread(task, "bwl-runtime-call");
        thread.setDaemon(true);
        return thread;
    });

    private RuntimeCalls() { }

    /**
     * The interrupt flag is left set, so callers further up see the cancellation too.
     */
    static void checkCancelled() throws InterruptedException {
        if (Thread.currentThread().isInterrupted()) throw new InterruptedException("操作已取消");
    }

    static <T> T await(String operation, long timeoutMillis, Callable<T> call) throws Exception {
        Future<T> future = worker.submit(call);
        try {
            return future.get(timeoutMillis, TimeUnit.MILLISECONDS);
        } catch (ExecutionException failure) {
            Throwable cause = failure.getCause();
            if (cause instanceof Exception) throw (Exception) cause;
            if (cause instanceof Error) throw (Error) cause;
            throw failure;
        } catch (TimeoutException late) {
            future.cancel(true);
            throw new TimeoutException(operation + "超时（" + timeoutMillis + " ms）");
        } catch (InterruptedException interrupted) {
            future.cancel(true);
            // Restores the flag that the interrupted wait cleared before rethrowing.
            Thread.currentThread().interrupt();
            throw interrupted;
        }
    }
}
