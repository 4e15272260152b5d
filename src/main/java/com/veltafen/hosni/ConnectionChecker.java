/*
 * Static helper over ConnectivityManager that answers network questions. init must run first with
 * any context; its application context is kept, so no screen is held.
 */
package com.veltafen.hosni;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/** Tells whether the active network is up. Without init it answers false. */
public final class ConnectionChecker {

    private static Context context;

    private ConnectionChecker() {
    }

    /** Keeps the application context; called where the app starts. */
    public static void init(Context context) {
        ConnectionChecker.context = context.getApplicationContext();
    }

    public static boolean isConnected() {
        NetworkInfo info = getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    public static boolean isAvailable() {
        // isAvailable only says a connection is possible, while isConnected also requires it to be
        // established.
        NetworkInfo info = getActiveNetworkInfo();
        return info != null && info.isAvailable();
    }

    private static NetworkInfo getActiveNetworkInfo() {
        // Before init, both queries see no network.
        if (context == null)
            return null;
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        return manager == null ? null : manager.getActiveNetworkInfo();
    }
}
