/*
 * Stand-in for the host ORM's string helper: a value is empty when it is null or its text is.
 */
package kd.bos.orm.util;

public class StringUtils {

    private StringUtils() {
    }

    public static boolean isEmpty(Object value) {
        return value == null || value.toString().isEmpty();
    }
}
