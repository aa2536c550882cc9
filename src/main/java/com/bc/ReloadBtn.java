package com.bc;

import android.app.Activity;
import android.graphics.PixelFormat;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.os.SystemClock;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;

/** 游戏内悬浮「重载」按钮：传送按钮的孪生，显示状态与开关由 native 持有（SuperJNI.isReloadBtnOn/toggleReloadBtn）。
 *  默认靠右、位于中线上方；可拖拽，短按切换开关。全程 catch(Throwable)。 */
public class ReloadBtn {

    public static Activity activity = null;
    public static boolean started = false;

    public static Button btn = null;
    public static WindowManager.LayoutParams params = null;
    public static boolean added = false;
    private static boolean lastOn = false;

    public static void start(final Activity a) {
        if (started || a == null) return;
        started = true;
        activity = a;
        new Thread(new Loop()).start();
    }

    public static void updateVisual(boolean on) {
        lastOn = on;
        if (btn == null) return;
        if (on) {
            btn.setText("重载\n开");
            btn.setTextColor(0xFFFFFFFF);
        } else {
            btn.setText("重载\n关");
            btn.setTextColor(0xFFCFCFCF);
        }
        int[] g = on ? new int[]{0xFF333333, 0xFF555555} : new int[]{0xF0333333, 0xF0222222};
        GradientDrawable gd = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, g);
        gd.setCornerRadius(200f);
        btn.setBackground(gd);
    }

    public static void applyState() {
        try {
            if (!SuperJNI.isReloadBtnVisible()) {
                if (added && btn != null) {
                    try { StartGame.manager.removeView(btn); } catch (Throwable ignored) {}
                    added = false;
                }
                return;
            }

            if (!added) {
                if (activity == null) return;
                btn = new Button(activity);
                btn.setTextSize(13);
                btn.setTextColor(0xFFFFFFFF);
                btn.setPadding(0, 0, 0, 0);
                btn.setGravity(Gravity.CENTER);
                btn.setShadowLayer(2, 0, 1, 0x80000000);
                // 可拖拽 + 点击切换（拖动与点按区分）
                btn.setOnTouchListener(new Touch());

                WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
                lp.type = Build.VERSION.SDK_INT < Build.VERSION_CODES.O ? WindowManager.LayoutParams.TYPE_SYSTEM_ALERT : WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY;
                lp.flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE;
                lp.gravity = Gravity.LEFT | Gravity.TOP;
                int dp50 = (int) (activity.getResources().getDisplayMetrics().density * 50);
                lp.width = dp50;
                lp.height = dp50;
                // 默认靠右，垂直方向位于中线上方（传送按钮在下方）
                lp.x = StartGame.width - dp50 - 25;
                lp.y = (StartGame.height / 2 - dp50 / 2) - dp50 - 25;
                lp.format = PixelFormat.TRANSPARENT;
                params = lp;

                // 防录屏
                AntiRecord.apply(lp, activity);

                StartGame.manager.addView(btn, lp);
                added = true;
                updateVisual(SuperJNI.isReloadBtnOn());
            }

            // 与 native 的开关状态同步
            boolean on = SuperJNI.isReloadBtnOn();
            if (on != lastOn) updateVisual(on);
        } catch (Throwable ignored) {
        }
    }

    /** 轮询 native 状态，变化时到 UI 线程刷新。 */
    static class Loop implements Runnable {
        @Override
        public void run() {
            SystemClock.sleep(1500); // 启动后稍等再开始轮询
            boolean seenVisible = false, seenOn = false;
            while (true) {
                try {
                    boolean visible = SuperJNI.isReloadBtnVisible();
                    boolean on = SuperJNI.isReloadBtnOn();
                    // 仅在可见性或开关状态变化时 UI 线程刷新
                    if (visible != seenVisible || on != seenOn) {
                        seenVisible = visible; seenOn = on;
                        Activity a = activity;
                        if (a != null) a.runOnUiThread(new Apply());
                    }
                } catch (Throwable ignored) {}
                SystemClock.sleep(200);
            }
        }
    }

    static class Apply implements Runnable {
        @Override
        public void run() {
            applyState();
        }
    }

    /** 拖动移动按钮（限制在屏幕内），短按切换开关。 */
    static class Touch implements View.OnTouchListener {
        private float downX, downY;
        private boolean dragging = false;
        private float grabDX, grabDY;

        @Override
        public boolean onTouch(View v, MotionEvent event) {
            int action = event.getActionMasked();
            if (action == MotionEvent.ACTION_DOWN) {
                downX = event.getRawX();
                downY = event.getRawY();
                dragging = false;
                if (params != null) {
                    grabDX = params.x - downX;
                    grabDY = params.y - downY;
                }
            } else if (action == MotionEvent.ACTION_MOVE) {
                float rawX = event.getRawX();
                float rawY = event.getRawY();
                float dx = rawX - downX;
                float dy = rawY - downY;
                if (!dragging && dx * dx + dy * dy > 24 * 24) dragging = true;
                WindowManager.LayoutParams p = params;
                if (dragging && p != null) {
                    int nx = Math.max(0, Math.min((int) (rawX + grabDX), StartGame.width - p.width));
                    int ny = Math.max(0, Math.min((int) (rawY + grabDY), StartGame.height - p.height));
                    if (nx != p.x || ny != p.y) {
                        p.x = nx;
                        p.y = ny;
                        try { StartGame.manager.updateViewLayout(btn, p); } catch (Throwable ignored) {}
                    }
                }
            } else if (action == MotionEvent.ACTION_UP) {
                // 短按：切换开关（native 返回新状态）
                if (!dragging) {
                    try { updateVisual(SuperJNI.toggleReloadBtn()); } catch (Throwable ignored) {}
                }
                dragging = false;
            } else {
                dragging = false;
            }
            return true;
        }
    }
}
