/*
 * Keeps a cached per-package snapshot of whether each target game is installed on the phone and
 * registered with MundoEngine, and pushes changes to listeners on the main thread. A single
 * background scan fills the cache. inspect reads the cache and asks for a throttled scan.
 * prepareGame and repairGame run ordered setup stages and then bump a generation counter, so any
 * scan already running drops its results and a new one runs. Each scan publishes twice: first the
 * phone package data, then the runtime's registered list. Scan state is guarded by scanLock, and
 * failed scans schedule a delayed retry only while listeners exist.
 */
package com.priletia.space;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Log;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArraySet;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;

/** Central detection thread and change notifications for Space's game lists. */
final class GameRegistry {
    /**
     * Keyed by product.TARGET. Entries are replaced by publish and never removed, so a package
     * keeps its last state between scans.
     */
    private static final Map<String, State> snapshots = new ConcurrentHashMap<>();
    private static final Set<Listener> listeners = new CopyOnWriteArraySet<>();
    private static final long RETRY_DELAY_MILLIS = 5000;
    private static final Handler main = new Handler(Looper.getMainLooper());
    /**
     * A single daemon thread means scan tasks run one after another and never keep the process
     * alive.
     */
    private static final ExecutorService scanner = Executors.newSingleThreadExecutor(task -> {
        Thread thread = new Thread(task, "bwl-package-scan");
        thread.setDaemon(true);
        return thread;
    });
    private static final Object scanLock = new Object();
    /**
     * scanning, nextScan and generation are read and written only under scanLock. nextScan is an
     * elapsedRealtime deadline; requestScan does nothing before it passes.
     */
    private static boolean scanning;
    private static long nextScan;
    /**
     * Incremented by invalidate. A scan remembers the value it started with, and publish drops its
     * results if the value has changed since.
     */
    private static int generation;
    /**
     * Posted on the main handler after a failed scan. It scans again only if the application host
     * context is set and someone is still listening.
     */
    private static final Runnable retryScan = () -> {
        Context host = SpaceApplication.host;
        if (host != null && !listeners.isEmpty()) requestScan(host);
    };

    /**
     * Immutable result for one package. known is false while detection is unfinished or after the
     * last attempt threw; in that case problem holds the exception's simple class name.
     */
    static final class State {
        final boolean installed;
        final boolean imported;
        final boolean known;
        final Drawable icon;
        final long phoneVersion;
        final long spaceVersion;
        final String problem;

        State(boolean installed, boolean imported, Drawable icon, long phoneVersion) {
            this(installed, imported, icon, phoneVersion, true, null);
        }

        State(boolean installed, boolean imported, Drawable icon, long phoneVersion,
              boolean known, String problem) {
            this.installed = installed;
            this.imported = imported;
            this.icon = icon;
            this.phoneVersion = phoneVersion;
            this.spaceVersion = phoneVersion;
            this.known = known;
            this.problem = problem;
        }

        String label() {
            if (!known) {
                // An unknown state shows the still-detecting text when no problem was recorded,
                // and the not-finished text when a failure was recorded.
                return problem == null ? "正在识别游戏…" : "游戏识别暂未完成";
            }
            return ready() ? "空间已就绪" : installed ? "已自动识别 · 独立运行" : "未安装游戏";
        }

        /**
         * A failed scan (known false) is never ready, even when the old installed and imported
         * flags were kept.
         */
        boolean ready() {
            return known && installed && imported;
        }
    }

    /** Callbacks are always posted to the main thread. */
    interface Listener {
        void changed();
    }

    static boolean accepts(String target) {
        return Product.findTarget(target) != null || CompanionApps.accepts(target);
    }

    /**
     * Returns at once from the cache. The requested scan finishes later and reaches the caller
     * only through listeners. Until the first publish for that package, it returns an unknown
     * placeholder with version -1 and no problem, which labels as still detecting.
     */
    static State inspect(Context context, Product current) {
        requestScan(context.getApplicationContext());
        Product product = current.preferred(context.getSharedPreferences("space", Context.MODE_PRIVATE)
                .getString("channel", "official"));
        State snapshot = snapshots.get(product.TARGET);
        if (snapshot == null) return new State(false, false, null, -1, false, null);
        return snapshot;
    }

    /**
     * Setting nextScan to 0 lets the next requestScan skip the throttle. A scan already running
     * sees the changed generation in its finally block and starts a fresh one.
     */
    static void invalidate() {
        synchronized (scanLock) {
            generation++;
            nextScan = 0;
        }
    }

    /**
     * Synchronized on the class, so prepare and repair calls never overlap. Each stage relies on
     * the ones before it, and cancellation is checked before each. Any failure stops the chain. On
     * success, invalidate forces a rescan.
     */
    static synchronized void prepareGame(Context context, Product product) throws Exception {
        RuntimeCalls.checkCancelled();
        String initialization = SpaceApplication.startupError();
        if (initialization != null) throw new IllegalStateException(initialization);
        stage(product, "phone_package", "手机游戏检查", () -> {
            PackageManager packageManager = context.getPackageManager();
            // getApplicationInfo throws NameNotFoundException when the game is absent, and stage
            // wraps it as a failure of the phone check.
            ApplicationInfo app = packageManager.getApplicationInfo(product.TARGET, 0);
            if (!app.enabled) {
                throw new GameUnavailableException("请先在手机系统设置中启用" + product.NAME
                        + "，然后返回重新检测。");
            }
            // During a game update the base APK or a split may not be a readable file yet. Each
            // case throws GameUnavailableException with its own message.
            if (app.sourceDir == null || !new File(app.sourceDir).isFile()) {
                throw new GameUnavailableException("手机上的游戏安装文件暂不可读，"
                        + "请等游戏更新完成后重新检测；游戏数据保持。");
            }
            if (app.splitSourceDirs != null) {
                for (String split : app.splitSourceDirs) {
                    if (split == null || !new File(split).isFile()) {
                        throw new GameUnavailableException("手机上的游戏分包尚未安装完成，"
                                + "请完成游戏更新后重新检测。");
                    }
                }
            }
        });
        stage(product, "component_recovery", "模块状态恢复",
                () -> ComponentUpdates.forGame(product).recoverFailedStartup());
        stage(product, "runtime_ready", "运行服务准备", MundoEngine::ready);
        stage(product, "data_migration", "游戏数据准备", () -> LegacySpaceData.prepare(context, product));
        stage(product, "registration", "游戏空间登记", () -> {
            // Registers only when the package is not already installed in the runtime, so calling
            // prepare again does not register it twice.
            if (!MundoEngine.installed(product.TARGET)) MundoEngine.register(product.TARGET);
        });
        stage(product, "companion_import", "登录模块准备",
                () -> CompanionApps.ensureImported(context, product));
        invalidate();
    }

    /**
     * Stops the game before preparing it again. The class monitor is reentrant, so the nested
     * synchronized prepareGame call goes ahead on the same thread.
     */
    static synchronized void repairGame(Context context, Product product) throws Exception {
        MundoEngine.stop(product.TARGET);
        prepareGame(context, product);
    }

    /**
     * Not synchronized, so a launch can run while another thread is inside prepareGame.
     */
    static void launch(Product product) throws Exception {
        stage(product, "launch", "游戏启动",
                () -> MundoEngine.launch(SpaceApplication.host, product.TARGET));
    }

    /**
     * Logs and records the token before running, so diagnostics show the last phase entered even
     * when it fails. LinkageError is caught with exceptions, so a missing class also surfaces as
     * OperationErrors.Failure naming the feature.
     */
    private static void stage(Product product, String token, String feature, Step step)
            throws Exception {
        Log.i("BWLCompatibility",
                "LAUNCH_STAGE game=" + product.ID + " phase=" + token);
        GameDiagnostics.event(product, "LAUNCH_STAGE", token);
        try {
            RuntimeCalls.checkCancelled();
            step.run();
        } catch (Exception | LinkageError failure) {
            throw new OperationErrors.Failure(feature, failure);
        }
    }

    private interface Step {
        void run() throws Exception;
    }

    /**
     * Carries a message the user can act on, by enabling the game or finishing its update.
     */
    static final class GameUnavailableException extends IOException {
        GameUnavailableException(String message) {
            super(message);
        }
    }

    static void listen(Listener listener) {
        listeners.add(listener);
    }

    static void unlisten(Listener listener) {
        listeners.remove(listener);
        // Once no listener remains, a pending retry is removed because retryScan would skip
        // anyway.
        if (listeners.isEmpty()) main.removeCallbacks(retryScan);
    }

    private static void requestScan(Context context) {
        int requestGeneration;
        synchronized (scanLock) {
            // The check and the set happen under one lock, so two callers can never both start a
            // scan.
            if (scanning || SystemClock.elapsedRealtime() < nextScan) return;
            scanning = true;
            requestGeneration = generation;
        }
        try {
            scanner.execute(() -> {
                boolean rescan = false;
                boolean retry = false;
                try {
                    // Fast pass that queries only the phone's package manager, so installed state
                    // appears before the slower runtime query.
                    Map<String, State> next = new HashMap<>();
                    for (Product product : Product.PACKAGES) {
                        State old = snapshots.get(product.TARGET);
                        boolean installed = false;
                        long phoneVersion = -1;
                        try {
                            PackageInfo info = context.getPackageManager()
                                    .getPackageInfo(product.TARGET, 0);
                            installed = true;
                            // From API 28 the long version code is used. Before that the int
                            // versionCode is widened as unsigned, so a negative int becomes a
                            // large positive long.
                            phoneVersion = Build.VERSION.SDK_INT >= Build.VERSION_CODES.P
                                    ? info.getLongVersionCode() : Integer.toUnsignedLong(info.versionCode);
                        } catch (PackageManager.NameNotFoundException ignored) {
                            // Uninstallation is ordinary absence, not a startup fault.
                        } catch (RuntimeException | LinkageError failure) {
                            // Keeps the previous installed, imported and version values so the UI
                            // does not flip to uninstalled, but marks the state unknown. Example:
                            // old state (true, true, 42) plus a SecurityException gives
                            // State(true, true, null, 42, false, "SecurityException"), which
                            // labels as not finished.
                            retry = true;
                            Compatibility.record("PACKAGE_SCAN_" + product.ID, failure);
                            next.put(product.TARGET, new State(old != null && old.installed,
                                    old != null && old.imported, null,
                                    old != null ? old.phoneVersion : phoneVersion,
                                    false, failure.getClass().getSimpleName()));
                            continue;
                        }
                        // imported is carried over from the previous snapshot until the runtime
                        // pass replaces it.
                        next.put(product.TARGET, new State(installed,
                                old != null && old.imported,
                                null,
                                phoneVersion));
                    }
                    publish(next, requestGeneration);
                    // If this throws, the fast pass is already published and the outer catch
                    // schedules a retry. Otherwise imported is rebuilt from this list.
                    List<?> installed = MundoEngine.installedPackages();
                    Map<String, State> withRuntime = new HashMap<>();
                    for (Product product : Product.PACKAGES) {
                        State fast = next.get(product.TARGET);
                        withRuntime.put(product.TARGET, new State(fast.installed,
                                installed.contains(product.TARGET),
                                null,
                                fast.phoneVersion,
                                fast.known,
                                fast.problem));
                    }
                    publish(withRuntime, requestGeneration);
                } catch (Exception | LinkageError failure) {
                    retry = true;
                    Compatibility.record("SPACE_INSPECT_FAILED", failure);
                } finally {
                    synchronized (scanLock) {
                        scanning = false;
                        // Always clears scanning. If invalidate ran during the scan, the results
                        // were dropped and another scan starts at once. Otherwise the next scan
                        // waits 5 seconds.
                        rescan = generation != requestGeneration;
                        nextScan = rescan ? 0 : SystemClock.elapsedRealtime() + 5000;
                    }
                    // The recursive call only submits a new task to the single-thread executor,
                    // which runs it after this task returns.
                    if (rescan) requestScan(context);
                    else if (retry && !listeners.isEmpty()) {
                        main.removeCallbacks(retryScan);
                        main.postDelayed(retryScan, RETRY_DELAY_MILLIS);
                    }
                }
            });
        } catch (RejectedExecutionException failure) {
            // If the executor refuses the task, the scanning flag is undone and a retry is
            // throttled as if the scan had failed.
            synchronized (scanLock) {
                scanning = false;
                nextScan = SystemClock.elapsedRealtime() + 5000;
            }
            Compatibility.record("PACKAGE_SCAN_SUBMIT_FAILED", failure);
            if (!listeners.isEmpty()) {
                main.removeCallbacks(retryScan);
                main.postDelayed(retryScan, RETRY_DELAY_MILLIS);
            }
        }
    }

    private static void publish(Map<String, State> next, int expectedGeneration) {
        boolean changed = false;
        synchronized (scanLock) {
            // Drops the whole batch if invalidate ran since the scan started, so stale results
            // never overwrite newer ones.
            if (expectedGeneration != generation) return;
            for (Map.Entry<String, State> entry : next.entrySet()) {
                State old = snapshots.put(entry.getKey(), entry.getValue());
                State fresh = entry.getValue();
                // The icon and spaceVersion are not compared, so changes to them alone do not
                // notify listeners.
                if (old == null || old.installed != fresh.installed
                        || old.imported != fresh.imported
                        || old.phoneVersion != fresh.phoneVersion
                        || old.known != fresh.known
                        || !Objects.equals(old.problem, fresh.problem)) changed = true;
            }
        }
        if (!changed) return;
        // Listeners are notified at most once per batch, on the main thread, and only when some
        // compared field changed.
        main.post(() -> {
            for (Listener listener : listeners) listener.changed();
        });
    }
}
