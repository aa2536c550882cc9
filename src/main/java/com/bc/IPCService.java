package com.bc;

import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Binder;
import android.os.IBinder;
import android.view.MotionEvent;

/** root 模式下 native 核心所在的服务：把菜单触摸与菜单位置大小的调用转给 SuperJNI。
 *  MainActivity 用 CONNECTION 绑定，getIPC() 返回绑定得到的接口。 */
public class IPCService extends Service {

    private static IIPC ipc = null;

    static final ServiceConnection CONNECTION = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            ipc = (IIPC) service;
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            ipc = null;
        }
    };

    public static IIPC getIPC() {
        return ipc;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new Stub();
    }

    static class Stub extends Binder implements IIPC {
        @Override
        public IBinder asBinder() {
            return this;
        }

        @Override
        public void navateInputEvent(MotionEvent event) {
            SuperJNI.navateInputEvent(event);
        }

        @Override
        public float getMenuX() {
            return SuperJNI.getMenuX();
        }

        @Override
        public float getMenuY() {
            return SuperJNI.getMenuY();
        }

        @Override
        public float getMenuW() {
            return SuperJNI.getMenuW();
        }

        @Override
        public float getMenuH() {
            return SuperJNI.getMenuH();
        }
    }
}
