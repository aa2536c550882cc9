/*
 * Checks OverlayCompat, which adds a SurfaceView overlay to an activity window and hands out its
 * surface, and its touch fallback, which passes window touches to the native menu as well. Static
 * state in OverlayCompat survives between tests, so reset clears each non-final static field
 * before and after every test. acquire returns a surface only once it has been both created and
 * sized. A generation number lets callers tell whether a surface they hold is still current after
 * a secure-mode change or an activity stop.
 */
package com.priletia.space;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.PixelFormat;
import android.media.ImageReader;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;

import com.bc.SuperJNI;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import java.lang.ref.WeakReference;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.lang.reflect.Proxy;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class OverlayCompatTest {
    private final ActivityController<Activity> controller = Robolectric.buildActivity(Activity.class);

    /** Starts from a fresh install, as the application does once per process. */
    @Before public void install() throws Exception {
        reset();
        OverlayCompat.install(RuntimeEnvironment.getApplication());
    }

    /**
     * Sets each non-final static field to its type's empty value: an empty WeakReference, false,
     * 0, 0L, or null for any other type.
     */
    @After public void reset() throws Exception {
        for (Field field : OverlayCompat.class.getDeclaredFields()) {
            // Final fields are skipped because reflection cannot set them, and instance fields
            // have no receiver here.
            if (!Modifier.isStatic(field.getModifiers()) || Modifier.isFinal(field.getModifiers())) continue;
            field.setAccessible(true);
            Class<?> type = field.getType();
            field.set(null, type == WeakReference.class ? new WeakReference<>(null) : type == boolean.class ? (Object) false
                    : type == int.class ? (Object) 0 : type == long.class ? (Object) 0L : null);
        }
    }

    @Test public void acquireWaitsForASizedSurfaceThatASecureChangeOrAStopMakesStale() {
        controller.setup();
        // With nothing published, acquire returns null. The main looper is idled before publish
        // looks up the overlay view.
        assertNull(OverlayCompat.acquire(false));
        shadowOf(Looper.getMainLooper()).idle();
        Surface surface = ImageReader.newInstance(4, 4, PixelFormat.RGBA_8888, 1).getSurface();
        // surfaceCreated alone, with no size, is not enough; acquire waits until surfaceChanged
        // reports 320x480.
        publish(surface, 0, 0);
        assertNull(OverlayCompat.acquire(false));
        publish(surface, 320, 480);
        assertSame(surface, OverlayCompat.acquire(false));
        int generation = OverlayCompat.generation();
        assertTrue(OverlayCompat.isCurrent(surface, generation));

        // Asking for secure mode while the overlay is not secure returns null and makes the
        // surface held under the old generation stale until a new one is published.
        assertNull(OverlayCompat.acquire(true));
        assertFalse(OverlayCompat.isCurrent(surface, generation));
        shadowOf(Looper.getMainLooper()).idle();
        publish(surface, 320, 480);
        assertSame(surface, OverlayCompat.acquire(true));
        generation = OverlayCompat.generation();
        // Pausing and stopping the activity also moves the generation and leaves nothing to
        // acquire.
        controller.pause().stop();
        assertNotEquals(generation, OverlayCompat.generation());
        assertFalse(OverlayCompat.isCurrent(surface, generation));
        assertNull(OverlayCompat.acquire(true));
    }

    @Test public void touchFallbackCopiesMotionEventsAndStillDeliversThem() {
        // Loads the native bc library whose SuperJNI menu position the test reads.
        System.loadLibrary("bc");
        Activity activity = controller.setup().get();
        int[] delivered = new int[1];
        View content = new View(activity);
        content.setOnTouchListener((view, event) -> ++delivered[0] > 0);
        activity.setContentView(content);
        OverlayCompat.enableTouchFallback();
        ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
        // The native stand-in drags its menu by the moves it is handed; the drag ends where it began.
        float x = SuperJNI.getMenuX(), y = SuperJNI.getMenuY();
        touch(MotionEvent.ACTION_DOWN, 10, 300);
        // The move from (10, 300) to (30, 330) shifts the menu by (20, 30).
        touch(MotionEvent.ACTION_MOVE, 30, 330);
        assertEquals(x + 20, SuperJNI.getMenuX(), 0.01f);
        assertEquals(y + 30, SuperJNI.getMenuY(), 0.01f);
        touch(MotionEvent.ACTION_MOVE, 10, 300);
        touch(MotionEvent.ACTION_UP, 10, 300);
        // The fallback only copies events; the content listener still sees all four.
        assertEquals(4, delivered[0]);
    }

    /**
     * Sends one event through the window's decor view, stamped with the current uptime.
     */
    private void touch(int action, float x, float y) {
        long now = SystemClock.uptimeMillis();
        controller.get().getWindow().getDecorView().dispatchTouchEvent(MotionEvent.obtain(now, now, action, x, y, 0));
    }

    /** Feeds the overlay's holder callback a holder that hands out the surface: created, or sized. */
    private void publish(Surface surface, int width, int height) {
        // publish relies on the overlay being the decor view's last child.
        ViewGroup decor = (ViewGroup) controller.get().getWindow().getDecorView();
        SurfaceView view = (SurfaceView) decor.getChildAt(decor.getChildCount() - 1);
        SurfaceHolder.Callback callback = shadowOf(view).getFakeSurfaceHolder().getCallbacks().iterator().next();
        // Every method on this holder returns the given surface.
        SurfaceHolder holder = (SurfaceHolder) Proxy.newProxyInstance(SurfaceHolder.class.getClassLoader(),
                new Class<?>[] {SurfaceHolder.class}, (proxy, method, args) -> surface);
        // Width 0 sends the created event; any other width sends a changed event with that size.
        if (width == 0) callback.surfaceCreated(holder);
        else callback.surfaceChanged(holder, PixelFormat.TRANSLUCENT, width, height);
    }
}
