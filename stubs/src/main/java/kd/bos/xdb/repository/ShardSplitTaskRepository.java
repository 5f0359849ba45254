/*
 * Stand-in for the host platform's repository of the split tasks the task engine cuts a sharding
 * task into: rows of the host table t_xdb_shard_split_task (ftaskid, fstatus) on the system route.
 * Each status change applies only from the statuses it allows and answers how many rows changed.
 */
package kd.bos.xdb.repository;

import java.util.Collections;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.xdb.enums.ShardTaskStatusEnum;

public class ShardSplitTaskRepository {

    private static final ShardSplitTaskRepository INSTANCE = new ShardSplitTaskRepository();

    public static ShardSplitTaskRepository get() {
        return INSTANCE;
    }

    public int setSplitTaskUnexecuted(long taskId) {
        return setStatus(taskId, ShardTaskStatusEnum.UNEXECUTED, ShardTaskStatusEnum.EXECUTING,
            ShardTaskStatusEnum.PAUSE, ShardTaskStatusEnum.FAILED);
    }

    public int setSplitTaskPause(long taskId) {
        return setStatus(taskId, ShardTaskStatusEnum.PAUSE, ShardTaskStatusEnum.UNEXECUTED,
            ShardTaskStatusEnum.EXECUTING);
    }

    public int setSplitTaskContinue(long taskId) {
        return setStatus(taskId, ShardTaskStatusEnum.UNEXECUTED, ShardTaskStatusEnum.PAUSE);
    }

    public int setSplitTaskTerminated(long taskId) {
        return setStatus(taskId, ShardTaskStatusEnum.TERMINATED, ShardTaskStatusEnum.UNEXECUTED,
            ShardTaskStatusEnum.EXECUTING, ShardTaskStatusEnum.PAUSE, ShardTaskStatusEnum.FAILED);
    }

    private static int setStatus(long taskId, ShardTaskStatusEnum to, ShardTaskStatusEnum... from) {
        String[] keys = ShardTaskRepository.keys(from);
        Object[] params = new Object[keys.length + 2];
        params[0] = to.getKey();
        params[1] = taskId;
        System.arraycopy(keys, 0, params, 2, keys.length);
        String marks = String.join(",", Collections.nCopies(keys.length, "?"));
        return DB.update(DBRoute.base, "update t_xdb_shard_split_task set fstatus = ? where ftaskid = ? and fstatus in ("
            + marks + ")", params);
    }
}
