package com.jalvibex.library.util;

import java.lang.reflect.Field;

/**
 * Reflective access to fields of framework and library classes.
 */
public final class ReflectionUtils {

    private ReflectionUtils() {
    }

    /**
     * Finds a field declared by the class or one of its superclasses and makes it accessible.
     */
    public static Field getField(Class<?> cls, String name) throws NoSuchFieldException {
        for (Class<?> c = cls; c != null; c = c.getSuperclass()) {
            try {
                Field field = c.getDeclaredField(name);
                field.setAccessible(true);
                return field;
            } catch (NoSuchFieldException e) {
                // Looked for in the superclass next.
            }
        }

        throw new NoSuchFieldException(name + " in " + (cls == null ? null : cls.getName()));
    }

    /**
     * The field through which an inner class instance holds its outer instance ("this$0").
     */
    public static Field getOuterInstanceField(Object inner) throws NoSuchFieldException {
        for (Field field : inner.getClass().getDeclaredFields()) {
            if (field.isSynthetic() && field.getName().startsWith("this$")) {
                field.setAccessible(true);
                return field;
            }
        }

        throw new NoSuchFieldException("this$0 in " + inner.getClass().getName());
    }

    /**
     * True when the failure is a field or method that this platform version does not have.
     */
    public static boolean isFieldMissing(Exception e) {
        return e instanceof NoSuchFieldException || e instanceof NoSuchMethodException;
    }

    /**
     * True when the platform refuses the reflective access, or hides the member (hidden API
     * restrictions report a hidden member as missing).
     */
    public static boolean isAccessBlocked(Exception e) {
        return isFieldMissing(e) || e instanceof IllegalAccessException || e instanceof SecurityException;
    }

    /**
     * True for failures that trying again will not mend: a missing class, or a member that is
     * missing or blocked.
     */
    public static boolean isUnrecoverable(Throwable t) {
        return t instanceof ClassNotFoundException
                || (t instanceof Exception && isAccessBlocked((Exception) t));
    }
}
