/*
 * Stand-in for the host platform's main progress of a sharding task, read from its
 * bos_cbs_shard_task record: a task can still be terminated while it has neither ended nor reached
 * the final unlock step.
 */
package kd.bos.xdb.task.progress;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.xdb.enums.ShardTaskNodeEnum;
import kd.bos.xdb.enums.ShardTaskStatusEnum;

public class MainProgress {

    private final long taskId;

    private MainProgress(long taskId) {
        this.taskId = taskId;
    }

    public static MainProgress of(long taskId, String entityNumber, String progressSign) {
        return new MainProgress(taskId);
    }

    public boolean isTerminable() {
        DynamicObject task = BusinessDataServiceHelper.loadSingle(taskId, "bos_cbs_shard_task");
        if (task == null) {
            return false;
        }
        String status = task.getString("taskstatus");
        return !ShardTaskStatusEnum.SUCCESS.getKey().equals(status)
            && !ShardTaskStatusEnum.TERMINATED.getKey().equals(status)
            && !ShardTaskNodeEnum.CLUSTERTBUNLOCK.getKey().equals(task.getString("tasknode"));
    }
}
