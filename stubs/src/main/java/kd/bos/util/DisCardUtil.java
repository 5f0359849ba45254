/*
 * Stand-in for the host platform's marker for a deliberately ignored outcome: it does nothing.
 */
package kd.bos.util;

public class DisCardUtil {

    private DisCardUtil() {
    }

    public static void discard() {
        // The caller drops what it caught on purpose; nothing is left to do.
    }
}
