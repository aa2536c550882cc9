/*
 * Keeps the state of a game's component load, written from the guest's load report: started, done
 * or failed, stored in SharedPreferences under the game's data key. recoverFailedStartup clears a
 * load that failed or never ended, so the next launch loads the component afresh.
 */
package com.priletia.space;

import android.content.Context;
import android.content.SharedPreferences;

final class ComponentUpdates {
    /**
     * Shown to the user as it is; OperationErrors returns its message unchanged.
     */
    static final class NotReadyException extends Exception {
        NotReadyException(String message) {
            super(message);
        }
    }

    private final Product product;

    private ComponentUpdates(Product product) {
        this.product = product;
    }

    static ComponentUpdates forGame(Product product) {
        return new ComponentUpdates(product);
    }

    private static SharedPreferences store() {
        return SpaceApplication.host.getSharedPreferences("component_updates", Context.MODE_PRIVATE);
    }

    void started() { store().edit().putString(product.dataKey(), "started").apply(); }

    void finished() { store().edit().putString(product.dataKey(), "done").apply(); }

    void failed() { store().edit().putString(product.dataKey(), "failed").apply(); }

    /**
     * A record of "started" means the last load never reported its end, for example because the
     * guest process died during it.
     */
    void recoverFailedStartup() {
        String state = store().getString(product.dataKey(), "done");
        if ("done".equals(state)) return;
        store().edit().remove(product.dataKey()).apply();
        GameDiagnostics.event(product, "COMPONENT_RECOVERED", "state=" + state);
    }
}
