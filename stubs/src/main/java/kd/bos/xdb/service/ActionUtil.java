/*
 * Stand-in for the host sharding service's helper that joins names with a separator.
 */
package kd.bos.xdb.service;

public class ActionUtil {

    private ActionUtil() {
    }

    public static String joinArray(String[] values, String separator) {
        return String.join(separator, values);
    }
}
