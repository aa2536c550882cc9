package com.bc;

import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;

public class TransmitBtnTouch implements View.OnTouchListener {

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
            WindowManager.LayoutParams params = TransmitBtn.params;
            if (params != null) {
                grabDX = params.x - downX;
                grabDY = params.y - downY;
            }
            return true;
        }
        if (action == MotionEvent.ACTION_MOVE) {
            float rawX = event.getRawX();
            float rawY = event.getRawY();
            float dx = rawX - downX;
            float dy = rawY - downY;
            if (!dragging && dx * dx + dy * dy > 24 * 24) {
                dragging = true;
            }
            WindowManager.LayoutParams params = TransmitBtn.params;
            if (dragging && params != null) {
                int nx = (int) (rawX + grabDX);
                int ny = (int) (rawY + grabDY);
                if (nx < 0) nx = 0;
                if (ny < 0) ny = 0;
                int maxX = StartGame.width - params.width;
                if (nx > maxX) nx = maxX;
                int maxY = StartGame.height - params.height;
                if (ny > maxY) ny = maxY;
                if (nx != params.x || ny != params.y) {
                    params.x = nx;
                    params.y = ny;
                    try { StartGame.manager.updateViewLayout(TransmitBtn.btn, params); } catch (Throwable ignored) {}
                }
            }
            return true;
        }
        if (action == MotionEvent.ACTION_UP) {
            if (!dragging) {
                // 短按：切换开关（native 返回新状态）
                try { TransmitBtn.updateVisual(SuperJNI.toggleTransmitBtn()); } catch (Throwable ignored) {}
            } else {
                dragging = false;
            }
            return true;
        }
        dragging = false;
        return true;
    }
}
