/*
 * Stand-in for the host platform's repository of a task's per-shard progress, over the
 * bos_cbs_shard_progress records of the task in the entity store. Each status change applies only
 * from the statuses it allows and answers how many records changed.
 */
package kd.bos.xdb.repository;

import java.util.Collections;

import kd.bos.orm.query.QFilter;
import kd.bos.xdb.enums.ShardTaskStatusEnum;

public class ShardProgressRepository {

    private static final ShardProgressRepository INSTANCE = new ShardProgressRepository();

    public static ShardProgressRepository get() {
        return INSTANCE;
    }

    public int setProgressUnexecuted(long taskId) {
        return setStatus(taskId, ShardTaskStatusEnum.UNEXECUTED, ShardTaskStatusEnum.EXECUTING,
            ShardTaskStatusEnum.PAUSE, ShardTaskStatusEnum.FAILED);
    }

    public int setProgressPause(long taskId) {
        return setStatus(taskId, ShardTaskStatusEnum.PAUSE, ShardTaskStatusEnum.UNEXECUTED,
            ShardTaskStatusEnum.EXECUTING);
    }

    public int setProgressContinue(long taskId) {
        return setStatus(taskId, ShardTaskStatusEnum.UNEXECUTED, ShardTaskStatusEnum.PAUSE);
    }

    public int setProgressTerminated(long taskId) {
        return setStatus(taskId, ShardTaskStatusEnum.TERMINATED, ShardTaskStatusEnum.UNEXECUTED,
            ShardTaskStatusEnum.EXECUTING, ShardTaskStatusEnum.PAUSE, ShardTaskStatusEnum.FAILED);
    }

    private static int setStatus(long taskId, ShardTaskStatusEnum to, ShardTaskStatusEnum... from) {
        return Records.update("bos_cbs_shard_progress", new QFilter("task", "=", taskId),
            Collections.singletonMap("taskstatus", to.getKey()), "taskstatus", ShardTaskRepository.keys(from));
    }
}
