package com.jalvibex.library.tracking;

import com.jalvibex.library.serverapi.data.network.CellularNetworkInfo;
import com.jalvibex.library.serverapi.data.network.GeneralNetworkInfo;
import com.jalvibex.library.serverapi.data.network.WifiNetworkInfo;
import com.jalvibex.library.util.StringUtils;

/**
 * Strips identifying data from {@link GeneralNetworkInfo} subtypes,
 * replacing sensitive fields with neutral placeholder values.
 */
public class NetworkInfoRedactor {

    /**
     * Replaces identifying fields of a cellular network snapshot with placeholder strings.
     *
     * @param info the cellular info to redact in place; may be null (no-op)
     */
    public static void redactCellularInfo(CellularNetworkInfo info) {
        if (info == null) {
            return;
        }

        // Null or empty fields are left as they are, so a missing value is not turned into a
        // placeholder.
        if (!StringUtils.isNullOrEmpty(info.NetworkOperatorName)) {
            info.NetworkOperatorName = "<redacted>";
        }

        if (!StringUtils.isNullOrEmpty(info.MobileCountryCode)) {
            // The country and network codes get digit-only placeholders rather than the
            // "<redacted>" text used for the name.
            info.MobileCountryCode = "001";
        }

        if (!StringUtils.isNullOrEmpty(info.MobileNetworkCode)) {
            info.MobileNetworkCode = "01";
        }
    }

    /**
     * Replaces the SSID and BSSID of a Wi-Fi network snapshot with placeholder strings.
     *
     * @param info the Wi-Fi info to redact in place; may be null (no-op)
     */
    public static void redactWifiInfo(WifiNetworkInfo info) {
        if (info == null) {
            return;
        }

        if (!StringUtils.isNullOrEmpty(info.Ssid)) {
            info.Ssid = "<redacted>";
        }

        if (!StringUtils.isNullOrEmpty(info.Bssid)) {
            info.Bssid = "<redacted>";
        }
    }

    /**
     * Dispatches to the appropriate redaction method based on the runtime type of {@code network}.
     * Does nothing for unknown subtypes.
     *
     * @param network the network info snapshot to redact in place; may be null (no-op)
     */
    public static void redactNetworkInfo(GeneralNetworkInfo network) {
        // instanceof is false for null, so a null argument matches neither branch and nothing
        // happens.
        if (network instanceof WifiNetworkInfo) {
            redactWifiInfo((WifiNetworkInfo) network);
        } else if (network instanceof CellularNetworkInfo) {
            redactCellularInfo((CellularNetworkInfo) network);
        }
    }
}
