package com.jalvibex.library.serverapi.data.network;

/**
 * Whether the SDK's server can be reached, and over which kind of network.
 */
public enum NetworkStatus {
    NotReachable,
    ReachableViaWiFi,
    ReachableViaCellular,
    ReachableViaOther
}
