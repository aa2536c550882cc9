package com.priletia.space;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Application;
import android.app.DownloadManager;
import android.content.ContentValues;
import android.content.IContentProvider;
import android.net.Uri;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class DownloadsCompatTest {
    private static final String GAME = "com.xiaonengmao.chaoziran";
    private static final Uri DOWNLOADS = Uri.parse("content://downloads/my_downloads");
    private final Application app = RuntimeEnvironment.getApplication();
    private final List<Object[]> received = new ArrayList<>();
    private RuntimeException failure;
    private Object process;

    private static Field field(Class<?> type, String name) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        return field;
    }

    @Before public void guestProcess() throws Exception {
        process = field(Class.forName("mj"), "h").get(null);
        field(Class.forName("mj"), "h").set(null, GAME);
    }

    @After public void hostProcess() throws Exception {
        field(Class.forName("mj"), "h").set(null, process);
    }

    /** The guest's downloads provider wrapped as the engine does, over one that notes what it gets. */
    private IContentProvider provider() {
        return (IContentProvider) DownloadsCompat.wrap(Proxy.newProxyInstance(IContentProvider.class.getClassLoader(),
                new Class[]{IContentProvider.class}, (proxy, method, arguments) -> {
                    received.add(arguments);
                    if (failure != null) throw failure;
                    return method.getReturnType() == int.class ? 1 : method.getReturnType() == String.class ? "apk" : null;
                }));
    }

    private ContentValues sent() {
        return (ContentValues) received.get(received.size() - 1)[2];
    }

    private static ContentValues values(String... pairs) {
        ContentValues values = new ContentValues();
        for (int i = 0; i < pairs.length; i += 2) values.put(pairs[i], pairs[i + 1]);
        return values;
    }

    private static String moved(String relative) throws Exception {
        return Uri.fromFile(new File(MundoEngine.externalRoot(GAME), relative)).toString();
    }

    @Test public void prepareGuestMakesTheHostOwnTheDownloadManager() throws Exception {
        DownloadManager manager = app.getSystemService(DownloadManager.class);
        Field owner = field(DownloadManager.class, "mPackageName"), resolver = field(DownloadManager.class, "mResolver");
        owner.set(manager, GAME);
        resolver.set(manager, null);
        field(DownloadsCompat.class, "hostResolver").set(null, null);
        try {
            DownloadsCompat.prepareGuest(app);
        } finally {
            DownloadsCompat.initialize(app);
        }
        assertTrue(Compatibility.text().endsWith("DOWNLOAD_APPLICATION_OWNER IllegalStateException: 下载服务尚未初始化"));
        assertEquals(GAME, owner.get(manager));
        DownloadsCompat.prepareGuest(app);
        assertEquals("com.example.hostapp", owner.get(manager));
        assertSame(app.getContentResolver(), resolver.get(manager));
        // The activity reaches the application's manager here; its creation patches it again.
        owner.set(manager, GAME);
        resolver.set(manager, null);
        Robolectric.buildActivity(Activity.class).create();
        assertEquals("com.example.hostapp", owner.get(manager));
        assertSame(app.getContentResolver(), resolver.get(manager));
    }

    @Test public void wrapGivesNullForNullAndNeverStacks() {
        assertNull(DownloadsCompat.wrap(null));
        IContentProvider wrapped = provider();
        assertSame(wrapped, DownloadsCompat.wrap(wrapped));
    }

    @Test public void downloadsGetTheHostAndGuestHintsUnderTheExternalRoot() throws Exception {
        IContentProvider provider = provider();
        ContentValues request = values("hint", "file:///sdcard/Android/data/" + GAME + "/files/a.apk");
        provider.insert(null, DOWNLOADS, request, null);
        assertEquals(values("hint", moved("Android/data/" + GAME + "/files/a.apk"),
                "notificationpackage", "com.example.hostapp"), sent());
        assertEquals(1, request.size());
        assertEquals(1, provider.update(null, DOWNLOADS, values("notificationpackage", GAME,
                "hint", "file:///storage/emulated/0/Android/obb/" + GAME + "/main.obb"), null));
        assertEquals(values("hint", moved("Android/obb/" + GAME + "/main.obb"),
                "notificationpackage", "com.example.hostapp"), sent());
        // An update without the column, and another package's folder.
        ContentValues other = values("hint", "file:///sdcard/Android/data/com.other/a.apk");
        provider.update(null, DOWNLOADS, other, null);
        assertEquals(other, sent());
    }

    @Test public void otherCallsPassUntouched() throws Exception {
        IContentProvider provider = provider();
        ContentValues media = values("hint", "file:///sdcard/Android/data/" + GAME + "/a.png");
        provider.insert(null, Uri.parse("content://media/external/file"), media, null);
        assertSame(media, sent());
        assertEquals("apk", provider.getType(null, DOWNLOADS));
        failure = new SecurityException("denied");
        assertSame(failure, assertThrows(SecurityException.class, () -> provider.insert(null, DOWNLOADS, media, null)));
    }
}
