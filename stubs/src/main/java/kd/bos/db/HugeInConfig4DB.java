/*
 * Stand-in for the host platform's setting of how many values an SQL IN list may hold before it
 * counts as huge: the "db.in.threshold" setting, 1000 when unset.
 */
package kd.bos.db;

public class HugeInConfig4DB {

    private HugeInConfig4DB() {
    }

    public static int inThreshold() {
        return Integer.getInteger("db.in.threshold", 1000);
    }
}
