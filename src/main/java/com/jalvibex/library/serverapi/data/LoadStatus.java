package com.jalvibex.library.serverapi.data;

/**
 * How an upload of a report's bundle ended.
 */
public enum LoadStatus {
    Completed,
    Failed
}
