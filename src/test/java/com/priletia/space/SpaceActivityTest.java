/*
 * Drives SpaceActivity under Robolectric through its startup notice, its prepare, repair and
 * launch buttons, their result dialogs and the motion switch in settings. Views are found by their
 * shown text or class. Operations finish off the main looper, so waitFor polls and idles the
 * looper until a condition holds or 20 s pass. Before each test, the registered and stopped stub
 * lists are emptied, any leftover SpaceWork result is acknowledged, the registry cache is dropped
 * and notice_read is set, so the notice covers only the test that clears it.
 */
package com.priletia.space;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Switch;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class SpaceActivityTest {
    private static final String GAME = "com.xiaonengmao.chaoziran";
    private final Application app = RuntimeEnvironment.getApplication();
    private ActivityController<SpaceActivity> controller;

    @Before public void reset() throws Exception {
        GameRegistryTest.stub("b20", "registered").clear();
        GameRegistryTest.stub("a20", "stopped").clear();
        // A result left by an earlier test would block every submit.
        waitFor(() -> !SpaceWork.busy());
        // Acknowledging the very Result object that peekResult returns clears it; an equal copy
        // would not do so.
        SpaceWork.acknowledge(SpaceWork.peekResult());
        GameRegistry.invalidate();
        // With notice_read set, start() opens straight onto the main screen with no notice dialog.
        app.getSharedPreferences("space", 0).edit().putBoolean("notice_read", true).commit();
    }

    @After public void close() {
        // controller is null when a test never called start.
        if (controller != null) controller.pause().stop().destroy();
    }

    @Test public void noticeShowsFirstAndClosesOnceTheCountdownEnds() {
        // Removing notice_read makes the notice the first thing shown.
        app.getSharedPreferences("space", 0).edit().clear().commit();
        start();
        Dialog notice = ShadowDialog.getLatestDialog();
        assertTrue(notice instanceof StartupNotice && notice.isShowing());
        TextView action = notice.findViewById(0x2401);
        // A paused screen holds the countdown.
        controller.pause();
        // A full DURATION_MS passes while the screen is paused, yet after resume the button is
        // still disabled because the countdown did not advance.
        ShadowLooper.idleMainLooper(StartupNotice.DURATION_MS, TimeUnit.MILLISECONDS);
        controller.resume();
        assertFalse(action.isEnabled());
        // A second full duration, this time while resumed, ends the countdown, so the click closes
        // the notice.
        ShadowLooper.idleMainLooper(StartupNotice.DURATION_MS, TimeUnit.MILLISECONDS);
        action.performClick();
        assertFalse(notice.isShowing());
        controller.pause().stop().destroy();
        start();
        // After a restart the latest dialog is still the old notice, so reading it was remembered
        // and no new notice opened.
        assertSame(notice, ShadowDialog.getLatestDialog());
    }

    @Test public void prepareRunsTheStagesThenRepairStopsTheGuest() throws Exception {
        GameRegistryTest.install(app, GAME, true);
        start();
        click(text(root(), "准备空间"));
        AlertDialog done = result();
        assertEquals("准备完成", shadowOf(done).getTitle().toString());
        // A successful prepare leaves the game in the registered stub list.
        assertTrue(GameRegistryTest.stub("b20", "registered").contains(GAME));
        done.dismiss();
        waitFor(() -> text(root(), "空间已就绪") != null);
        click(text(root(), "修复空间"));
        assertEquals("修复完成", shadowOf(result()).getTitle().toString());
        // Repair stopped the game exactly once, since the stopped list equals a one-element list.
        assertEquals(List.of(GAME), GameRegistryTest.stub("a20", "stopped"));
    }

    @Test public void launchStartsTheGuestsLaunchIntent() throws Exception {
        GameRegistryTest.install(app, GAME, true);
        // Pre-registering the game lets the screen start ready without a prepare.
        GameRegistryTest.stub("b20", "registered").add(GAME);
        start();
        waitFor(() -> text(root(), "空间已就绪") != null);
        // The clickable view is the parent of the launch label.
        click((View) text(root(), "启动游戏").getParent());
        // The result has no title, so it is acknowledged without a dialog.
        waitFor(() -> !SpaceWork.busy() && SpaceWork.peekResult() == null);
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        // The launch started an activity with ACTION_MAIN aimed at the game's package.
        Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals(GAME, started.getPackage());
        assertEquals(Intent.ACTION_MAIN, started.getAction());
    }

    @Test public void failureShowsTheErrorAndDismissingFreesTheNextSubmit() {
        start();
        // The game is not installed here, so launch starts disabled and prepare fails at the game
        // check.
        assertFalse(((View) text(root(), "启动游戏").getParent()).isEnabled());
        click(text(root(), "准备空间"));
        AlertDialog failed = result();
        assertEquals("准备未完成", shadowOf(failed).getTitle().toString());
        // The shown text equals the message of a new Failure with the same stage and exception
        // type.
        assertEquals(OperationErrors.message(new OperationErrors.Failure("手机游戏检查",
                new PackageManager.NameNotFoundException())), shadowOf(failed).getMessage().toString());
        failed.dismiss();
        // Dismissing the dialog acknowledges the result, after which a new submit is accepted.
        waitFor(() -> SpaceWork.peekResult() == null);
        click(text(root(), "准备空间"));
        // The second prepare produced a new dialog, which shows the second submit ran.
        assertNotSame(failed, result());
    }

    @Test public void turningMotionOffStopsTheStripAndTheHero() throws Exception {
        // A 512 memory class keeps the performance policy from switching motion off.
        shadowOf(app.getSystemService(ActivityManager.class)).setMemoryClass(512);
        start();
        View hero = all(root(), SpaceVisuals.HeroArt.class).get(0);
        View strip = all(root(), SpaceVisuals.HudStrip.class).get(0);
        assertNotNull(animator(hero));
        assertNotNull(animator(strip));
        for (SpaceVisuals.Icon icon : all(root(), SpaceVisuals.Icon.class)) {
            if (icon.kind.equals("settings")) click(icon);
        }
        View settings = ShadowAlertDialog.getLatestAlertDialog().getWindow().getDecorView();
        ((Switch) text(settings, "动效")).setChecked(false);
        // The switch persists its state as motion=false in the appearance preferences.
        assertFalse(app.getSharedPreferences("appearance", 0).getBoolean("motion", true));
        // Turning the switch off also stops the live views, whose animators become null.
        assertNull(animator(hero));
        assertNull(animator(strip));
    }

    private static Object animator(View view) throws Exception {
        // getDeclaredField looks only on the view's own runtime class, so the field must be
        // declared there, not in a superclass.
        Field field = view.getClass().getDeclaredField("animator");
        field.setAccessible(true);
        return field.get(view);
    }

    private void start() {
        controller = Robolectric.buildActivity(SpaceActivity.class).setup();
    }

    private View root() {
        return controller.get().getWindow().getDecorView();
    }

    private static void click(View view) {
        view.performClick();
        // Idling runs the work the click posted to the main looper before the caller checks the
        // result.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Returns once an alert dialog is showing; this waits for the operation's result dialog after
     * a click.
     */
    private static AlertDialog result() {
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null
                && ShadowAlertDialog.getLatestAlertDialog().isShowing());
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    private static void waitFor(BooleanSupplier condition) {
        long deadline = System.currentTimeMillis() + 20_000;
        // Idling before the first check lets conditions met by already posted main-thread work
        // pass without sleeping.
        shadowOf(Looper.getMainLooper()).idle();
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > deadline) fail("timed out");
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                // An interrupt turns into a test failure, because the helper cannot throw a
                // checked exception.
                throw new AssertionError(e);
            }
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /**
     * Returns the first match in depth-first order, or null when no TextView shows that exact
     * text.
     */
    private static TextView text(View root, String text) {
        for (TextView view : all(root, TextView.class)) {
            if (view.getText().toString().equals(text)) return view;
        }
        return null;
    }

    /**
     * Collects in pre-order, with the root itself first when it matches.
     */
    private static <T extends View> List<T> all(View root, Class<T> type) {
        List<T> found = new ArrayList<>();
        if (type.isInstance(root)) found.add(type.cast(root));
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                found.addAll(all(((ViewGroup) root).getChildAt(i), type));
            }
        }
        return found;
    }
}
