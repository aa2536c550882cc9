package com.bc;

import android.content.Context;
import android.graphics.PixelFormat;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

/** 全屏透明绘制层：把 Surface 交给 native 核心绘制菜单（SuperJNI.setSurface，高在前）。 */
public class DrawView extends SurfaceView implements SurfaceHolder.Callback {

    public DrawView(Context context) {
        super(context);
        setZOrderOnTop(true);
        getHolder().setFormat(PixelFormat.TRANSPARENT);
        getHolder().addCallback(this);
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        SuperJNI.setSurface(holder.getSurface(), getHeight(), getWidth());
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        SuperJNI.setSurface(holder.getSurface(), height, width);
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        SuperJNI.setSurface(null, 0, 0);
    }
}
