/*
 * Covers RuntimeCalls.await: it returns the call's value, rethrows the call's own exception
 * unchanged, and turns a missed limit into a TimeoutException whose message joins the label with
 * the limit in ms. On a timeout, and on an interrupt of the waiting thread, it interrupts the
 * running call. The shared blocking callable reports both facts through two latches: started opens
 * when it begins and cancelled opens only if its sleep is interrupted. JUnit builds a fresh
 * instance for each test, so each test gets unused latches.
 */
package com.priletia.space;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.IOException;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class RuntimeCallsTest {
    private final CountDownLatch started = new CountDownLatch(1);
    private final CountDownLatch cancelled = new CountDownLatch(1);
    private final Callable<Void> blocking = () -> {
        started.countDown();
        try {
            // The sleep lasts far longer than the 100 ms limit, so the call can only end early by
            // being interrupted.
            Thread.sleep(10_000);
        } catch (InterruptedException e) {
            cancelled.countDown();
        }
        return null;
    };

    @Test public void awaitGivesTheCallsValueOrItsOwnException() throws Exception {
        assertEquals("v", RuntimeCalls.await("读取", 1000, () -> "v"));
        IOException own = new IOException("disk");
        try {
            RuntimeCalls.await("读取", 1000, () -> { throw own; });
            fail();
        } catch (IOException e) {
            // assertSame shows the IOException reaches the caller itself, not wrapped in another
            // exception.
            assertSame(own, e);
        }
    }

    @Test public void awaitPastTheLimitCancelsTheCall() throws Exception {
        try {
            RuntimeCalls.await("读取", 100, blocking);
            fail();
        } catch (TimeoutException e) {
            // The message is the label "读取" followed by "超时（100 ms）", which includes the 100 ms
            // limit passed in.
            assertEquals("读取超时（100 ms）", e.getMessage());
        }
        // Only an interrupt of the sleeping call opens this latch, so the call was cancelled and
        // not left running.
        assertTrue(cancelled.await(5, TimeUnit.SECONDS));
    }

    @Test public void anInterruptedWaitCancelsTheCallAndIsRethrown() throws Exception {
        Thread caller = Thread.currentThread();
        new Thread(() -> {
            try {
                // Waiting until the call has started ensures the interrupt reaches await while it
                // is waiting.
                started.await();
            } catch (InterruptedException ignored) { }
            caller.interrupt();
        }).start();
        try {
            RuntimeCalls.await("读取", 10_000, blocking);
            fail();
        } catch (InterruptedException expected) { }
        // The flag stays set, so later checks see the cancellation too.
        try {
            RuntimeCalls.checkCancelled();
            fail();
        } catch (InterruptedException expected) { }
        // Thread.interrupted also clears the flag, so the runner's thread is not left interrupted.
        assertTrue(Thread.interrupted());
        assertTrue(cancelled.await(5, TimeUnit.SECONDS));
    }
}
