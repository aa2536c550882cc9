package com.priletia.space;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import android.app.IActivityTaskManager;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Method;

@RunWith(RobolectricTestRunner.class)
public class ExternalLoginCompatTest {
    private static final int DETACHING = Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK;

    /** A guest's IActivityTaskManager.startActivity call as the engine hands it over. */
    private static Intent start(Intent intent, IBinder token, int requestCode) throws Exception {
        Method start = null;
        for (Method m : IActivityTaskManager.class.getMethods()) if (m.getName().equals("startActivity")) start = m;
        return ExternalLoginCompat.prepare(intent, start, new Object[]{null, "com.example.hostapp", null, intent,
                null, token, null, requestCode, 0, null, null});
    }

    @Test public void flagsAreClearedOnACopyOnlyForResultStartsToCompanions() throws Exception {
        Intent login = new Intent().setClassName("com.tencent.mm", "com.tencent.mm.plugin.base.stub.WXEntryActivity")
                .addFlags(DETACHING | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        Intent sent = start(login, new Binder(), 1);
        assertEquals(Intent.FLAG_ACTIVITY_SINGLE_TOP, sent.getFlags());
        assertEquals(login.getComponent(), sent.getComponent());
        assertEquals(DETACHING | Intent.FLAG_ACTIVITY_SINGLE_TOP, login.getFlags());
        // Without a component the intent's package names the target.
        assertEquals(0, start(new Intent().setPackage("com.tencent.mobileqq").addFlags(DETACHING), new Binder(), 0).getFlags());
        assertSame(login, start(login, null, 1));
        assertSame(login, start(login, new Binder(), -1));
        Intent browser = new Intent().setPackage("com.android.browser").addFlags(DETACHING);
        assertSame(browser, start(browser, new Binder(), 1));
    }
}
