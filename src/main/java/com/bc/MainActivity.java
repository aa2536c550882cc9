package com.bc;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import java.io.File;

/** 主界面：设置交给 Ui，登录后开启悬浮窗；有 su 时以 root 模式运行，绑定 IPCService。 */
public class MainActivity extends Activity {

    public static boolean isRoot = false;

    static {
        System.loadLibrary("bc");
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        isRoot = new File("/system/bin/su").exists() || new File("/system/xbin/su").exists() || new File("/sbin/su").exists();
        if (isRoot) {
            bindService(new Intent(this, IPCService.class), IPCService.CONNECTION, BIND_AUTO_CREATE);
        }
        setContentView(R.layout.activity_main);
        Ui.init(this);
    }

    public void onClick(View view) {
        Ui.onClick(this, view);
        if (view.getId() == R.id.login) {
            StartGame.showFloatWindow(this);
        }
    }
}
