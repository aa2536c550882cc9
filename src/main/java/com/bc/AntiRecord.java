package com.bc;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.view.WindowManager;

/** 防录屏设置：开关存于 Ui 的 bc_ui；开启时给悬浮窗口加 FLAG_SECURE，关闭时清除。 */
public final class AntiRecord {

    public static boolean isOn(Context context) {
        return context.getSharedPreferences("bc_ui", Context.MODE_PRIVATE).getBoolean("secure", false);
    }

    public static void setOn(Context context, boolean on) {
        context.getSharedPreferences("bc_ui", Context.MODE_PRIVATE).edit().putBoolean("secure", on).apply();
    }

    public static void apply(WindowManager.LayoutParams params, Activity activity) {
        if (isOn(activity)) {
            params.flags |= WindowManager.LayoutParams.FLAG_SECURE;
        } else {
            params.flags &= ~WindowManager.LayoutParams.FLAG_SECURE;
        }
    }

    /** 把正在显示的悬浮窗口（绘制层、触摸层、传送与重载按钮）改为当前设置。 */
    public static void refresh(Activity activity) {
        if (StartGame.layers != null) {
            for (View view : StartGame.layers) update(view, activity);
        }
        if (TransmitBtn.added) update(TransmitBtn.btn, activity);
        if (ReloadBtn.added) update(ReloadBtn.btn, activity);
    }

    private static void update(View view, Activity activity) {
        try {
            WindowManager.LayoutParams params = (WindowManager.LayoutParams) view.getLayoutParams();
            apply(params, activity);
            StartGame.manager.updateViewLayout(view, params);
        } catch (Throwable ignored) {
        }
    }
}
