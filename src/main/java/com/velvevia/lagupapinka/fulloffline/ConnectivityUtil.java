/*
 * Asks the system ConnectivityManager, through the application context, whether a network is
 * usable, so callers need no Context of their own.
 */
package com.velvevia.lagupapinka.fulloffline;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

final class ConnectivityUtil {

    private ConnectivityUtil() {
    }

    /**
     * Whether the app has a connected active network.
     */
    static boolean isConnected() {
        ConnectivityManager manager = (ConnectivityManager) AudioPlayerApplication.getContext()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = manager.getActiveNetworkInfo();
        // No active network gives null, which counts as offline.
        return info != null && info.isConnected();
    }
}
