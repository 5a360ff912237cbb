/*
 * Holds a null-safe equality helper; one null and one non-null value compare unequal.
 */
package com.brilemex.asmaeelmnawermp3;

public final class ObjectUtils {
    private ObjectUtils() {
    }

    /** Null-safe equals: two nulls are equal. */
    public static boolean equal(Object a, Object b) {
        return a == b || (a != null && a.equals(b));
    }
}
