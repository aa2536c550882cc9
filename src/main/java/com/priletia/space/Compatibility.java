/*
 * Records compatibility failures that the space survives: each record is logged under
 * BWLCompatibility with its token and the failure's class and message, and the latest ones are kept
 * in a short bounded list for the diagnostics text.
 */
package com.priletia.space;

import android.util.Log;

import java.util.ArrayDeque;

final class Compatibility {
    private static final int LIMIT = 16;
    /**
     * Oldest first; guarded by its own monitor since any thread may record.
     */
    private static final ArrayDeque<String> records = new ArrayDeque<>();

    private Compatibility() { }

    static void record(String token, Throwable failure) {
        String line = token + " " + failure.getClass().getSimpleName() + ": " + failure.getMessage();
        Log.w("BWLCompatibility", line);
        synchronized (records) {
            if (records.size() == LIMIT) records.removeFirst();
            records.addLast(line);
        }
    }

    static String text() {
        synchronized (records) {
            return String.join("\n", records);
        }
    }
}
