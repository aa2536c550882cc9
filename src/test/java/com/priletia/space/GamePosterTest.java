package com.priletia.space;

import static android.content.ComponentCallbacks2.TRIM_MEMORY_RUNNING_LOW;
import static android.content.ComponentCallbacks2.TRIM_MEMORY_RUNNING_MODERATE;
import static android.content.ComponentCallbacks2.TRIM_MEMORY_UI_HIDDEN;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Application;
import android.graphics.Bitmap;
import android.util.LruCache;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivityManager;

import java.lang.reflect.Field;

@RunWith(RobolectricTestRunner.class)
public class GamePosterTest {
    private static final int MB = 1024 * 1024;
    private final Application app = RuntimeEnvironment.getApplication();
    private final ShadowActivityManager memory = shadowOf(app.getSystemService(ActivityManager.class));

    /** Builds a tile poster on a device with the given memory and gives the cache's budget. */
    private int budget(int memoryClass, boolean lowRam) {
        memory.setMemoryClass(memoryClass);
        memory.setIsLowRamDevice(lowRam);
        new GamePoster(app, Product.PACKAGES[0], false);
        return GamePoster.cacheLimitBytes();
    }

    @After public void restore() {
        budget(128, false);
        GamePoster.clearCache();
    }

    @Test public void budgetFollowsTheMemoryClass() {
        assertEquals(8 * MB, budget(96, false));
        assertEquals(12 * MB, budget(192, false));
        assertEquals(16 * MB, budget(512, false));
        assertEquals(4 * MB, budget(512, true));
    }

    @SuppressWarnings("unchecked")
    @Test public void trimHalvesOrEmptiesByLevel() throws Exception {
        budget(128, false);
        Field field = GamePoster.class.getDeclaredField("CACHE");
        field.setAccessible(true);
        LruCache<String, Bitmap> cache = (LruCache<String, Bitmap>) field.get(null);
        // Three 2 MB covers after the poster's own.
        for (int i = 0; i < 3; i++) cache.put("cover" + i, Bitmap.createBitmap(1024, 512, Bitmap.Config.ARGB_8888));
        int full = GamePoster.cacheBytes();
        app.onTrimMemory(TRIM_MEMORY_RUNNING_MODERATE);
        assertEquals(full, GamePoster.cacheBytes());
        app.onTrimMemory(TRIM_MEMORY_RUNNING_LOW);
        assertEquals(4 * MB, GamePoster.cacheBytes());
        app.onTrimMemory(TRIM_MEMORY_UI_HIDDEN);
        assertEquals(0, GamePoster.cacheBytes());
    }
}
