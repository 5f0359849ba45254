/*
 * Stand-in for the host platform's string helpers.
 */
package kd.bos.dataentity.utils;

public class StringUtils {

    private StringUtils() {
    }

    public static boolean isBlank(Object s) {
        return s == null || s.toString().trim().isEmpty();
    }

    public static boolean isNotBlank(Object s) {
        return !isBlank(s);
    }

    public static boolean isEmpty(CharSequence s) {
        return s == null || s.length() == 0;
    }

    public static boolean isNotEmpty(CharSequence s) {
        return !isEmpty(s);
    }

    public static boolean equals(String a, String b) {
        return a == null ? b == null : a.equals(b);
    }

    /** The values' texts joined by the separator (null values as empty text). */
    public static String join(Object[] values, String separator) {
        StringBuilder text = new StringBuilder();
        for (int i = 0; values != null && i < values.length; i++) {
            text.append(i > 0 ? separator : "").append(values[i] == null ? "" : values[i]);
        }
        return text.toString();
    }
}
