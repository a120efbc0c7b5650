package com.jalvibex.library.network.data;

/**
 * The stage of a request that a network event records: before it is sent, or once it completed.
 */
public enum NetworkEventType {
    Before,
    Complete
}
