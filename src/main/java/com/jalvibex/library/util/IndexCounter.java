package com.jalvibex.library.util;

/**
 * A count that a method advances for its caller.
 */
public class IndexCounter {
    public int value;
}
