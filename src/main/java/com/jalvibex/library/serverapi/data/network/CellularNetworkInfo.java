package com.jalvibex.library.serverapi.data.network;

/**
 * A mobile network: its operator and the operator's country and network codes.
 */
public class CellularNetworkInfo extends GeneralNetworkInfo {
    public String NetworkOperatorName;
    public String MobileCountryCode;
    public String MobileNetworkCode;
}
