/*
 * Stand-in for the host platform's sharding manager, which sends notices to every node of the
 * cluster. The nodes are not rebuilt: each notice is recorded as a host request (service
 * "xdb.notice"). A read/write limit notice answers the table's new read/write mark.
 */
package kd.bos.db.sharding;

import kd.bos.db.sharding.tablerw.DBTableRWListener;
import kd.bos.host.HostRequests;
import kd.bos.xdb.XdbRequests;

public class ShardingManager {

    private static final ShardingManager INSTANCE = new ShardingManager();

    public static ShardingManager get() {
        return INSTANCE;
    }

    public void notifyReloadShardingConfig(String entityNumber) {
        HostRequests.record("xdb.notice", "reloadShardingConfig", entityNumber);
    }

    public void notifyLimitTaskPaused(boolean paused, String table) {
        XdbRequests.record("xdb.notice", "limitTaskPaused", "table", table, "paused", paused);
    }

    /** Limits the table to reads only (rw false) or lifts the limit (rw true). */
    public String notifyLimitTableRW(String table, boolean rw, String tag) {
        String mark = DBTableRWListener.currentKey(table, rw, rw, tag);
        XdbRequests.record("xdb.notice", "limitTableRW", "table", table, "rw", rw, "tag", tag, "mark", mark);
        return mark;
    }
}
