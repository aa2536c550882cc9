package com.bc;

import android.os.IInterface;
import android.os.RemoteException;
import android.view.MotionEvent;

/** IPCService 提供的接口（AIDL 式）：菜单触摸与菜单位置大小，由 native 核心所在的服务应答。 */
public interface IIPC extends IInterface {

    void navateInputEvent(MotionEvent event) throws RemoteException;

    float getMenuX() throws RemoteException;
    float getMenuY() throws RemoteException;
    float getMenuW() throws RemoteException;
    float getMenuH() throws RemoteException;
}
