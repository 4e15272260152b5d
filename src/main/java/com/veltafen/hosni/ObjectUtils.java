/*
 * Null-tolerant equality: equal(null, null) is true, equal(null, x) is false, and otherwise the
 * first argument's equals decides.
 */
package com.veltafen.hosni;

/**
 * Small helpers for comparing objects.
 */
public final class ObjectUtils {
    private ObjectUtils() {
    }

    /**
     * Returns true if both are null or a.equals(b).
     */
    public static boolean equal(Object a, Object b) {
        return (a == null) ? (b == null) : a.equals(b);
    }
}
