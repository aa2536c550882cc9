/*
 * Runs an action while holding an exclusive lock on a file, which serializes callers across
 * processes. with creates the parent directory and the file, restricts the file to mode 0600,
 * acquires through acquire, checks for cancellation and runs the action. The lock is released in
 * finally and the file is closed by try-with-resources. acquire polls tryLock at most every 25 ms
 * until a deadline of at least 250 ms.
 */
package com.priletia.space;

import android.os.SystemClock;
import android.system.Os;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;
import java.nio.channels.OverlappingFileLockException;
import java.util.concurrent.TimeoutException;

/**
 * Cross-process advisory file lock, acquired by polling tryLock until a
 * deadline instead of blocking.
 */
final class ProcessFileLock {
    interface Action<T> {
        T run() throws Exception;
    }

    private ProcessFileLock() { }

    static <T> T with(File file, long timeoutMillis, Action<T> action) throws Exception {
        File parent = file.getParentFile();
        if (parent != null && !parent.isDirectory() && !parent.mkdirs()
                && !parent.isDirectory()) {
            throw new IOException("lock directory unavailable");
        }
        try (RandomAccessFile stream = new RandomAccessFile(file, "rw")) {
            try { Os.chmod(file.getAbsolutePath(), 0600); } catch (Exception ignored) { }
            FileLock lock = acquire(stream.getChannel(), timeoutMillis, false);
            try {
                // The cancellation check runs after the lock is acquired, and if it throws,
                // finally still releases the lock.
                RuntimeCalls.checkCancelled();
                return action.run();
            } finally {
                lock.release();
            }
        }
    }

    static FileLock acquire(FileChannel channel, long timeoutMillis, boolean shared)
            throws Exception {
        // The wait is at least 250 ms: a timeout of 0 still polls for 250 ms, while 2000 gives
        // 2000.
        long deadline = SystemClock.elapsedRealtime() + Math.max(250, timeoutMillis);
        while (true) {
            RuntimeCalls.checkCancelled();
            FileLock lock = null;
            try { lock = channel.tryLock(0, Long.MAX_VALUE, shared); }
            catch (OverlappingFileLockException busy) { /* falls through to a bounded poll */ }
            if (lock != null) return lock;

            long remaining = deadline - SystemClock.elapsedRealtime();
            if (remaining <= 0) throw new TimeoutException("cross-process state is busy");
            try {
                // Sleeps at most the remaining time, so the last poll does not overshoot the
                // deadline by a full 25 ms.
                Thread.sleep(Math.min(remaining, 25));
            } catch (InterruptedException e) {
                // Restores the interrupt flag before rethrowing, so callers up the stack can still
                // see the interruption.
                Thread.currentThread().interrupt();
                throw e;
            }
        }
    }
}
