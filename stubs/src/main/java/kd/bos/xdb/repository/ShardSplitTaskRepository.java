/*
 * Stand-in for the host platform's repository of the split tasks the task engine cuts a sharding
 * task into: rows of the host table t_xdb_shard_split_task (ftaskid, fstatus) on the system route.
 * Each status change applies only from the statuses it allows and answers how many rows changed.
 */
package kd.bos.xdb.repository;

import java.util.Collections;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;

public class ShardSplitTaskRepository {

    private static final ShardSplitTaskRepository INSTANCE = new ShardSplitTaskRepository();

    public static ShardSplitTaskRepository get() {
        return INSTANCE;
    }

    public int setSplitTaskUnexecuted(long taskId) {
        return change(taskId, StatusChange.RETRY);
    }

    public int setSplitTaskPause(long taskId) {
        return change(taskId, StatusChange.PAUSE);
    }

    public int setSplitTaskContinue(long taskId) {
        return change(taskId, StatusChange.CONTINUE);
    }

    public int setSplitTaskTerminated(long taskId) {
        return change(taskId, StatusChange.TERMINATE);
    }

    private static int change(long taskId, StatusChange change) {
        Object[] params = new Object[change.from.length + 2];
        params[0] = change.to;
        params[1] = taskId;
        System.arraycopy(change.from, 0, params, 2, change.from.length);
        return DB.update(DBRoute.base, "update t_xdb_shard_split_task set fstatus = ? where ftaskid = ? and fstatus in ("
            + String.join(",", Collections.nCopies(change.from.length, "?")) + ")", params);
    }
}
