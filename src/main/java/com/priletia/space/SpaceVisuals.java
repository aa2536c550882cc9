/*
 * Builds a drawn visual layer: a colour palette, factory methods that return chamfered panel
 * drawables and ripple buttons, and custom views that paint a grid, a status strip, framed
 * artwork, a one-shot pulse and small line icons. Every size goes through the display density,
 * either via dp or MechanicalDrawable's own p helper. HudStrip, HeroArt and OpeningFX each own at
 * most one ValueAnimator, which only starts when motion() allows it, writes a 0..1 value that
 * onDraw reads, and is cancelled and dropped by the matching stop call. setMotion and settle walk
 * a view tree recursively, so one call from a root reaches every animated descendant.
 */
package com.priletia.space;

import android.animation.ValueAnimator;
import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PixelFormat;
import android.graphics.RadialGradient;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.RippleDrawable;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.LinearInterpolator;
import android.widget.ImageView;

final class SpaceVisuals {
    /**
     * Shared palette as opaque ARGB ints. The ripple tint 0x33FF6238 in button() is ACCENT's RGB at
     * a low alpha.
     */
    static final int BG = 0xFF0B1116;
    static final int CARD = 0xFF172129;
    static final int LINE = 0xFF3B4C58;
    static final int INK = 0xFFEEF4F1;
    static final int MUTED = 0xFF8D9DA7;
    static final int ACCENT = 0xFFFF6238;
    static final int VIOLET = 0xFF12202A;

    static Drawable panel(Context context) {
        return new MechanicalDrawable(context, CARD, false);
    }

    static Drawable mechanical(Context context, int fillColor, boolean accent) {
        return new MechanicalDrawable(context, fillColor, accent);
    }

    static Drawable button(Context context, boolean accent) {
        // The accent flag chooses both the fill (ACCENT or BG) and the drawable's accent trim, so an
        // accent button differs in body colour and border colour at once.
        final Drawable body = new MechanicalDrawable(context, accent ? ACCENT : BG, accent);
        // The third argument is the ripple mask. RippleDrawable only uses the mask's alpha to
        // bound the ripple, so the white colour matters less than its 2dp rounded rectangle.
        return new RippleDrawable(ColorStateList.valueOf(0x33FF6238), body, shape(context, 0xffffffff, 2));
    }

    static GradientDrawable shape(Context context, int color, int radiusDp) {
        GradientDrawable drawable = new GradientDrawable();
        drawable.setColor(color);
        // radiusDp is converted here, so callers pass dp and never pixels.
        drawable.setCornerRadius(dp(context, radiusDp));
        return drawable;
    }

    static int dp(Context context, float value) {
        // Rounds to the nearest whole pixel. At density 1.5, dp(context, 1) gives round(1.5) = 2,
        // while dp(context, 32) gives 48.
        return Math.round(value * context.getResources().getDisplayMetrics().density);
    }

    static boolean motion(Context context) {
        // All three conditions must hold, and they are checked in order. The user preference (file
        // "appearance", key "motion", default true) is read first. Then the system animator
        // setting is checked; it is false when the animator duration scale is zero. Then
        // PerformancePolicy.effectsAllowed. Every start method below calls this, so any one of
        // these turns motion off.
        return context.getSharedPreferences("appearance", Context.MODE_PRIVATE).getBoolean("motion", true)
                && ValueAnimator.areAnimatorsEnabled()
                && PerformancePolicy.effectsAllowed(context);
    }

    static void setMotion(View view, boolean enabled) {
        // Only HudStrip and HeroArt have start and stop methods to toggle. OpeningFX is not
        // reached here.
        if (view instanceof HudStrip) {
            if (enabled) {
                ((HudStrip) view).startMotion();
            } else {
                ((HudStrip) view).stopMotion();
            }
        }
        if (view instanceof HeroArt) {
            if (enabled) {
                ((HeroArt) view).startMotion();
            } else {
                ((HeroArt) view).stopMotion();
            }
        }
        // Recursion covers the whole subtree, so calling this once on a root toggles every nested
        // strip and hero view.
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                setMotion(group.getChildAt(i), enabled);
            }
        }
    }

    static void settle(View view) {
        // Cancelling first keeps a running ViewPropertyAnimator from overwriting the reset values
        // on its next frame.
        view.animate().cancel();
        view.setAlpha(1f);
        view.setTranslationY(0f);
        view.setScaleX(1f);
        view.setScaleY(1f);
        // Children are reset too, so settling a container clears entrance or press effects
        // anywhere beneath it.
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                settle(group.getChildAt(i));
            }
        }
    }

    static void press(View view) {
        view.setOnTouchListener((target, event) -> {
            // When motion is off or the view is disabled, nothing scales. Returning false leaves
            // the event to the view's normal touch handling.
            if (!target.isEnabled() || !motion(target.getContext())) return false;
            if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
                // Shrinks to 97.8% on finger down in 100 ms. Up or cancel restores full size over
                // 240 ms, so an aborted gesture never leaves the view shrunk.
                target.animate().scaleX(0.978f).scaleY(0.978f).setDuration(100).start();
            } else if (event.getActionMasked() == MotionEvent.ACTION_UP || event.getActionMasked() == MotionEvent.ACTION_CANCEL) {
                target.animate().scaleX(1f).scaleY(1f).setDuration(240)
                        .setInterpolator(new DecelerateInterpolator()).start();
            } else {
                return false;
            }
            // Always false, even after animating. The listener never consumes the event, so click
            // and ripple handling still run.
            return false;
        });
    }

    /**
     * Draws a faint square grid with two accent corner brackets, top-left and bottom-right. It is
     * marked unimportant for accessibility because it carries no content.
     */
    static final class MechanicalGrid extends View {
        private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);

        MechanicalGrid(Context context) {
            super(context);
            setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_NO);
        }

        @Override protected void onDraw(Canvas canvas) {
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(dp(getContext(), 1));
            paint.setColor(0x183B4C58);
            int step = dp(getContext(), 32);
            // Lines start at one step and not at zero, so no grid line sits on the left or top
            // edge. At density 2 and width 360 px, the step is 64 and vertical lines fall at 64,
            // 128, 192, 256 and 320.
            for (int x = step; x < getWidth(); x += step) canvas.drawLine(x, 0, x, getHeight(), paint);
            for (int y = step; y < getHeight(); y += step) canvas.drawLine(0, y, getWidth(), y, paint);
            paint.setColor(0x88FF6238);
            paint.setStrokeWidth(dp(getContext(), 2));
            int inset = dp(getContext(), 18), size = dp(getContext(), 76);
            // Each bracket is a horizontal arm 76dp long, inset 18dp from the edge, plus a
            // vertical arm 42dp long at the same inset. The second pair mirrors the first from the
            // bottom-right corner.
            canvas.drawLine(0, inset, size, inset, paint);
            canvas.drawLine(inset, 0, inset, dp(getContext(), 42), paint);
            canvas.drawLine(getWidth() - size, getHeight() - inset, getWidth(), getHeight() - inset, paint);
            canvas.drawLine(getWidth() - inset, getHeight() - dp(getContext(), 42), getWidth() - inset, getHeight(), paint);
        }
    }

    /**
     * Status strip: three text labels, a block of seven tick bars, a faint baseline and a sweep
     * line whose position follows phase.
     */
    static final class HudStrip extends View {
        private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
        private ValueAnimator animator;
        private float phase;

        HudStrip(Context context) {
            super(context);
            // A plain View may skip onDraw by default, so this flag makes sure the strip is
            // actually painted.
            setWillNotDraw(false);
            setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_NO);
        }

        @Override protected void onAttachedToWindow() {
            super.onAttachedToWindow();
        }

        /**
         * Stopping on detach cancels the infinite animator, which would otherwise keep
         * invalidating a view that is off screen.
         */
        @Override protected void onDetachedFromWindow() {
            stopMotion();
            super.onDetachedFromWindow();
        }

        @Override protected void onDraw(Canvas canvas) {
            float density = getResources().getDisplayMetrics().density;
            // The text baseline and the centre of the tick bars sit at 52% of the height.
            float height = getHeight(), width = getWidth(), y = height * 0.52f;
            paint.setTypeface(Typeface.create("sans-serif", Typeface.NORMAL));
            paint.setTextSize(9 * density);
            paint.setColor(0xFF91A0A8);
            paint.setStyle(Paint.Style.FILL);
            // The labels start at fixed fractions of the width (0, 0.38 and 0.72), so at narrow
            // widths they can overlap instead of wrapping.
            canvas.drawText("程序 1.8-1.1.9.76.4", 0, y + 3 * density, paint);
            canvas.drawText("核心在线", width * 0.38f, y + 3 * density, paint);
            canvas.drawText("连接正常", width * 0.72f, y + 3 * density, paint);
            paint.setColor(ACCENT);
            paint.setStrokeWidth(2 * density);
            float x = width * 0.22f;
            // Seven 10dp tick marks, 8dp apart, starting at 22% of the width. The last one is 48dp
            // right of the first.
            for (int i = 0; i < 7; i++) {
                float bar = x + i * 8 * density;
                canvas.drawLine(bar, y - 5 * density, bar, y + 5 * density, paint);
            }
            // The baseline reuses the ACCENT colour at alpha 80. Alpha is restored to 255 before the
            // sweep line sets its own colour.
            paint.setAlpha(80);
            canvas.drawLine(0, height - 1, width, height - 1, paint);
            paint.setAlpha(255);
            // The sweep runs from 0.22w at phase 0 to 0.84w at phase 1. At width 500 px it moves
            // from x = 110 to x = 420.
            float sweep = x + width * 0.62f * phase;
            paint.setStrokeWidth(1 * density);
            paint.setColor(0xFFFF9A78);
            canvas.drawLine(sweep, 2 * density, sweep, height - 3 * density, paint);
        }

        void startMotion() {
            // Does nothing if already running, if motion is disallowed, or if the view is not
            // attached. A start made before attach is therefore ignored and needs a later call.
            if (animator != null || !motion(getContext()) || !isAttachedToWindow()) return;
            animator = ValueAnimator.ofFloat(0f, 1f);
            // Loops every 2.6 s. No interpolator is set, so ValueAnimator's default ease-in-out
            // applies and the sweep slows near each end.
            animator.setDuration(2600);
            animator.setRepeatCount(ValueAnimator.INFINITE);
            animator.addUpdateListener(value -> {
                phase = (float) value.getAnimatedValue();
                invalidate();
            });
            animator.start();
        }

        void stopMotion() {
            if (animator != null) {
                animator.cancel();
                // Listeners are removed as well as cancelled, so a late frame cannot write phase
                // after the reset below.
                animator.removeAllUpdateListeners();
                animator = null;
            }
            // Resetting phase and redrawing parks the sweep at its 0.22w start instead of freezing
            // it mid-run.
            phase = 0f;
            invalidate();
        }
    }

    /**
     * Image view that paints a chamfered frame behind its drawable and sensor-style marks plus a
     * sliding highlight on top of it.
     */
    static final class HeroArt extends ImageView {
        final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
        private ValueAnimator animator;
        private float phase;

        HeroArt(Context context) {
            super(context);
            // The drawable is looked up by name at runtime. getIdentifier returns 0 when no
            // resource with that name exists in the package.
            setImageResource(context.getResources().getIdentifier("bwl_game_chaoziran", "drawable", context.getPackageName()));
            setScaleType(ScaleType.FIT_CENTER);
            // The 6dp bottom padding keeps the fitted image clear of the bottom line and highlight
            // drawn in onDraw.
            setPadding(0, 0, 0, dp(context, 6));
            setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_NO);
        }

        boolean isAnimating() {
            // True only while an animator exists and reports running. After stopMotion it is false
            // because the field is null.
            return animator != null && animator.isRunning();
        }

        @Override protected void onDetachedFromWindow() {
            stopMotion();
            super.onDetachedFromWindow();
        }

        @Override protected void onDraw(Canvas canvas) {
            float density = getResources().getDisplayMetrics().density, pad = 2 * density;
            float right = getWidth() - pad, bottom = getHeight() - pad, cut = 7 * density;
            // An octagon inset 2dp from the view edges, with 7dp chamfers at each corner. A new
            // Path is built on every frame.
            Path outer = new Path();
            outer.moveTo(pad + cut, pad); outer.lineTo(right - cut, pad); outer.lineTo(right, pad + cut);
            outer.lineTo(right, bottom - cut); outer.lineTo(right - cut, bottom); outer.lineTo(pad + cut, bottom);
            outer.lineTo(pad, bottom - cut); outer.lineTo(pad, pad + cut); outer.close();
            paint.setStyle(Paint.Style.FILL);
            paint.setColor(0xFF0A141A);
            canvas.drawPath(outer, paint);
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(1 * density);
            paint.setColor(0xFF4B5D69);
            canvas.drawPath(outer, paint);
            paint.setColor(0xFFFF6238);
            paint.setStrokeWidth(2 * density);
            canvas.drawLine(pad + 8 * density, pad + 1 * density, pad + 28 * density, pad + 1 * density, paint);
            canvas.drawLine(right - 28 * density, bottom - 1 * density, right - 8 * density, bottom - 1 * density, paint);
            // The frame fill and border are drawn before super.onDraw, so the image sits on top of
            // them. Everything after this line overlays the image.
            super.onDraw(canvas);
            // lineY is 1dp above the bottom edge. sensorX is a vertical rail 8dp in from the
            // right, carrying four 4dp ticks spaced 6dp apart near the bottom.
            float lineY = getHeight() - dp(getContext(), 1), sensorX = getWidth() - 8 * density;
            paint.setStrokeWidth(dp(getContext(), 1));
            paint.setColor(0xFF5D3328);
            canvas.drawLine(0, lineY, getWidth(), lineY, paint);
            paint.setColor(0xFFFF6238);
            paint.setStrokeWidth(dp(getContext(), 1));
            canvas.drawLine(sensorX, 12 * density, sensorX, getHeight() - 14 * density, paint);
            for (int i = 0; i < 4; i++) canvas.drawLine(sensorX - 4 * density, getHeight() - (18 + i * 6) * density,
                    sensorX, getHeight() - (18 + i * 6) * density, paint);
            paint.setStrokeWidth(dp(getContext(), 2));
            canvas.drawLine(8 * density, 12 * density, 22 * density, 12 * density, paint);
            canvas.drawLine(8 * density, 12 * density, 8 * density, 26 * density, paint);
            // Highlight segment sliding along the bottom line with the animation phase.
            float track = getWidth() * 0.28f, x = (getWidth() - track) * phase;
            paint.setColor(0xFFFF6238);
            canvas.drawLine(x, lineY, x + track, lineY, paint);
        }

        void startMotion() {
            // Uses the same guards as HudStrip.startMotion: no restart while an animator exists,
            // no start when motion is off or the view is detached.
            if (animator != null || !motion(getContext()) || !isAttachedToWindow()) return;
            animator = ValueAnimator.ofFloat(0f, 1f);
            animator.setDuration(6500);
            animator.setRepeatCount(ValueAnimator.INFINITE);
            // A linear interpolator gives the highlight a constant speed over each 6.5 s loop,
            // unlike the strip's eased default.
            animator.setInterpolator(new LinearInterpolator());
            animator.addUpdateListener(value -> {
                phase = (float) value.getAnimatedValue();
                invalidate();
            });
            animator.start();
        }

        void stopMotion() {
            if (animator != null) {
                animator.cancel();
                animator.removeAllUpdateListeners();
                animator = null;
            }
            // Phase 0 returns the highlight segment to the left end of the bottom line.
            phase = 0f;
            invalidate();
        }
    }

    /**
     * One-shot full-view pulse: a radial glow, three expanding rings and a growing arc, while the
     * whole view fades out over 920 ms.
     */
    static final class OpeningFX extends View {
        private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
        private ValueAnimator animator;
        private float progress;

        OpeningFX(Context context) {
            super(context);
            setWillNotDraw(false);
            setClickable(false);
            setFocusable(false);
            // The view starts invisible. start() makes it visible and stop() hides it again.
            setVisibility(INVISIBLE);
        }

        boolean isRunning() {
            return animator != null && animator.isRunning();
        }

        @Override protected void onDraw(Canvas canvas) {
            float center_x = getWidth() * 0.5f, center_y = getHeight() * 0.42f;
            float extent = Math.max(getWidth(), getHeight());
            // The radius is clamped to at least 1 because RadialGradient rejects a radius of zero,
            // which extent would give before layout.
            paint.setShader(new RadialGradient(center_x, center_y, Math.max(1f, extent * 0.54f), new int[]{
                    0x55ED512E, 0x1B171917, 0x00171917}, new float[]{0f, 0.42f, 1f},
                    Shader.TileMode.CLAMP));
            canvas.drawRect(0, 0, getWidth(), getHeight(), paint);
            paint.setShader(null);
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(dp(getContext(), 1));
            paint.setColor(0x99ED512E);
            for (int i = 0; i < 3; i++) {
                // Ring i starts at (0.12 + 0.12i) × extent and grows by 0.12 × extent as progress
                // goes from 0 to 1.
                float ring = extent * (0.12f + i * 0.12f + progress * 0.12f);
                // setAlpha replaces the alpha that setColor set just above. Each ring fades by 110
                // over the run and is clamped at 0. For the outer ring at progress 1, 130 − 60 −
                // 110 = −40, which becomes 0.
                paint.setAlpha(Math.max(0, 130 - i * 30 - (int) (progress * 110)));
                canvas.drawCircle(center_x, center_y, ring, paint);
            }
            paint.setAlpha(150);
            float arc = extent * 0.24f;
            canvas.drawArc(center_x - arc, center_y - arc, center_x + arc, center_y + arc,
                    -50f, 90f + progress * 240f, false, paint);
            paint.setStyle(Paint.Style.FILL);
        }

        void start() {
            // A no-op while the animator field is non-null. The run does not clear it when it
            // ends, so stop() must be called before start() can replay the effect.
            if (animator != null || !motion(getContext())) return;
            setVisibility(VISIBLE);
            setAlpha(1f);
            animator = ValueAnimator.ofFloat(0f, 1f);
            animator.setDuration(920);
            animator.setInterpolator(new AccelerateDecelerateInterpolator());
            animator.addUpdateListener(value -> {
                progress = (float) value.getAnimatedValue();
                // The view's own alpha drops from 1 to 0 in step with progress, so the effect has
                // fully faded by the end of the run.
                setAlpha(1f - progress);
                invalidate();
            });
            animator.start();
        }

        void stop() {
            if (animator != null) {
                animator.cancel();
                animator.removeAllUpdateListeners();
                animator = null;
            }
            // Alpha 0 and INVISIBLE together hide the view even if stop() is called mid-run.
            setAlpha(0f);
            setVisibility(INVISIBLE);
        }
    }

    /**
     * Panel drawable: a chamfered octagon with a vertical gradient fill, an outline, an inset
     * inner outline, trim lines, hatch marks, corner dots and bottom ticks. The alert flag
     * switches the trim colours and adds side bars.
     */
    static final class MechanicalDrawable extends Drawable {
        private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
        private final Path outer = new Path();
        private final Path inner = new Path();
        private final int fill_color;
        private final boolean alert;
        private final float density;
        private final RectF rect = new RectF();
        private int alpha = 255;

        MechanicalDrawable(Context context, int fillColor, boolean alert) {
            density = context.getResources().getDisplayMetrics().density;
            fill_color = fillColor;
            this.alert = alert;
            paint.setStrokeJoin(Paint.Join.MITER);
        }

        /**
         * Rebuilds path as an octagon with 45° chamfers of size radius. If radius is more than
         * half the width or height, the edges cross, so bounds need to be larger than 2 × radius.
         */
        private void cut(Path path, float left, float top, float right, float bottom, float radius) {
            path.reset();
            path.moveTo(left + radius, top);
            path.lineTo(right - radius, top); path.lineTo(right, top + radius);
            path.lineTo(right, bottom - radius); path.lineTo(right - radius, bottom);
            path.lineTo(left + radius, bottom); path.lineTo(left, bottom - radius);
            path.lineTo(left, top + radius); path.close();
        }

        private float p(float value) { return value * density; }

        @Override public void draw(Canvas canvas) {
            Rect bounds = getBounds();
            float left = bounds.left, top = bounds.top, right = bounds.right, bottom = bounds.bottom;
            float radius = p(8);
            rect.set(left, top, right, bottom);
            int layer = canvas.saveLayerAlpha(rect, alpha);
            cut(outer, left, top, right, bottom, radius);
            paint.setStyle(Paint.Style.FILL);
            paint.setColor(fill_color);
            // The shader overrides the solid colour set above. The fill goes from fill_color at
            // alpha 230 at the top to black at alpha 210 at the bottom.
            paint.setShader(new LinearGradient(0f, top, 0f, bottom,
                    ColorUtils.withAlpha(fill_color, 230), ColorUtils.withAlpha(0xff000000, 210),
                    Shader.TileMode.CLAMP));
            canvas.drawPath(outer, paint);
            paint.setShader(null);
            canvas.save();
            // Everything after this is clipped to the outer shape. Because strokes are centred on
            // the path, only the inner half of the 1dp border shows and nothing spills past the
            // chamfers.
            canvas.clipPath(outer);
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(p(1));
            paint.setColor(alert ? 0xffff7046 : 0xff4b5d69);
            canvas.drawPath(outer, paint);
            // Inner outline inset 4dp, with a chamfer of max(3dp, 8dp − 4dp) = 4dp. The max keeps
            // the chamfer from dropping below 3dp.
            cut(inner, left + p(4), top + p(4), right - p(4), bottom - p(4),
                    Math.max(p(3), radius - p(4)));
            paint.setColor(0x503b4c58);
            paint.setStrokeWidth(p(1));
            canvas.drawPath(inner, paint);
            paint.setColor(alert ? 0xffff7046 : 0xff6c7d86);
            paint.setStrokeWidth(p(2));
            // The top trim starts 16dp from the left and ends at the lesser of 18dp from the right
            // and 68% of the width. At 200dp wide it runs from 16 to min(182, 136) = 136dp.
            canvas.drawLine(left + radius + p(8), top + p(2), Math.min(right - p(18), left + (right - left) * 0.68f), top + p(2), paint);
            canvas.drawLine(right - p(2), top + radius + p(8), right - p(2), Math.min(bottom - p(18), top + (bottom - top) * 0.62f), paint);
            paint.setStrokeWidth(p(1));
            paint.setColor(0x283b4c58);
            // Diagonal hatch marks every 12dp along the top edge, stopping before the last 8dp.
            for (float x = left + p(12); x < right - p(8); x += p(12))
                canvas.drawLine(x, top + p(7), x + p(5), top + p(2), paint);
            paint.setStyle(Paint.Style.FILL);
            paint.setColor(alert ? 0xffff9a78 : 0xff657883);
            float dot = p(3);
            // Three 3dp dots sit 8dp from the top-left, top-right and bottom-left corners. The
            // bottom-right corner has the tick group instead.
            canvas.drawRect(left + p(8), top + p(8), left + p(8) + dot, top + p(8) + dot, paint);
            canvas.drawRect(right - p(8) - dot, top + p(8), right - p(8), top + p(8) + dot, paint);
            canvas.drawRect(left + p(8), bottom - p(8) - dot, left + p(8) + dot, bottom - p(8), paint);
            paint.setColor(alert ? 0xffff6238 : 0xff51636d);
            paint.setStrokeWidth(p(1));
            for (int i = 0; i < 5; i++) {
                // Five 3dp ticks, 6dp apart, from right − 34dp to right − 10dp.
                float x = right - p(34) + i * p(6);
                canvas.drawLine(x, bottom - p(6), x, bottom - p(3), paint);
            }
            if (alert) {
                paint.setStrokeWidth(p(2));
                canvas.drawLine(left + p(2), top + radius + p(10), left + p(2), bottom - radius - p(10), paint);
                canvas.drawLine(right - p(2), top + radius + p(10), right - p(2), bottom - radius - p(10), paint);
            }
            canvas.restoreToCount(layer);
        }

        @Override public void setAlpha(int alpha) { this.alpha = alpha; invalidateSelf(); }
        @Override public void setColorFilter(ColorFilter filter) { paint.setColorFilter(filter); invalidateSelf(); }
        /**
         * Reported as translucent because the chamfered corners are left transparent and the
         * gradient is partly transparent.
         */
        @Override public int getOpacity() { return PixelFormat.TRANSLUCENT; }
    }

    private static final class ColorUtils {
        static int withAlpha(int color, int alpha) {
            // Keeps the RGB bits and replaces the top byte with the low 8 bits of alpha.
            // withAlpha(0xFF172129, 230) gives 0xE6172129.
            return (alpha & 0xff) << 24 | (color & 0x00ffffff);
        }
    }

    /**
     * Line icon drawn on a 24-unit grid scaled to the view size. The kind string picks the glyph.
     */
    static final class Icon extends View {
        final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
        final String kind;
        final int color;

        Icon(Context context, String kind, int color) {
            super(context); this.kind = kind; this.color = color;
            setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_NO);
        }

        @Override protected void onDraw(Canvas canvas) {
            int save = canvas.save();
            // After scaling, all coordinates below, including the 1.6 stroke width, are in grid
            // units. A 48 px view therefore gets a 3.2 px stroke.
            canvas.scale(getWidth() / 24f, getHeight() / 24f);
            paint.setColor(color); paint.setStyle(Paint.Style.STROKE); paint.setStrokeWidth(1.6f);
            paint.setStrokeCap(Paint.Cap.ROUND); paint.setStrokeJoin(Paint.Join.ROUND);
            // kind is compared with equals on itself, so it must be non-null. An unmatched kind
            // draws nothing.
            if (kind.equals("settings")) {
                for (int i = 0; i < 3; i++) {
                    float y = 6 + i * 6; canvas.drawLine(3, y, 21, y, paint);
                    // Each knob is filled, then the style is set back to stroke. Without that, the
                    // next slider line and the other glyphs would be drawn as fills. Knob x
                    // alternates 16, 8, 16.
                    paint.setStyle(Paint.Style.FILL); canvas.drawCircle(i == 1 ? 8 : 16, y, 2.6f, paint);
                    paint.setStyle(Paint.Style.STROKE);
                }
            } else if (kind.equals("log")) {
                canvas.drawRoundRect(5, 3, 19, 21, 3, 3, paint); canvas.drawLine(9, 8, 15, 8, paint);
                canvas.drawLine(9, 12, 15, 12, paint); canvas.drawLine(9, 16, 13, 16, paint);
            } else if (kind.equals("refresh")) {
                canvas.drawArc(4, 4, 20, 20, 35, 285, false, paint); canvas.drawLine(20, 4, 20, 10, paint);
                canvas.drawLine(14, 10, 20, 10, paint);
            } else if (kind.equals("check")) {
                Path path = new Path(); path.moveTo(6, 12); path.lineTo(10, 16); path.lineTo(18, 8);
                canvas.drawPath(path, paint); canvas.drawCircle(12, 12, 10, paint);
            } else if (kind.equals("arrow")) {
                canvas.drawLine(4, 12, 20, 12, paint); canvas.drawLine(14, 6, 20, 12, paint);
                canvas.drawLine(14, 18, 20, 12, paint);
            }
            // Restoring to the saved count undoes the scale, so later drawing on the same canvas
            // is not in grid units.
            canvas.restoreToCount(save);
        }
    }
}
