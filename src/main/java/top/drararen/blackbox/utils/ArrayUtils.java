/*
 * Static helpers for object arrays: cutting or padding an array to a given length, finding the
 * first or last element whose runtime class is exactly a given type, and a null-or-empty check
 * that both searches use first.
 */
package top.drararen.blackbox.utils;

import java.util.Arrays;

public class ArrayUtils {
    public static <T> T[] trimToSize(T[] origin, int len) {
        // A zero len gives null rather than an empty array, a larger len pads with nulls through
        // Arrays.copyOf, and a negative len throws.
        if (origin == null || len == 0) {
            return null;
        }
        if (origin.length == len) {
            return origin;
        }
        return Arrays.copyOf(origin, len);
    }

    public static int indexOfFirst(Object[] array, Class<?> type) {
        if (isEmpty(array)) {
            return -1;
        }
        int len = array.length;
        for (int i = 0; i < len; i++) {
            if (array[i] == null) {
                continue;
            }
            // Compares classes for identity, so an element whose class is a subclass of type does
            // not match.
            if (array[i].getClass() == type) {
                return i;
            }
        }
        return -1;
    }

    public static int indexOfLast(Object[] array, Class<?> type) {
        if (isEmpty(array)) {
            return -1;
        }
        int len = array.length;
        // i counts down from length to 1 and reads i - 1, so index 0 is checked last.
        for (int i = len; i > 0; i--) {
            if (array[i - 1] == null) {
                continue;
            }
            if (array[i - 1].getClass() == type) {
                return i - 1;
            }
        }
        return -1;
    }

    public static <T> boolean isEmpty(T[] array) {
        return array == null || array.length == 0;
    }
}
