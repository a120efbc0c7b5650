package com.jalvibex.library.util;

/**
 * Null-safe object helpers.
 */
public final class ObjectUtils {

    private ObjectUtils() {
    }

    /**
     * Two nulls are equal; a null and a non-null object are not.
     */
    public static boolean equals(Object first, Object second) {
        return first == second || (first != null && first.equals(second));
    }

    /**
     * A key naming one object instance, its class name and identity hash, such as
     * "com.test.user.MainActivity@1b6d3586". Null gives null.
     */
    public static String getInstanceKey(Object object) {
        if (object == null) {
            return null;
        }

        return object.getClass().getName() + "@" + Integer.toHexString(System.identityHashCode(object));
    }
}
