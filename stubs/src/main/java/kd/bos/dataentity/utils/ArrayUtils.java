// Stand-in for the Cosmic platform: array helpers
package kd.bos.dataentity.utils;

import java.util.Arrays;

public final class ArrayUtils {
    private ArrayUtils() {
    }

    /** a new array with the elements of both (of the first array's type) */
    public static <T> T[] addAll(T[] first, T[] second) {
        if (first == null) {
            return second == null ? null : second.clone();
        }
        T[] all = Arrays.copyOf(first, first.length + (second == null ? 0 : second.length));
        if (second != null) {
            System.arraycopy(second, 0, all, first.length, second.length);
        }
        return all;
    }

    public static boolean isEmpty(int[] array) {
        return array == null || array.length == 0;
    }
}
