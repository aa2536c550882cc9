package com.bc;

import android.app.Activity;
import android.content.Context;
import android.graphics.PixelFormat;
import android.graphics.Point;
import android.os.Build;
import android.os.RemoteException;
import android.os.SystemClock;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;

public class StartGame {
    public static WindowManager manager;
    public static int width,height;
    public static View[] layers;    // 正在显示的绘制层与触摸层

    public static void showFloatWindow(final Activity activity) {
        manager = (WindowManager) activity.getSystemService(Context.WINDOW_SERVICE);

        // 物理全屏分辨率：宽取长边，高取短边
        Point screen = new Point();
        manager.getDefaultDisplay().getRealSize(screen);
        width = Math.max(screen.x, screen.y);
        height = Math.min(screen.x, screen.y);

        WindowManager.LayoutParams drawParams = new WindowManager.LayoutParams();
        drawParams.systemUiVisibility = View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_FULLSCREEN
                | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;    // 隐藏顶部和底部状态栏
        drawParams.type = Build.VERSION.SDK_INT < Build.VERSION_CODES.O ? WindowManager.LayoutParams.TYPE_SYSTEM_ALERT : WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY;
        drawParams.gravity = Gravity.LEFT | Gravity.TOP;
        drawParams.format = PixelFormat.TRANSPARENT;
        drawParams.width = WindowManager.LayoutParams.MATCH_PARENT;
        drawParams.height = WindowManager.LayoutParams.MATCH_PARENT;
        drawParams.flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
                | WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE
                | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL
                | WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN
                | WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS
                | WindowManager.LayoutParams.FLAG_FULLSCREEN
                | WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED
                | WindowManager.LayoutParams.FLAG_LAYOUT_ATTACHED_IN_DECOR;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) drawParams.layoutInDisplayCutoutMode =  WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES;//更改可以使用挖孔屏幕 1

        View surfaceView = new View(activity);   // 菜单触摸层
        WindowManager.LayoutParams surfaceParams = new WindowManager.LayoutParams();
        surfaceParams.type = Build.VERSION.SDK_INT < Build.VERSION_CODES.O ? WindowManager.LayoutParams.TYPE_SYSTEM_ALERT : WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY;
        surfaceParams.gravity = Gravity.LEFT | Gravity.TOP;
        surfaceParams.format = PixelFormat.TRANSPARENT;
        surfaceParams.width = 770;
        surfaceParams.height = 780;
        surfaceParams.x = 60;
        surfaceParams.y = 60;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) surfaceParams.layoutInDisplayCutoutMode = WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES;//更改可以使用挖孔屏幕 1
        surfaceParams.flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
                | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL
                | WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN
                | WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS
                | WindowManager.LayoutParams.FLAG_FULLSCREEN
                | WindowManager.LayoutParams.FLAG_DITHER
                | WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED
                | WindowManager.LayoutParams.FLAG_LAYOUT_ATTACHED_IN_DECOR;
        surfaceView.setOnTouchListener(new TouchListener(surfaceParams, surfaceView, activity)); // 触摸事件

        ReloadBtn.start(activity);     // 重载按钮
        TransmitBtn.start(activity);   // 传送按钮
        AntiRecord.apply(drawParams, activity);
        AntiRecord.apply(surfaceParams, activity);    // 防录屏
        runWindow(activity, drawParams, surfaceView, surfaceParams);

    }

    public static void runWindow(final Activity activity, final WindowManager.LayoutParams drawParams, final View surfaceView, final WindowManager.LayoutParams surfaceParams) {
        activity.runOnUiThread(new AddViewsRunnable(activity, drawParams, surfaceView, surfaceParams));
    }
    
    static class AddViewsRunnable implements Runnable {
                private final Activity activity;
                private final WindowManager.LayoutParams drawParams;
                private final View surfaceView;
                private final WindowManager.LayoutParams surfaceParams;

                @Override
                public void run() {
                    DrawView drawView = new DrawView(activity);
                    manager.addView(drawView, drawParams);
                    manager.addView(surfaceView, surfaceParams);
                    layers = new View[]{drawView, surfaceView};
                }

                AddViewsRunnable(Activity activity, WindowManager.LayoutParams drawParams, View surfaceView, WindowManager.LayoutParams surfaceParams) {
                    this.activity = activity;
                    this.drawParams = drawParams;
                    this.surfaceView = surfaceView;
                    this.surfaceParams = surfaceParams;
                }
            }

    static class TouchListener implements View.OnTouchListener { // 触摸事件
        private final WindowManager.LayoutParams surfaceParams;
        private final View surfaceView;
        private final Activity activity;

        @Override
        public boolean onTouch(View view, MotionEvent event) {
            int menuX, menuY, menuW;
            if (!MainActivity.isRoot) {
                SuperJNI.navateInputEvent(event);
                menuX = (int)SuperJNI.getMenuX();
                menuY = (int)SuperJNI.getMenuY();
                menuW = (int)SuperJNI.getMenuW();
            } else {
                // 出错时保留已取到的值，其余为 0
                menuX = menuY = menuW = 0;
                try {
                    IPCService.getIPC().navateInputEvent(event);
                    menuX = (int)IPCService.getIPC().getMenuX();
                    menuY = (int)IPCService.getIPC().getMenuY();
                    menuW = (int)IPCService.getIPC().getMenuW();
                } catch (RemoteException e) {
                    e.printStackTrace();
                }
            }

            surfaceParams.x = menuX;
            surfaceParams.y = menuY;
            surfaceParams.width = menuW;
            manager.updateViewLayout(surfaceView, surfaceParams);
            new Thread(new DelayedRefresh(activity, surfaceParams, surfaceView)).start();
            return true;
        }

        TouchListener(WindowManager.LayoutParams surfaceParams, View surfaceView, Activity activity) {
            this.surfaceParams = surfaceParams;
            this.surfaceView = surfaceView;
            this.activity = activity;
        }
        
        class DelayedRefresh implements Runnable {
        private final Activity activity;
        private final WindowManager.LayoutParams surfaceParams;
        private final View surfaceView;

        @Override
        public void run() {
        	SystemClock.sleep(200);
        	
        	activity.runOnUiThread(new HeightUpdater(surfaceParams, surfaceView));
        }

        DelayedRefresh(Activity activity, WindowManager.LayoutParams surfaceParams, View surfaceView) {
            this.activity = activity;
            this.surfaceParams = surfaceParams;
            this.surfaceView = surfaceView;
        }
        
        class HeightUpdater implements Runnable {
        private final WindowManager.LayoutParams surfaceParams;
        private final View surfaceView;

        @Override
        public void run() {
        	int menuH;
        	if (!MainActivity.isRoot) {
                menuH = (int) SuperJNI.getMenuH();
            } else {
                try {
                    menuH = (int) IPCService.getIPC().getMenuH();
                } catch (RemoteException e) {
                    e.printStackTrace();
                    menuH = 0;
                }
            }
        	surfaceParams.height = menuH;
        	manager.updateViewLayout(surfaceView, surfaceParams);
        }
        HeightUpdater(WindowManager.LayoutParams surfaceParams, View surfaceView) {
        	this.surfaceParams = surfaceParams;
            this.surfaceView = surfaceView;
        	}
        }
    }
  }
}
