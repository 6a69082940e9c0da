package com.mu.online;

import android.app.Activity;

/**
 * Distribution hooks — VARIANTE SIDELOAD: salvo hasBackgroundService, todas
 * las costuras son no-op.
 */
final class MuDistHooks {

    private MuDistHooks() {}

    /** Sideload sí usa el servicio en segundo plano. */
    static boolean hasBackgroundService() {
        return true;
    }

    static void maybeRequestReview(Activity activity) {}

    /**
     * Always false: no request code is handled here.
     */
    static boolean onActivityResult(int requestCode, int resultCode) {
        return false;
    }

    static void onResume(Activity activity) {}
}
