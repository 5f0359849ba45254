/*
 * Stand-in for the host platform's repository of sharding tasks, over the bos_cbs_shard_task
 * records in the entity store. Each status change applies only from the statuses it allows (and
 * clears the task's warning) and answers how many tasks changed.
 */
package kd.bos.xdb.repository;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.xdb.entity.ShardTaskEntity;
import kd.bos.xdb.enums.ShardTaskWarningStatusEnum;

public class ShardTaskRepository {

    private static final String ENTITY = "bos_cbs_shard_task";
    private static final ShardTaskRepository INSTANCE = new ShardTaskRepository();

    public static ShardTaskRepository get() {
        return INSTANCE;
    }

    public ShardTaskEntity loadTask(long id) {
        DynamicObject task = BusinessDataServiceHelper.loadSingle(id, ENTITY);
        return task == null ? null : new ShardTaskEntity(id, task.getString("entitynumber"), task.getLong("config"),
            task.getString("progresssign"));
    }

    public int setTaskUnexecuted(long id) {
        return change(id, StatusChange.RETRY);
    }

    public int setTaskPause(long id) {
        return change(id, StatusChange.PAUSE);
    }

    public int setTaskContinue(long id) {
        return change(id, StatusChange.CONTINUE);
    }

    public int setTaskTerminated(long id) {
        return change(id, StatusChange.TERMINATE);
    }

    private static int change(long id, StatusChange change) {
        Map<String, Object> values = new HashMap<>();
        values.put("taskstatus", change.to);
        values.put("warningstatus", ShardTaskWarningStatusEnum.NORMAL.getKey());
        return Records.update(ENTITY, Records.byId(id), values, "taskstatus", change.from);
    }
}
