/*
 * Checks StartupNotice's countdown button with a read callback that counts calls. Time passed
 * while the timer is paused does not count. Until the countdown ends, the button shows the
 * remaining seconds, stays disabled, and neither a click nor back closes the dialog. Once it ends,
 * the first click closes the notice and the callback runs once.
 */
package com.priletia.space;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

@RunWith(RobolectricTestRunner.class)
public class StartupNoticeTest {
    @Test public void buttonWaitsForTheCountdownAcrossPausesAndRunsTheCallbackOnce() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        AtomicInteger read = new AtomicInteger();
        StartupNotice notice = new StartupNotice(activity, 5_000, read::incrementAndGet);
        notice.show();
        TextView action = notice.findViewById(0x2401);
        ShadowLooper.idleMainLooper(700, TimeUnit.MILLISECONDS);
        notice.pauseTimer();
        // These 10 s pass while the timer is paused, so they do not shorten the countdown.
        ShadowLooper.idleMainLooper(10_000, TimeUnit.MILLISECONDS);
        notice.resumeTimer();
        ShadowLooper.idleMainLooper(1_299, TimeUnit.MILLISECONDS);
        // One millisecond before the end the label still shows 1 second left.
        assertEquals("请阅读声明（1 秒）", action.getText().toString());
        assertFalse(action.isEnabled());
        action.performClick();
        notice.onBackPressed();
        // Neither the early click nor back closed the notice.
        assertTrue(notice.isShowing());
        // This last millisecond ends the countdown and enables the button.
        ShadowLooper.idleMainLooper(1, TimeUnit.MILLISECONDS);
        assertTrue(action.isEnabled());
        assertEquals("已阅读，进入应用", action.getText().toString());
        action.performClick();
        action.performClick();
        notice.onBackPressed();
        assertFalse(notice.isShowing());
        // Two clicks and a back press together ran the callback once.
        assertEquals(1, read.get());
    }
}
