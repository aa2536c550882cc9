/*
 * Keeps one translucent SurfaceView on top of the decor view of the most recently resumed activity
 * and hands its Surface to callers, with a generation counter that changes whenever the surface is
 * published, dropped or switched between secure and non-secure. acquire marks the overlay as
 * wanted and posts ensureView to the main thread, but returns the surface only after the holder
 * callbacks have published a valid one with a nonzero size for that same activity, so callers poll
 * acquire and later check isCurrent with the generation they saw. The lifecycle callbacks track
 * the resumed activity through a weak reference and tear the view down when its owner stops or is
 * destroyed. After enableTouchFallback, each resumed window's callback is wrapped in a proxy that
 * copies motion events to nativeTouch, and a global focus listener tries to raise the soft
 * keyboard when a text editor gains focus soon after a touch. All shared static state is guarded
 * by the class monitor.
 */
package com.priletia.space;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.graphics.PixelFormat;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Log;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.WindowInsets;
import android.view.WindowInsetsController;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;

import java.lang.ref.WeakReference;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;

/** 兼容叠加层：在当前 Activity 顶部放置 SurfaceView，并可选转发触摸事件。 */
public final class OverlayCompat implements Application.ActivityLifecycleCallbacks {
    /**
     * View creation and touch installation are posted here because views must be changed on the
     * main thread.
     */
    private static final Handler MAIN = new Handler(Looper.getMainLooper());
    private static boolean installed;
    /**
     * Strong reference to the activity whose decor hosts the overlay; removeView clears it on stop
     * or destroy.
     */
    private static Activity owner;
    private static SurfaceView view;
    /**
     * Weak so that a stopped activity is not kept alive by this class.
     */
    private static WeakReference<Activity> resumed = new WeakReference<>(null);

    private static Surface surface;
    private static boolean secure;
    /**
     * Secure mode the current view was built with; when it differs from the requested mode,
     * ensureView rebuilds the view.
     */
    private static boolean viewSecure;
    /**
     * Width and height stay 0 from surfaceCreated until surfaceChanged reports a size, and acquire
     * treats 0 as not ready.
     */
    private static int width;
    private static int height;
    /**
     * Bumped on every publish, teardown and secure switch, so a caller holding an older Surface
     * can detect that it is stale.
     */
    private static int generation;
    /**
     * Set by the first acquire and never cleared, so every later resume recreates the overlay.
     */
    private static boolean requested;
    /**
     * True while an ensureView is queued, so repeated acquire calls post at most one.
     */
    private static boolean pending;
    /**
     * Uptime before which acquire posts no new attempt; set after a failed attach and reset to 0
     * on resume.
     */
    private static long retryAfter;
    private static boolean preferCompat;
    /**
     * Uptime of the last ACTION_DOWN seen by TouchCallback; it only advances while the touch
     * fallback is attached.
     */
    private static long lastUserTouch;
    private static View inputFocusRoot;

    /**
     * Fires only for text editors focused within 1200 ms of the last touch-down, e.g. down at 5000
     * and focus at 6100 qualifies (1100 ≤ 1200), but focus at 6300 does not.
     */
    private static final ViewTreeObserver.OnGlobalFocusChangeListener INPUT_FOCUS = (oldFocus, newFocus) -> {
        Activity activity = resumed.get();
        if (activity != null && newFocus != null && newFocus.onCheckIsTextEditor()
                && SystemClock.uptimeMillis() - lastUserTouch <= 1200L) {
            recoverInput(activity, newFocus, 0);
        }
    };

    public static synchronized boolean preferCompatibility() { return preferCompat; }

    /**
     * Also schedules the touch proxy if the fallback is on, so callers that poll this method keep
     * the proxy attached.
     */
    public static synchronized Surface acquire(boolean wantSecure) {
        requested = true;
        requestTouch();
        Activity activity = resumed.get();
        // Returns before posting, but requested is already set, so the next resume schedules the
        // view.
        if (activity == null || activity.isFinishing() || activity.isDestroyed()) return null;
        // A secure-mode change drops the published surface and bumps the generation; ensureView
        // then sees viewSecure differ and rebuilds.
        if (OverlayCompat.secure != wantSecure) {
            OverlayCompat.secure = wantSecure;
            surface = null;
            generation++;
        }
        // Skips posting while an attempt is queued or during the backoff after a failed attach.
        if (!pending && SystemClock.uptimeMillis() >= retryAfter) {
            pending = true;
            MAIN.post(OverlayCompat::ensureView);
        }
        // The owner check keeps a surface that belongs to an older activity, still waiting for
        // teardown, from being returned.
        return owner == activity && surface != null && surface.isValid() && width > 0 && height > 0 ? surface : null;
    }

    public static synchronized Activity currentActivity() {
        requestTouch();
        return resumed.get();
    }

    /**
     * Any republish, even a size change alone, bumps the generation and so makes an earlier pair
     * no longer current.
     */
    public static synchronized boolean isCurrent(Surface expected, int expectedGeneration) {
        return resumed.get() == owner && owner != null && surface == expected
                && generation == expectedGeneration && expected != null && expected.isValid() && width > 0 && height > 0;
    }

    public static synchronized int generation() { return generation; }

    /**
     * One-way switch; nothing shown here turns the fallback off again.
     */
    public static synchronized void enableTouchFallback() {
        touchFallback = true;
        requestTouch();
    }

    static synchronized void install(Application application) {
        if (installed) return;
        // Reads the preference from SpaceApplication.host, not from the application argument.
        preferCompat = SpaceApplication.host.getSharedPreferences("overlay", Context.MODE_PRIVATE)
                .getBoolean("compat", false);
        application.registerActivityLifecycleCallbacks(new OverlayCompat());
        installed = true;
        Log.i("XnmOverlay", "lifecycle registered compat=" + preferCompat);
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle state) { }

    @Override
    public void onActivityStarted(Activity activity) { }

    @Override
    public void onActivityResumed(Activity activity) {
        synchronized (OverlayCompat.class) {
            // The newly resumed window gets the touch proxy and focus listener, and the backoff is
            // cleared so it gets an immediate attempt.
            resumed = new WeakReference<>(activity);
            installTouch(activity);
            installInputRecovery(activity);
            retryAfter = 0;
            // Recreates the overlay only if some caller has asked for it through acquire.
            if (requested && !pending) {
                pending = true;
                MAIN.post(OverlayCompat::ensureView);
            }
        }
    }

    @Override
    public void onActivityPaused(Activity activity) { }

    @Override
    public void onActivityStopped(Activity activity) {
        synchronized (OverlayCompat.class) {
            removeInputRecovery(activity);
            if (resumed.get() == activity) resumed.clear();
            if (owner == activity) removeView();
        }
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle state) { }

    @Override
    public void onActivityDestroyed(Activity activity) {
        synchronized (OverlayCompat.class) {
            removeInputRecovery(activity);
            if (resumed.get() == activity) resumed.clear();
            if (owner == activity) removeView();
        }
    }

    /**
     * Runs on the main thread through MAIN; pending is cleared first so acquire can schedule the
     * next attempt.
     */
    private static synchronized void ensureView() {
        pending = false;
        Activity activity = resumed.get();
        if (activity == null || activity.isFinishing() || activity.isDestroyed()) {
            removeView();
            return;
        }
        try {
            // Reuses the view when it is attached to the same activity in the same secure mode.
            if (owner == activity && view != null && view.isAttachedToWindow() && viewSecure == secure) {
                view.setSecure(secure);
                return;
            }
            // Removing the old view bumps the generation, so its surface is invalid before the new
            // view exists.
            removeView();
            ViewGroup decor = (ViewGroup) activity.getWindow().getDecorView();
            SurfaceView compat = new SurfaceView(activity);
            // Z-order on top puts the surface above the window, the translucent format lets
            // unpainted areas show the activity, and the view takes no clicks or focus away from
            // the activity's views.
            compat.setZOrderOnTop(true);
            compat.setSecure(secure);
            compat.getHolder().setFormat(PixelFormat.TRANSLUCENT);
            compat.setClickable(false);
            compat.setFocusable(false);
            compat.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
            // Set before the callback is registered so that the identity check in publish matches
            // this view.
            owner = activity;
            view = compat;
            viewSecure = secure;
            compat.getHolder().addCallback(new SurfaceHolder.Callback() {
                // Callbacks from a replaced view are ignored; surfaceCreated publishes 0x0, so
                // acquire keeps returning null until surfaceChanged supplies a size.
                private void publish(SurfaceHolder holder, int w, int h) {
                    synchronized (OverlayCompat.class) {
                        if (view != compat) return;
                        surface = holder.getSurface();
                        width = w;
                        height = h;
                        generation++;
                        Log.i("XnmOverlay", "surface ready epoch=" + generation + " size=" + w + "x" + h);
                    }
                }

                @Override
                public void surfaceCreated(SurfaceHolder holder) { publish(holder, 0, 0); }

                @Override
                public void surfaceChanged(SurfaceHolder holder, int format, int w, int h) { publish(holder, w, h); }

                @Override
                public void surfaceDestroyed(SurfaceHolder holder) {
                    synchronized (OverlayCompat.class) {
                        if (view == compat) {
                            surface = null;
                            width = height = 0;
                            generation++;
                        }
                    }
                }
            });
            // Added as the last child of the decor at full size, so it is drawn above the content.
            decor.addView(compat, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT));
            Log.i("XnmOverlay", "compat view attached activity=" + activity.getClass().getName());
        } catch (RuntimeException e) {
            // Backoff example: a failure at uptime 10000 blocks posts from acquire until 11000,
            // unless a resume resets it earlier.
            removeView();
            retryAfter = SystemClock.uptimeMillis() + 1000;
            Log.e("XnmOverlay", "compat attach failed", e);
        }
    }

    /**
     * Callers hold the class lock; bumping the generation invalidates any surface already handed
     * out.
     */
    private static void removeView() {
        SurfaceView old = view;
        view = null;
        owner = null;
        surface = null;
        width = height = 0;
        generation++;
        if (old != null && old.getParent() instanceof ViewGroup) ((ViewGroup) old.getParent()).removeView(old);
    }

    private static boolean touchFallback;
    /**
     * Coalesces requestTouch calls into a single posted install.
     */
    private static boolean touchPending;

    /**
     * The post reinstalls the proxy on whichever activity is resumed when it runs, which covers a
     * window callback that was replaced meanwhile.
     */
    private static void requestTouch() {
        if (!touchFallback || touchPending) return;
        touchPending = true;
        MAIN.post(() -> {
            synchronized (OverlayCompat.class) {
                touchPending = false;
                installTouch(resumed.get());
            }
        });
    }

    private static void installTouch(Activity activity) {
        if (!touchFallback || activity == null || activity.isDestroyed()) return;
        Window window = activity.getWindow();
        Window.Callback original = window.getCallback();
        // && binds tighter than ||, so this skips a null callback or one that is already this
        // class's proxy, which prevents double wrapping.
        if (original == null || Proxy.isProxyClass(original.getClass())
                && Proxy.getInvocationHandler(original) instanceof TouchCallback) return;
        window.setCallback((Window.Callback) Proxy.newProxyInstance(Window.Callback.class.getClassLoader(),
                new Class<?>[] {Window.Callback.class}, new TouchCallback(original)));
        Log.i("XnmOverlay", "public touch fallback attached");
    }

    /**
     * Only observes motion events; every call, including the observed ones, is still delegated to
     * the wrapped callback, so events are never consumed here.
     */
    private static final class TouchCallback implements InvocationHandler {
        private final Window.Callback original;

        TouchCallback(Window.Callback original) { this.original = original; }

        @Override
        public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
            if ((method.getName().equals("dispatchTouchEvent")
                    || method.getName().equals("dispatchGenericMotionEvent")) && args != null
                    && args[0] instanceof MotionEvent) {
                MotionEvent event = (MotionEvent) args[0];
                // Index of the pointer that changed; the bounds check below guards getToolType and
                // getX against an index out of range.
                int index = event.getActionIndex();
                if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
                    lastUserTouch = SystemClock.uptimeMillis();
                }
                if (index < event.getPointerCount()) {
                    int action = event.getActionMasked();
                    int tool = event.getToolType(index);
                    // Mouse maps to 1, stylus and eraser to 2, and finger or any other tool to 0.
                    int pointerType = tool == MotionEvent.TOOL_TYPE_MOUSE ? 1
                            : tool == MotionEvent.TOOL_TYPE_STYLUS || tool == MotionEvent.TOOL_TYPE_ERASER ? 2 : 0;
                    // For ACTION_SCROLL the x and y slots carry the horizontal and vertical scroll
                    // axis values instead of coordinates.
                    nativeTouch(action, action == MotionEvent.ACTION_SCROLL
                            ? event.getAxisValue(MotionEvent.AXIS_HSCROLL) : event.getX(index),
                            action == MotionEvent.ACTION_SCROLL ? event.getAxisValue(MotionEvent.AXIS_VSCROLL)
                            : event.getY(index), event.getButtonState(), pointerType);
                }
            }
            // Unwraps reflective failures so that the exception the original callback threw
            // propagates unchanged.
            try { return method.invoke(original, args); }
            catch (InvocationTargetException e) { throw e.getCause(); }
        }
    }

    /**
     * Moves the single focus listener from the previous decor view to this activity's; an observer
     * that is no longer alive is simply dropped.
     */
    private static void installInputRecovery(Activity activity) {
        View next = activity == null ? null : activity.getWindow().getDecorView();
        if (inputFocusRoot == next) return;
        if (inputFocusRoot != null && inputFocusRoot.getViewTreeObserver().isAlive()) {
            inputFocusRoot.getViewTreeObserver().removeOnGlobalFocusChangeListener(INPUT_FOCUS);
        }
        inputFocusRoot = next;
        if (inputFocusRoot != null) inputFocusRoot.getViewTreeObserver().addOnGlobalFocusChangeListener(INPUT_FOCUS);
    }

    private static void removeInputRecovery(Activity activity) {
        // Acts only if this activity's decor still holds the listener; if another activity has
        // already resumed, the listener has moved and is left alone.
        if (inputFocusRoot != null && inputFocusRoot == activity.getWindow().getDecorView()) {
            if (inputFocusRoot.getViewTreeObserver().isAlive()) {
                inputFocusRoot.getViewTreeObserver().removeOnGlobalFocusChangeListener(INPUT_FOCUS);
            }
            inputFocusRoot = null;
        }
    }

    /**
     * Gives up silently once the activity is no longer resumed or the view has lost focus or its
     * window, so pending retries end cleanly.
     */
    private static void recoverInput(Activity activity, View focused, int attempt) {
        if (activity == null || focused == null || resumed.get() != activity
                || !focused.isAttachedToWindow() || !focused.hasFocus()) return;
        // 清除 FLAG_ALT_FOCUSABLE_IM，使焦点编辑框能够接收输入法。
        activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);
        InputMethodManager input = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        boolean requestSent = false;
        if (input != null) {
            // Restarting input first makes the IME rebind to this editor before the show request.
            input.restartInput(focused);
            requestSent = input.showSoftInput(focused, InputMethodManager.SHOW_IMPLICIT);
        }
        // From API 30 the insets controller is also asked to show the IME, and visible IME insets
        // end the retries even if showSoftInput returned false.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            WindowInsetsController controller = focused.getWindowInsetsController();
            if (controller != null) controller.show(WindowInsets.Type.ime());
            WindowInsets insets = focused.getRootWindowInsets();
            if (insets != null && insets.isVisible(WindowInsets.Type.ime())) return;
        }
        if (requestSent) return;
        // Retries after 100, 200, 300 and 400 ms, which is four retries and about one second in
        // total, then logs and stops.
        if (attempt < 4) focused.postDelayed(() -> recoverInput(activity, focused, attempt + 1), (attempt + 1) * 100L);
        else Log.w("XnmOverlay", "focused game editor did not accept IME");
    }

    /**
     * Receives the masked action, coordinates or scroll values, button state and pointer type 0, 1
     * or 2.
     */
    private static native void nativeTouch(int action, float x, float y, int buttons, int pointerType);
}
