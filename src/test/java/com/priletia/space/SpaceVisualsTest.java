/*
 * Checks when SpaceVisuals allows motion and how setMotion reaches views. motion(app) is true only
 * when the appearance preference "motion" is not false, the animator duration scale is not zero
 * and PerformancePolicy permits it. Each check changes one factor while the other two stay
 * favourable. setMotion walks a nested view tree, starting or stopping every HudStrip and HeroArt
 * it finds.
 */
package com.priletia.space;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.animation.ValueAnimator;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.Application;
import android.content.SharedPreferences;
import android.os.PowerManager;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;

@RunWith(RobolectricTestRunner.class)
public class SpaceVisualsTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Before public void roomyDevice() {
        // A 512 memory class followed by refresh makes the policy permissive; the policy is
        // refreshed whenever its inputs change.
        shadowOf(app.getSystemService(ActivityManager.class)).setMemoryClass(512);
        PerformancePolicy.refresh(app);
    }

    @Test public void motionNeedsThePreferenceTheAnimatorScaleAndThePolicy() {
        SharedPreferences appearance = app.getSharedPreferences("appearance", 0);
        // With no stored preference, motion defaults to on.
        assertTrue(SpaceVisuals.motion(app));
        appearance.edit().putBoolean("motion", false).commit();
        assertFalse(SpaceVisuals.motion(app));
        // The preference is removed rather than set to true, so only the scale decides the next
        // check.
        appearance.edit().remove("motion").commit();
        ValueAnimator.setDurationScale(0f);
        assertFalse(SpaceVisuals.motion(app));
        // The scale is restored first, so that only power saving explains the next false.
        ValueAnimator.setDurationScale(1f);
        shadowOf(app.getSystemService(PowerManager.class)).setIsPowerSaveMode(true);
        // Power saving only counts after the policy is refreshed.
        PerformancePolicy.refresh(app);
        assertFalse(SpaceVisuals.motion(app));
    }

    @Test public void setMotionReachesNestedStripsAndHeroes() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        FrameLayout root = new FrameLayout(activity);
        // The strip and hero sit one level below root, so setMotion must recurse into the row to
        // reach them.
        LinearLayout row = new LinearLayout(activity);
        SpaceVisuals.HudStrip strip = new SpaceVisuals.HudStrip(activity);
        SpaceVisuals.HeroArt hero = new SpaceVisuals.HeroArt(activity);
        row.addView(strip);
        row.addView(hero);
        root.addView(row);
        activity.setContentView(root);
        // HudStrip keeps its animator in a private field, read by reflection; null means it is
        // stopped.
        Field animator = SpaceVisuals.HudStrip.class.getDeclaredField("animator");
        animator.setAccessible(true);
        SpaceVisuals.setMotion(root, true);
        assertTrue(hero.isAnimating());
        assertNotNull(animator.get(strip));
        SpaceVisuals.setMotion(root, false);
        assertFalse(hero.isAnimating());
        assertNull(animator.get(strip));
    }
}
