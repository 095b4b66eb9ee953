package com.dalrolor.common.tools;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Connectivity checks on the active network.
 */
public class NetworkUtils {

    private static NetworkInfo activeNetwork(Context context) {
        ConnectivityManager manager = (ConnectivityManager) context
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        return manager == null ? null : manager.getActiveNetworkInfo();
    }

    /**
     * True when there is an active network and it is connected.
     */
    public static boolean isConnected(Context context) {
        NetworkInfo info = activeNetwork(context);
        return info != null && info.isConnected();
    }

    /**
     * True when there is an active network that is available (connected or about to be).
     */
    public static boolean isNetworkAvailable(Context context) {
        NetworkInfo info = activeNetwork(context);
        return info != null && info.isAvailable();
    }

    /**
     * True when the active network is a connected Wi-Fi network.
     */
    public static boolean isWifiConnected(Context context) {
        NetworkInfo info = activeNetwork(context);
        return info != null && info.isConnected() && info.getType() == ConnectivityManager.TYPE_WIFI;
    }
}
