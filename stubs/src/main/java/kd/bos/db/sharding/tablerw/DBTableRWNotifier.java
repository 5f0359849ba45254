/*
 * Stand-in for the host platform's notifier that asks the cluster's nodes to confirm a table's
 * read/write mark. The only node is this one, which has applied every mark it issued.
 */
package kd.bos.db.sharding.tablerw;

public class DBTableRWNotifier {

    private DBTableRWNotifier() {
    }

    public static ZKWatichConfirmNotifier confirmNotifierTableRW(String entityNumber, String table, String rwMark) {
        return new ZKWatichConfirmNotifier(DBTableRWListener.APPLIED.contains(rwMark));
    }
}
