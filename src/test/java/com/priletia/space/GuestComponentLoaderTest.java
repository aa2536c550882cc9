/*
 * Checks that GuestComponentLoader accepts one schedule per instance, holds the task on the main
 * looper for START_DELAY_MILLIS, then runs it on another thread and reports each step through the
 * Report callback. The test steps the Robolectric main looper by hand, so the task cannot start
 * before the delay. The report lines arrive from the worker thread, so the test then polls the
 * shared event list.
 */
package com.priletia.space;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.io.IOException;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class GuestComponentLoaderTest {
    @Test public void runsOnceAfterTheDelayOffTheMainThreadAndReportsFailureAndTiming() throws Exception {
        // Report calls come from the worker thread, so a copy-on-write list lets the test read
        // while lines are being added.
        List<String> events = new CopyOnWriteArrayList<>();
        IOException failure = new IOException("missing");
        Thread[] ran = new Thread[1];
        Throwable[] reported = new Throwable[1];
        GuestComponentLoader loader = new GuestComponentLoader();
        GuestComponentLoader.Report report = (token, detail, error) -> {
            events.add(token + " " + detail);
            if (error != null) reported[0] = error;
        };
        assertTrue(loader.schedule(() -> {
            ran[0] = Thread.currentThread();
            loader.stage("LOAD_LIBRARY");
            throw failure;
        }, report));
        // A second schedule on the same loader is refused and its task never runs. The only line
        // so far is the delay notice logged by the first call.
        assertFalse(loader.schedule(() -> events.add("again"), report));
        assertEquals(List.of("COMPONENT_LOAD_DELAY delay_ms=2000"), events);
        // One millisecond short of the delay (1999 ms with the 2000 shown in the log), nothing has
        // run yet.
        ShadowLooper.idleMainLooper(GuestComponentLoader.START_DELAY_MILLIS - 1, TimeUnit.MILLISECONDS);
        assertEquals(1, events.size());
        ShadowLooper.idleMainLooper(1, TimeUnit.MILLISECONDS);
        waitFor(events, 4);
        assertEquals(List.of("COMPONENT_LOAD_DELAY delay_ms=2000", "COMPONENT_LOAD_DELAY_DONE waited_ms=2000",
                "COMPONENT_LOAD_FAILED 模块初始化失败；详见异常记录",
                "COMPONENT_LOAD_TIMING stage=FAILED elapsed_ms=0 main_thread=false"), events);
        assertSame(failure, reported[0]);
        assertTrue(ran[0] != Looper.getMainLooper().getThread());

        events.clear();
        // A fresh loader accepts again, so the once-only rule is per instance. A task that returns
        // normally gives three lines, with the timing line at index 2 and stage DONE.
        new GuestComponentLoader().schedule(() -> { }, report);
        ShadowLooper.idleMainLooper(GuestComponentLoader.START_DELAY_MILLIS, TimeUnit.MILLISECONDS);
        waitFor(events, 3);
        assertEquals("COMPONENT_LOAD_TIMING stage=DONE elapsed_ms=0 main_thread=false", events.get(2));
    }

    /**
     * Polls every 10 ms for up to 10 s until count lines exist, then sleeps 50 ms more so any
     * later line has time to land before the exact-list checks.
     */
    private static void waitFor(List<String> events, int count) throws InterruptedException {
        for (long end = System.currentTimeMillis() + 10_000; events.size() < count && System.currentTimeMillis() < end; ) {
            Thread.sleep(10);
        }
        Thread.sleep(50);
    }
}
