package com.jalvibex.library.serverapi.data.network;

/**
 * What is known of the network the device uses.
 */
public class GeneralNetworkInfo {
}
