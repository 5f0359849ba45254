/*
 * Stand-in for the host platform's array helper: splits an array into consecutive pieces.
 */
package kd.bos.xdb.util;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class ArrayUtil {

    private ArrayUtil() {
    }

    public static List<Object[]> split(Object[] array, int size) {
        List<Object[]> pieces = new ArrayList<>();
        for (int from = 0; from < array.length; from += size) {
            pieces.add(Arrays.copyOfRange(array, from, Math.min(array.length, from + size)));
        }
        return pieces;
    }
}
