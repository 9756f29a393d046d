/*
 * Reports whether the active network is connected; context must be set before the first call, and
 * having no active network counts as not connected.
 */
package com.garsario.hariharan.audiosongs;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

final class ConnectivityChecker {

    /** The application context, handed over by AudioCacheService.onCreate. */
    static Context context;

    private ConnectivityChecker() {
    }

    static boolean isConnected() {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }
}
