/*
 * Runs SpaceApplication.onCreate on the Robolectric application. The first test shows that a
 * startup which cannot open its lock file records an error, logs SPACE_STARTUP_FAILED and makes
 * GameRegistry.prepareGame refuse with that same message, and that a later good start clears the
 * error. The second test sets the static field h of class mj to the product's target package
 * before onCreate. It checks that DownloadManager's package name then reads as the host's, and
 * that after the loader's start delay the component is marked done and its timing is logged.
 */
package com.priletia.space;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.app.Application;
import android.app.DownloadManager;
import android.content.SharedPreferences;

import java.io.File;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class SpaceApplicationTest {
    private static final Product GAME = Product.PACKAGES[0];
    private final Application app = RuntimeEnvironment.getApplication();

    @Test public void startupRegistersTheSpaceAndKeepsAFailureUntilAGoodStart() throws Exception {
        List<?> callbacks = ReflectionHelpers.getField(app, "mActivityLifecycleCallbacks");
        // Clearing the list lets the later anyMatch checks see only what this onCreate registered.
        callbacks.clear();
        // Installed once per process; this sandbox reuses the process for every test.
        ReflectionHelpers.setStaticField(OverlayCompat.class, "installed", false);
        app.onCreate();
        assertSame(app, SpaceApplication.host);
        assertNull(SpaceApplication.startupError());
        assertTrue(callbacks.stream().anyMatch(c -> c instanceof OverlayCompat));
        assertTrue(callbacks.stream().anyMatch(c -> c.getClass().getEnclosingClass() == GuestExitDiagnostics.class));
        File lock = new File(app.getNoBackupFilesDir(), "space-startup.lock");
        // The good start left the lock as a file; replacing it with a directory of the same name
        // makes the next open fail with FileNotFoundException.
        assertTrue(lock.delete() && lock.mkdir());
        app.onCreate();
        String error = SpaceApplication.startupError();
        assertNotNull(error);
        assertTrue(Compatibility.text().contains("SPACE_STARTUP_FAILED FileNotFoundException"));
        try {
            // While the startup error is set, prepareGame throws IllegalStateException carrying
            // exactly that error text.
            GameRegistry.prepareGame(app, GAME);
            fail();
        } catch (IllegalStateException refused) {
            assertEquals(error, refused.getMessage());
        }
        // Removing the directory lets the next onCreate create the lock file again and start
        // cleanly.
        assertTrue(lock.delete());
        app.onCreate();
        assertNull(SpaceApplication.startupError());
    }

    @Test public void guestStartPatchesDownloadsAndLoadsTheComponent() throws Exception {
        DownloadManager downloads = app.getSystemService(DownloadManager.class);
        // The field is set to the guest's package first, so the later assertion shows onCreate
        // replaced it with the host's.
        ReflectionHelpers.setField(downloads, "mPackageName", GAME.TARGET);
        ReflectionHelpers.setStaticField(Class.forName("mj"), "h", GAME.TARGET);
        try {
            app.onCreate();
        } finally {
            // Resetting the field in finally keeps later tests from starting with it set.
            ReflectionHelpers.setStaticField(Class.forName("mj"), "h", null);
        }
        assertEquals(app.getPackageName(), ReflectionHelpers.getField(downloads, "mPackageName"));
        // Advances the main looper past the loader's start delay so the load is posted.
        ShadowLooper.idleMainLooper(GuestComponentLoader.START_DELAY_MILLIS, TimeUnit.MILLISECONDS);
        SharedPreferences updates = app.getSharedPreferences("component_updates", 0);
        // The load finishes off the main thread, so this polls up to 400 times at 25 ms, 10 s in
        // all, for the "done" marker.
        for (int i = 0; i < 400 && !"done".equals(updates.getString(GAME.dataKey(), null)); i++) Thread.sleep(25);
        assertEquals("done", updates.getString(GAME.dataKey(), null));
        String text = GameDiagnostics.text(app);
        assertTrue(text, text.contains(" chaoziran COMPONENT_LOAD_DELAY_DONE ")
                && text.contains(" chaoziran COMPONENT_LOAD_TIMING stage=DONE "));
    }
}
