/*
 * Checks the text OperationErrors.message builds. It gives the operation name with a not-finished
 * suffix, a newline, then a hint picked by the kind of throwable found in the cause chain. It also
 * checks a cause cycle, a plain throwable with no operation name, and two exception types whose
 * own text is used as it stands.
 */
package com.priletia.space;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.ActivityNotFoundException;
import android.content.pm.PackageManager;
import android.os.DeadObjectException;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.util.concurrent.TimeoutException;

@RunWith(RobolectricTestRunner.class)
public class OperationErrorsTest {
    /** Makes each link the cause of the one before it. */
    private static Throwable chain(Throwable... links) {
        // initCause can be called only once per throwable, so each link must be fresh and is
        // chained a single time.
        for (int i = 0; i + 1 < links.length; i++) links[i].initCause(links[i + 1]);
        return links[0];
    }

    @Test public void eachHintWinsOverTheLaterOnes() {
        // Each chain also holds what a later branch looks for, so only the order picks the hint.
        Object[][] cases = {
                {chain(new PackageManager.NameNotFoundException("g"), new ActivityNotFoundException()), "请先在手机上安装"},
                {chain(new ActivityNotFoundException(), new IOException("No space left on device")), "游戏启动入口"},
                {chain(new IOException("write failed: ENOSPC"), new TimeoutException()), "可用存储空间不足"},
                {chain(new TimeoutException(), new DeadObjectException()), "空间服务本次准备超时"},
                {new InterruptedException(), "空间服务本次准备超时"},
                {new InterruptedIOException(), "空间服务本次准备超时"},
                {chain(new DeadObjectException(), new UnsatisfiedLinkError()), "系统刚回收了空间服务"},
                {chain(new UnsatisfiedLinkError(), new SecurityException()), "运行库"},
                {chain(new SecurityException(), new IOException()), "系统权限"},
                {new IOException("EIO"), "空间文件暂时读写异常"},
                {new IllegalStateException(), "空间服务本次准备未完成"}};
        // The operation name comes first, followed by the not-finished suffix and a newline before
        // the hint.
        for (Object[] c : cases) {
            String message = OperationErrors.message(new OperationErrors.Failure("游戏空间登记", (Throwable) c[0]));
            assertTrue(message, message.startsWith("游戏空间登记未完成。\n" + c[1]));
        }
        // Without a Failure wrapper, the default operation name is used.
        assertTrue(OperationErrors.message(new IllegalStateException()).startsWith("空间运行未完成。\n"));
        // A cause cycle still ends.
        Throwable cycle = chain(new IOException("a"), new IllegalStateException("b"));
        // b's cause is set back to a, closing the loop a, b, a; the IOException hint still comes
        // out.
        cycle.getCause().initCause(cycle);
        assertTrue(OperationErrors.message(cycle).endsWith("空间文件暂时读写异常，请检查剩余存储空间并重试；原数据保持。"));
    }

    @Test public void gameUnavailableTextWinsAndNotReadyIsShownAsItIs() {
        // A GameUnavailableException in the chain supplies its own text. This holds even behind
        // NameNotFoundException, which would otherwise pick the install hint.
        Throwable missing = chain(new PackageManager.NameNotFoundException("g"),
                new GameRegistry.GameUnavailableException("请先在手机系统设置中启用超自然行动组，然后返回重新检测。"));
        assertEquals("手机游戏检查未完成。\n请先在手机系统设置中启用超自然行动组，然后返回重新检测。",
                OperationErrors.message(new OperationErrors.Failure("手机游戏检查", missing)));
        // NotReadyException's message is returned alone, with no operation prefix.
        assertEquals("游戏模块正在更新，请稍候。",
                OperationErrors.message(new ComponentUpdates.NotReadyException("游戏模块正在更新，请稍候。")));
    }
}
