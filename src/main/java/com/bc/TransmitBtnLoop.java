package com.bc;

import android.app.Activity;
import android.os.SystemClock;

public class TransmitBtnLoop implements Runnable {
    @Override
    public void run() {
        SystemClock.sleep(1500); // 启动后稍等再开始轮询
        boolean lastVisible = false, lastOn = false;
        while (true) {
            try {
                boolean visible = SuperJNI.isTransmitBtnVisible();
                boolean on = SuperJNI.isTransmitBtnOn();
                // 仅在可见性或开关状态变化时 UI 线程刷新
                boolean changed = (visible != lastVisible) || (on != lastOn);
                if (changed) {
                    lastVisible = visible; lastOn = on;
                    Activity activity = TransmitBtn.activity;
                    if (activity != null) {
                        activity.runOnUiThread(new TransmitBtnUi());
                    }
                }
            } catch (Throwable ignored) {}
            SystemClock.sleep(200);
        }
    }
}
