package com.jalvibex.library.util;

/**
 * Picks the items, such as views, that a search is looking for.
 */
public interface ViewFilter<T> {
    boolean matches(T item);
}
