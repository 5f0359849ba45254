/*
 * Stand-in for the host platform's repository of a task's per-shard progress, over the
 * bos_cbs_shard_progress records of the task in the entity store. Each status change applies only
 * from the statuses it allows and answers how many records changed.
 */
package kd.bos.xdb.repository;

import java.util.Collections;

import kd.bos.orm.query.QFilter;

public class ShardProgressRepository {

    private static final ShardProgressRepository INSTANCE = new ShardProgressRepository();

    public static ShardProgressRepository get() {
        return INSTANCE;
    }

    public int setProgressUnexecuted(long taskId) {
        return change(taskId, StatusChange.RETRY);
    }

    public int setProgressPause(long taskId) {
        return change(taskId, StatusChange.PAUSE);
    }

    public int setProgressContinue(long taskId) {
        return change(taskId, StatusChange.CONTINUE);
    }

    public int setProgressTerminated(long taskId) {
        return change(taskId, StatusChange.TERMINATE);
    }

    private static int change(long taskId, StatusChange change) {
        return Records.update("bos_cbs_shard_progress", new QFilter("task", "=", taskId),
            Collections.singletonMap("taskstatus", change.to), "taskstatus", change.from);
    }
}
