package com.jalvibex.library.util;

/**
 * A value that a method sets for its caller.
 */
public class ValueHolder<T> {
    public T value;
}
