/*
 * Checks ProcessFileLock.with for two holders of the same lock file in one process. The first
 * holder keeps the lock for the whole scenario by running it inside its callback. A second thread
 * then asks for the lock and must still be waiting after 249 ms on Robolectric's clock. One more
 * millisecond must end its wait with a TimeoutException, and the lock must be free again once the
 * first holder returns.
 */
package com.priletia.space;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.time.Duration;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSystemClock;

@RunWith(RobolectricTestRunner.class)
public class ProcessFileLockTest {
    @Test public void aSecondHolderWaitsAtLeast250MsThenTimesOut() throws Exception {
        File file = new File(RuntimeEnvironment.getApplication().getNoBackupFilesDir(), "state.lock");
        AtomicReference<Throwable> failure = new AtomicReference<>();
        ProcessFileLock.with(file, 0, () -> {
            Thread second = new Thread(() -> {
                try {
                    ProcessFileLock.with(file, 0, () -> null);
                } catch (Throwable e) {
                    failure.set(e);
                }
            });
            second.start();
            // The clock stands still until advanced, so only the advance ends the wait.
            Thread.sleep(200);
            // 249 ms is one short of the limit, so after a further 200 ms of real sleep the second
            // thread must still be blocked.
            ShadowSystemClock.advanceBy(Duration.ofMillis(249));
            Thread.sleep(200);
            assertTrue(second.isAlive());
            // This brings the clock to 250 ms, which ends the second thread's wait.
            ShadowSystemClock.advanceBy(Duration.ofMillis(1));
            // The join is bounded so that a hang shows up as a failed assertion instead of a stuck
            // test.
            second.join(5000);
            return null;
        });
        // Passes the recorded failure as the assertion message, so an unexpected exception, or
        // null when nothing was thrown, is shown.
        assertTrue(String.valueOf(failure.get()), failure.get() instanceof TimeoutException);
        // Returns only after the first holder's with call has ended, which shows the lock was
        // released.
        assertEquals("free", ProcessFileLock.with(file, 0, () -> "free"));
    }
}
