package com.jalvibex.library.serverapi.data.network;

/**
 * A Wi-Fi network: its name and its access point's address.
 */
public class WifiNetworkInfo extends GeneralNetworkInfo {
    public String Ssid;
    public String Bssid;
}
