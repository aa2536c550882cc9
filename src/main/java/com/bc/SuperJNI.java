package com.bc;

import android.view.MotionEvent;
import android.view.Surface;

public class SuperJNI {

    public static native void navateInputEvent(MotionEvent event);

    public static native void setSurface(Surface surface,int viewHeight,int viewWidth);

    public static native void setCachePath(String path);

    public static native void setApkPath(String path);

    public static native float getMenuX();
    public static native float getMenuY();
    public static native float getMenuW();
    public static native float getMenuH();

    public static native boolean isReloadBtnOn();

    public static native boolean toggleReloadBtn();

    public static native boolean isReloadBtnVisible();

    public static native boolean isTransmitBtnOn();

    public static native boolean isTransmitBtnVisible();

    public static native boolean importConfigCode(String code);
    public static native java.lang.String exportConfigCode();
    public static native boolean toggleTransmitBtn();

}
