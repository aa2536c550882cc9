/*
 * Collects the diagnostics that a user copies from the space screen. event logs each launch or load
 * event and keeps the latest ones in a short bounded list; collectExits notes when an exit-history
 * pass ran. text joins the platform, performance, startup and poster cache state with the latest
 * events, the compatibility records and the stored exit history.
 */
package com.priletia.space;

import android.content.Context;
import android.os.Build;
import android.util.Log;

import java.util.ArrayDeque;

final class GameDiagnostics {
    private static final int LIMIT = 32;
    /**
     * Oldest first, each line "time id token detail"; guarded by its own monitor.
     */
    private static final ArrayDeque<String> events = new ArrayDeque<>();
    private static volatile String exitPass = "未运行";

    private GameDiagnostics() { }

    static void event(Product product, String token, String detail) {
        String line = System.currentTimeMillis() + " " + product.ID + " " + token + " " + detail;
        Log.i("BWLDiagnostics", line);
        synchronized (events) {
            if (events.size() == LIMIT) events.removeFirst();
            events.addLast(line);
        }
    }

    /**
     * A null product means a pass over every game.
     */
    static void collectExits(Product product) {
        exitPass = System.currentTimeMillis() + " " + (product == null ? "all" : product.ID);
    }

    static String text(Context context) {
        String events;
        synchronized (GameDiagnostics.events) {
            events = String.join("\n", GameDiagnostics.events);
        }
        String startup = SpaceApplication.startupError();
        return "vendor=" + PlatformCompatibility.vendorLabel() + " sdk=" + Build.VERSION.SDK_INT
                + "\nperformance=" + PerformancePolicy.report(context)
                + "\nstartup=" + (startup == null ? "正常" : startup)
                + "\nposter_cache=" + GamePoster.cacheBytes() + "/" + GamePoster.cacheLimitBytes()
                + "\nexit_pass=" + exitPass
                + "\n\n[events]\n" + events
                + "\n\n[compatibility]\n" + Compatibility.text()
                + "\n\n[exits]\n" + GuestExitDiagnostics.report(context);
    }
}
