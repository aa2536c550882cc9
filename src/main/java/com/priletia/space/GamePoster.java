/*
 * Draws a product cover cropped to fill rounded bounds. Hero posters get a darkening gradient and
 * a slight zoom that settles as reveal reaches 1. Each instance takes a downsampled RGB_565 bitmap
 * from a process-wide LruCache, decoding it on a miss. The cache's byte budget is recomputed from
 * the device memory class on every construction. trimMemory and clearCache let callers release
 * covers under memory pressure.
 */
package com.priletia.space;

import android.app.ActivityManager;
import android.content.ComponentCallbacks2;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.drawable.Drawable;
import android.util.LruCache;

final class GamePoster extends Drawable {
    // Decoded covers keyed by product, kind and sample size. The budget is
    // measured in allocated bitmap bytes; low-RAM devices use four megabytes.
    private static final LruCache<String, Bitmap> CACHE =
            new LruCache<String, Bitmap>(8 * 1024 * 1024) {
                @Override protected int sizeOf(String key, Bitmap value) {
                    // Counting allocation bytes rather than entries turns the LruCache size limit
                    // into a byte budget.
                    return value.getAllocationByteCount();
                }
            };
    /**
     * Volatile so that the unlocked fast check in configureCache sees limits written by other
     * threads.
     */
    private static volatile int configuredLimit = 8 * 1024 * 1024;

    private final Bitmap image;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
    private final RectF box = new RectF(), destination = new RectF();
    private final Path clip = new Path();
    private final float radius;
    private final boolean hero;
    private Shader shade;
    private float reveal = 1f;

    GamePoster(Context context, Product product, boolean hero) {
        ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        boolean lowRam = activityManager != null && activityManager.isLowRamDevice();
        configureCache(activityManager, lowRam);
        this.hero = hero;
        radius = (hero ? 18 : 12) * context.getResources().getDisplayMetrics().density;
        int id = context.getResources().getIdentifier("bwl_cover_" + product.ID, "drawable", context.getPackageName());
        BitmapFactory.Options bounds = new BitmapFactory.Options();
        bounds.inScaled = false;
        bounds.inJustDecodeBounds = true;
        BitmapFactory.decodeResource(context.getResources(), id, bounds);
        int screenWidth = context.getResources().getDisplayMetrics().widthPixels;
        // Example: a screen 1080 px wide gives tiles a target of max(320, min(480, 540)) = 480.
        // Heroes get 1080, or 960 on low-RAM devices.
        int target = hero ? Math.min(lowRam ? 960 : 1200, screenWidth)
                : Math.min(480, screenWidth / 2);
        target = Math.max(hero ? 640 : 320, target);
        bounds.inSampleSize = 1;
        while (bounds.outWidth / bounds.inSampleSize > target) bounds.inSampleSize *= 2;
        // The key includes the sample size, so one product decoded at different sizes has separate
        // entries.
        String key = product.ID + (hero ? "/hero/" : "/tile/") + bounds.inSampleSize;
        Bitmap cached = CACHE.get(key);
        if (cached == null) {
            bounds.inJustDecodeBounds = false;
            // RGB_565 drops alpha and uses half the bytes of ARGB_8888.
            bounds.inPreferredConfig = Bitmap.Config.RGB_565;
            bounds.inDither = true;
            try {
                cached = BitmapFactory.decodeResource(context.getResources(), id, bounds);
                if (cached != null) CACHE.put(key, cached);
            } catch (OutOfMemoryError e) { cached = null; }
        }
        image = cached;
    }

    static int cacheBytes() { return CACHE.size(); }

    static int cacheLimitBytes() { return CACHE.maxSize(); }

    static void clearCache() { CACHE.evictAll(); }

    private static void configureCache(ActivityManager manager, boolean lowRam) {
        // Example: a memory class of 256 gives 16 MB, and 96 gives 6, which is raised to the 8 MB
        // floor. Without an ActivityManager, 128 is assumed, giving 8 MB.
        int memoryClass = manager == null ? 128 : manager.getMemoryClass();
        int limit = lowRam ? 4 * 1024 * 1024
                : Math.max(8, Math.min(16, memoryClass / 16)) * 1024 * 1024;
        if (limit == configuredLimit) return;
        synchronized (CACHE) {
            // The check is repeated under the lock so two threads cannot both resize the cache.
            if (limit != configuredLimit) {
                CACHE.resize(limit);
                configuredLimit = limit;
            }
        }
    }

    static void trimMemory(int level) {
        // UI_HIDDEN and higher levels empty the cache, levels from RUNNING_LOW up to that point
        // halve it, and lower levels change nothing.
        if (level >= ComponentCallbacks2.TRIM_MEMORY_UI_HIDDEN) {
            CACHE.evictAll();
        } else if (level >= ComponentCallbacks2.TRIM_MEMORY_RUNNING_LOW) {
            CACHE.trimToSize(Math.max(1, configuredLimit / 2));
        }
    }

    @Override public void draw(Canvas canvas) {
        int save = canvas.save();
        // The clip path is built in onBoundsChange; before the first bounds change it is empty, so
        // nothing is drawn.
        canvas.clipPath(clip);
        canvas.drawColor(0xFF1E2948);
        if (image != null && !image.isRecycled()) {
            // Taking the larger ratio makes the image cover the whole box. At reveal 0 it is 4.5%
            // larger, shrinking to an exact cover at 1.
            float scale = Math.max(box.width() / image.getWidth(), box.height() / image.getHeight())
                    * (1f + (1f - reveal) * 0.045f);
            float w = image.getWidth() * scale, h = image.getHeight() * scale;
            destination.set(box.centerX() - w / 2, box.centerY() - h / 2, box.centerX() + w / 2, box.centerY() + h / 2);
            // The shader is cleared because the same paint later draws the gradient.
            paint.setShader(null);
            canvas.drawBitmap(image, null, destination, paint);
        }
        if (shade != null) {
            paint.setShader(shade);
            canvas.drawRect(box, paint);
            paint.setShader(null);
        }
        canvas.restoreToCount(save);
    }

    @Override protected void onBoundsChange(Rect bounds) {
        box.set(bounds);
        clip.reset();
        clip.addRoundRect(box, radius, radius, Path.Direction.CW);
        // Only heroes get a gradient. It is rebuilt on every bounds change because it spans the
        // box from top to bottom.
        shade = hero ? new LinearGradient(0, box.top, 0, box.bottom,
                new int[]{0x120C152A, 0x080C152A, 0xDD0C152A},
                new float[]{0f, .36f, 1f}, Shader.TileMode.CLAMP) : null;
    }

    void setReveal(float value) {
        // Clamped to the range 0 to 1; for example, 1.3 becomes 1.
        reveal = Math.max(0f, Math.min(1f, value));
        invalidateSelf();
    }

    /**
     * Alpha and colour filter requests are ignored, and the drawable always reports itself as
     * translucent.
     */
    @Override public void setAlpha(int alpha) { }
    @Override public void setColorFilter(ColorFilter colorFilter) { }
    @Override public int getOpacity() { return PixelFormat.TRANSLUCENT; }
}
