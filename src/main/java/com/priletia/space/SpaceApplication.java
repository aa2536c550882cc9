/*
 * The application of both the host and every guest process, since the engine runs each guest game
 * in one of this app's processes. onCreate sets host, then runs the shared startup under a
 * cross-process file lock; a failed startup is recorded and its message kept for startupError,
 * which makes preparing a game refuse with it. In a guest process it also marks the guest's start,
 * patches the downloads and schedules the load of the game's component, whose report reaches the
 * diagnostics and the game's ComponentUpdates.
 */
package com.priletia.space;

import android.app.Application;
import android.content.Context;

import java.io.File;

public class SpaceApplication extends Application {
    static Context host;
    private static volatile String startupError;

    static String startupError() {
        return startupError;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        host = this;
        try {
            ProcessFileLock.with(new File(getNoBackupFilesDir(), "space-startup.lock"),
                    PlatformCompatibility.initializationLockTimeoutMillis(), () -> {
                        PlatformCompatibility.initialize(this);
                        DownloadsCompat.initialize(this);
                        OverlayCompat.install(this);
                        GuestExitDiagnostics.initialize(this);
                        PerformancePolicy.refresh(this);
                        return null;
                    });
            startupError = null;
        } catch (Exception | LinkageError failure) {
            Compatibility.record("SPACE_STARTUP_FAILED", failure);
            startupError = failure.getMessage() != null ? failure.getMessage()
                    : failure.getClass().getSimpleName();
        }
        Product product;
        try {
            product = Product.findTarget(MundoEngine.guestPackage());
        } catch (Exception | LinkageError hostProcess) {
            // Without the engine's model class this is the host process.
            product = null;
        }
        if (product != null) startGuest(product);
    }

    private void startGuest(Product product) {
        GuestExitDiagnostics.guestStarted(product);
        RuntimeSetup.optional("DOWNLOAD_GUEST_UNAVAILABLE", () -> DownloadsCompat.prepareGuest(this));
        ComponentUpdates updates = ComponentUpdates.forGame(product);
        GuestComponentLoader loader = new GuestComponentLoader();
        loader.schedule(() -> {
            loader.stage("LOAD_LIBRARY");
            System.loadLibrary("bc");
        }, (token, detail, failure) -> {
            GameDiagnostics.event(product, token, detail);
            if (failure != null) Compatibility.record(token, failure);
            if ("COMPONENT_LOAD_DELAY_DONE".equals(token)) updates.started();
            else if ("COMPONENT_LOAD_FAILED".equals(token)) updates.failed();
            else if ("COMPONENT_LOAD_TIMING".equals(token) && detail.startsWith("stage=DONE")) updates.finished();
        });
    }

    @Override
    public void onTrimMemory(int level) {
        super.onTrimMemory(level);
        GamePoster.trimMemory(level);
        PerformancePolicy.trim(level);
    }
}
