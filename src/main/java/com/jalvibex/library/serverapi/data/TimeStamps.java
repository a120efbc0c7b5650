package com.jalvibex.library.serverapi.data;

/**
 * The time range a report's recording covers, in ms.
 */
public class TimeStamps {
    public long start;
    public long end;
}
