/*
 * Makes download requests from a guest app look as if they came from the host package. initialize
 * must run first to capture the host's ContentResolver. prepareGuest then patches the guest
 * application's DownloadManager, and each activity's as it is created, by writing into its private
 * resolver and package fields through reflection. wrap puts a dynamic proxy around an
 * IContentProvider object. The proxy rewrites insert and update calls aimed at the downloads
 * authority so they carry the host as notification package, and moves file hints inside the
 * guest's private folders under the engine's external root. All other calls pass straight through
 * to the wrapped object.
 */
package com.priletia.space;

import android.app.Activity;
import android.app.Application;
import android.app.DownloadManager;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;

/**
 * Invocation handler for the proxies built by wrap; each instance forwards to exactly one delegate
 * provider.
 */
public final class DownloadsCompat implements InvocationHandler {
    /**
     * Set once by initialize and read by every configure call, without locking.
     */
    private static ContentResolver hostResolver;
    private final Object delegate;

    private DownloadsCompat(Object delegate) {
        this.delegate = delegate;
    }

    private static void configure(Context context) throws Exception {
        // Fails before touching any field when initialize has not yet run.
        if (hostResolver == null) throw new IllegalStateException("下载服务尚未初始化");
        // Make the DownloadManager act as the host package with the host's resolver;
        // both fields are restored if the swap fails part way.
        DownloadManager manager = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);
        // A context that returns no download service is left as it is and nothing is logged.
        if (manager == null) return;
        Field resolverField = DownloadManager.class.getDeclaredField("mResolver");
        resolverField.setAccessible(true);
        Field packageField = DownloadManager.class.getDeclaredField("mPackageName");
        packageField.setAccessible(true);
        // The original values are read before any write so that the catch block can restore them.
        Object resolver = resolverField.get(manager);
        Object packageName = packageField.get(manager);
        try {
            // The package is written before the resolver; if the resolver write fails, the package
            // write is undone as well.
            packageField.set(manager, "com.example.hostapp");
            resolverField.set(manager, hostResolver);
        } catch (Exception | LinkageError e) {
            try {
                packageField.set(manager, packageName);
                resolverField.set(manager, resolver);
            } catch (Exception | LinkageError rollback) { e.addSuppressed(rollback); }
            throw e;
        }
        Log.i("BWLCompatibility", "DOWNLOAD_OWNER_READY sdk=" + Build.VERSION.SDK_INT);
    }

    /**
     * Must run before prepareGuest or any activity creation, because configure reads the resolver
     * stored here.
     */
    static void initialize(Context host) {
        hostResolver = host.getContentResolver();
    }

    /**
     * An activity context can hold its own DownloadManager instance, so that instance is patched
     * as well.
     */
    private static void prepareActivity(Activity activity) {
        RuntimeSetup.optional("DOWNLOAD_ACTIVITY_OWNER", () -> configure(activity));
    }

    static void prepareGuest(Application application) throws Exception {
        RuntimeSetup.optional("DOWNLOAD_APPLICATION_OWNER", () -> configure(application));
        application.registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {
            // The pre-created and created hooks both patch the manager. onActivityPreCreated is
            // only delivered on API 29 and later. Patching the same manager twice just writes the
            // same values again.
            @Override public void onActivityPreCreated(Activity activity, Bundle state) {
                prepareActivity(activity);
            }
            @Override public void onActivityCreated(Activity activity, Bundle state) {
                prepareActivity(activity);
            }
            @Override public void onActivityStarted(Activity activity) {}
            @Override public void onActivityResumed(Activity activity) {}
            @Override public void onActivityPaused(Activity activity) {}
            @Override public void onActivityStopped(Activity activity) {}
            @Override public void onActivitySaveInstanceState(Activity activity, Bundle outState) {}
            @Override public void onActivityDestroyed(Activity activity) {}
        });
    }

    /**
     * Returns null for null. An existing DownloadsCompat proxy is returned unchanged, so handlers
     * never stack. If the interface cannot be loaded or the proxy cannot be built, the raw
     * delegate is returned.
     */
    public static Object wrap(Object delegate) {
        if (delegate == null) return null;
        if (Proxy.isProxyClass(delegate.getClass()) && Proxy.getInvocationHandler(delegate) instanceof DownloadsCompat) return delegate;
        try {
            // The proxy uses the delegate's class loader and exposes only IContentProvider.
            return Proxy.newProxyInstance(delegate.getClass().getClassLoader(),
                    new Class[]{Class.forName("android.content.IContentProvider")},
                    new DownloadsCompat(delegate));
        } catch (Exception | LinkageError e) {
            Compatibility.record("DOWNLOAD_BRIDGE", e);
            return delegate;
        }
    }

    @Override public Object invoke(Object proxy, Method method, Object[] arguments) throws Throwable {
        if (arguments != null && ("insert".equals(method.getName()) || "update".equals(method.getName()))) {
            boolean downloadUri = false;
            for (Object argument : arguments) {
                if (argument instanceof Uri && "downloads".equals(((Uri) argument).getAuthority())) {
                    downloadUri = true;
                    break;
                }
            }
            if (downloadUri) {
                // The argument array and each ContentValues are copied, so the caller's objects
                // keep their original contents.
                arguments = arguments.clone();
                for (int i = 0; i < arguments.length; i++) {
                    if (!(arguments[i] instanceof ContentValues)) continue;
                    ContentValues values = new ContentValues((ContentValues) arguments[i]);
                    // An insert always gets the host as notification package; an update only has
                    // it overridden when the caller already set that column.
                    if ("insert".equals(method.getName()) || values.containsKey("notificationpackage")) {
                        values.put("notificationpackage", "com.example.hostapp");
                    }
                    String hintValue = values.getAsString("hint");
                    if (hintValue != null) {
                        Uri hint = Uri.parse(hintValue);
                        String path = hint.getPath();
                        // Only file-scheme hints that have a path are remapped.
                        if ("file".equals(hint.getScheme()) && path != null) {
                            String guestPackage = MundoEngine.guestPackage();
                            String[] roots = {"/sdcard/", "/storage/emulated/0/", "/storage/self/primary/"};
                            for (String root : roots) {
                                // Example: with guest package p, /sdcard/Android/data/p/a.apk
                                // becomes the relative path Android/data/p/a.apk and is resolved
                                // under MundoEngine.externalRoot(p). The first matching root wins.
                                // Paths outside the guest's data or obb folders are kept.
                                if (path.startsWith(root + "Android/data/" + guestPackage + "/")
                                        || path.startsWith(root + "Android/obb/" + guestPackage + "/")) {
                                    File relative = new File(path.substring(root.length()));
                                    values.put("hint", Uri.fromFile(new File(MundoEngine.externalRoot(guestPackage), relative.getPath())).toString());
                                    break;
                                }
                            }
                        }
                    }
                    arguments[i] = values;
                }
            }
        }
        // Unwrapping InvocationTargetException lets callers see the provider's own exception
        // rather than the reflection wrapper.
        try { return method.invoke(delegate, arguments); }
        catch (InvocationTargetException e) { throw e.getCause(); }
    }
}
