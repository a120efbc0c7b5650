/*
 * Maps the device's active network to a reachability status for a given server address. A null or
 * empty address, no active network, or a network that is not connected gives NotReachable.
 * Otherwise the network's type picks Wi-Fi, cellular or other.
 */
package com.jalvibex.library.network;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.jalvibex.library.serverapi.data.network.NetworkStatus;

/**
 * Tells whether the SDK's server can be reached now: there must be an address for it and a
 * connected network.
 */
public class NetworkMonitor {
    private final Context context;

    public NetworkMonitor(Context context) {
        this.context = context;
    }

    public NetworkStatus getStatus(String serverUrl) {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A missing connectivity service is treated the same as having no active network.
        NetworkInfo network = manager == null ? null : manager.getActiveNetworkInfo();

        if (serverUrl == null || serverUrl.isEmpty() || network == null || !network.isConnected()) {
            return NetworkStatus.NotReachable;
        }

        switch (network.getType()) {
            case ConnectivityManager.TYPE_WIFI:
                return NetworkStatus.ReachableViaWiFi;
            case ConnectivityManager.TYPE_MOBILE:
                return NetworkStatus.ReachableViaCellular;
            // Any connected type other than Wi-Fi or mobile ends up here.
            default:
                return NetworkStatus.ReachableViaOther;
        }
    }
}
