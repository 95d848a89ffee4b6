/*
 * Answers whether the device has a connected network, and whether that network is Wi-Fi, from
 * ConnectivityManager's active network info.
 */
package com.lannerel.guccimane;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Network state of the device, read through the application context.
 */
public final class NetworkUtils {
    private NetworkUtils() {
    }

    private static NetworkInfo activeNetwork() {
        Context context = AndromoApplication.getAppContext();
        // With no application context yet, both checks report no network.
        if (context == null) {
            return null;
        }
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A missing service or no active network also reads as offline.
        return (manager != null) ? manager.getActiveNetworkInfo() : null;
    }

    public static boolean isNetworkAvailable() {
        NetworkInfo info = activeNetwork();
        return info != null && info.isConnected();
    }

    public static boolean isWifi() {
        NetworkInfo info = activeNetwork();
        return info != null && info.isConnected() && info.getType() == ConnectivityManager.TYPE_WIFI;
    }
}
