package com.bc;

import android.app.Activity;
import android.graphics.PixelFormat;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.view.Gravity;
import android.view.WindowManager;
import android.widget.Button;

/** 游戏内悬浮「传送」按钮：显示状态与开关由 native 持有（SuperJNI.isTransmitBtnOn/toggleTransmitBtn）。
 *  可拖拽，短按切换开关。全程 catch(Throwable)。 */
public class TransmitBtn {

    public static Activity activity = null;
    public static boolean started = false;

    public static Button btn = null;
    public static WindowManager.LayoutParams params = null;
    public static boolean added = false;
    public static boolean lastOn = false;

    public static void start(final Activity a) {
        if (started || a == null) return;
        started = true;
        activity = a;
        new Thread(new TransmitBtnLoop()).start();
    }

    public static void updateVisual(boolean on) {
        lastOn = on;
        if (btn == null) return;
        if (on) {
            btn.setText("传送\n开");
            btn.setTextColor(0xFFFFFFFF);
        } else {
            btn.setText("传送\n关");
            btn.setTextColor(0xFFCFCFCF);
        }
        int[] g = on ? new int[]{0xFF333333, 0xFF555555} : new int[]{0xF0333333, 0xF0222222};
        GradientDrawable gd = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, g);
        gd.setCornerRadius(200f);
        btn.setBackground(gd);
    }

    public static void applyState() {
        try {
            boolean visible = SuperJNI.isTransmitBtnVisible();
            if (!visible) {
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
                btn.setOnTouchListener(new TransmitBtnTouch());

                WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
                lp.type = Build.VERSION.SDK_INT < Build.VERSION_CODES.O ? WindowManager.LayoutParams.TYPE_SYSTEM_ALERT : WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY;
                lp.flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE;
                lp.gravity = Gravity.LEFT | Gravity.TOP;
                int dp50 = (int) (activity.getResources().getDisplayMetrics().density * 50);
                lp.width = dp50;
                lp.height = dp50;
                // 默认靠右，垂直方向位于中线下方
                lp.x = StartGame.width - dp50 - 25;
                lp.y = (StartGame.height / 2 - dp50 / 2) + dp50 + 25;
                lp.format = PixelFormat.TRANSPARENT;
                params = lp;

                // 防录屏
                AntiRecord.apply(lp, activity);

                StartGame.manager.addView(btn, lp);
                added = true;
                updateVisual(SuperJNI.isTransmitBtnOn());
            }

            // 与 native 的开关状态同步
            boolean on = SuperJNI.isTransmitBtnOn();
            if (on != lastOn) updateVisual(on);
        } catch (Throwable ignored) {
        }
    }
}
