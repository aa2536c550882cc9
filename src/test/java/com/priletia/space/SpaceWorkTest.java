/*
 * SpaceWork runs one labelled operation at a time and reports busy and label while it runs. When
 * it ends it keeps a Result of title and message, and refuses any submit until that exact Result
 * object is acknowledged. A thrown Failure becomes the submitted title with
 * OperationErrors.message as text. A NotReadyException instead gets the fixed title 模块未更新完成 and
 * its own message.
 */
package com.priletia.space;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeoutException;

@RunWith(RobolectricTestRunner.class)
public class SpaceWorkTest {
    @After public void acknowledge() throws InterruptedException {
        // Waits for any running operation and acknowledges its result, so the next test can
        // submit.
        SpaceWork.acknowledge(result());
    }

    @Test public void submitIsHeldUntilTheResultIsAcknowledgedAndFailuresBecomeMessages() throws Exception {
        // Clears a result left by another test sharing this process.
        SpaceWork.acknowledge(result());
        CountDownLatch release = new CountDownLatch(1);
        Exception failure = new OperationErrors.Failure("空间准备", new TimeoutException());
        assertTrue(SpaceWork.submit("正在准备空间…", "准备未完成", () -> {
            // The latch keeps the operation running, so busy and label can be observed.
            release.await();
            throw failure;
        }));
        assertTrue(SpaceWork.busy());
        assertEquals("正在准备空间…", SpaceWork.label());
        // A second submit is refused while one runs.
        assertFalse(SpaceWork.submit("again", "again", () -> null));
        release.countDown();
        SpaceWork.Result failed = result();
        assertEquals("", SpaceWork.label());
        assertEquals("准备未完成", failed.title);
        assertEquals(OperationErrors.message(failure), failed.message);
        // It is still refused after the run ends, because the result is not yet acknowledged.
        assertFalse(SpaceWork.submit("again", "again", () -> null));
        SpaceWork.acknowledge(new SpaceWork.Result(failed.title, failed.message));
        // An equal but different Result does not clear the stored one; only the same object does.
        assertSame(failed, SpaceWork.peekResult());
        SpaceWork.acknowledge(failed);
        assertNull(SpaceWork.peekResult());

        ComponentUpdates.NotReadyException notReady = new ComponentUpdates.NotReadyException("模块仍在更新");
        assertTrue(SpaceWork.submit("正在启动游戏…", "启动未完成", () -> {
            throw notReady;
        }));
        // The fixed not-ready title replaces the submitted 启动未完成 title.
        assertEquals("模块未更新完成", result().title);
        assertEquals("模块仍在更新", SpaceWork.peekResult().message);
    }

    /** The result once no operation runs. */
    private static SpaceWork.Result result() throws InterruptedException {
        // Polls every 10 ms for up to 10 s, then returns whatever is stored, which may be null.
        for (long end = System.currentTimeMillis() + 10_000; SpaceWork.busy() && System.currentTimeMillis() < end; ) {
            Thread.sleep(10);
        }
        return SpaceWork.peekResult();
    }
}
