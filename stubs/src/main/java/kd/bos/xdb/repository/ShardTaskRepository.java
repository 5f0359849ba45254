/*
 * Stand-in for the host platform's repository of sharding tasks, over the bos_cbs_shard_task
 * records in the entity store. Each status change applies only from the statuses it allows and
 * answers how many tasks changed.
 */
package kd.bos.xdb.repository;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.xdb.entity.ShardTaskEntity;
import kd.bos.xdb.enums.ShardTaskStatusEnum;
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
        return setStatus(id, ShardTaskStatusEnum.UNEXECUTED, ShardTaskStatusEnum.EXECUTING, ShardTaskStatusEnum.PAUSE);
    }

    public int setTaskPause(long id) {
        return setStatus(id, ShardTaskStatusEnum.PAUSE, ShardTaskStatusEnum.UNEXECUTED, ShardTaskStatusEnum.EXECUTING);
    }

    public int setTaskContinue(long id) {
        return setStatus(id, ShardTaskStatusEnum.UNEXECUTED, ShardTaskStatusEnum.PAUSE);
    }

    public int setTaskTerminated(long id) {
        return setStatus(id, ShardTaskStatusEnum.TERMINATED, ShardTaskStatusEnum.UNEXECUTED,
            ShardTaskStatusEnum.EXECUTING, ShardTaskStatusEnum.PAUSE, ShardTaskStatusEnum.FAILED);
    }

    private static int setStatus(long id, ShardTaskStatusEnum to, ShardTaskStatusEnum... from) {
        Map<String, Object> values = new HashMap<>();
        values.put("taskstatus", to.getKey());
        values.put("warningstatus", ShardTaskWarningStatusEnum.NORMAL.getKey());
        return Records.update(ENTITY, Records.byId(id), values, "taskstatus", keys(from));
    }

    static String[] keys(ShardTaskStatusEnum... statuses) {
        String[] keys = new String[statuses.length];
        for (int i = 0; i < statuses.length; i++) {
            keys[i] = statuses[i].getKey();
        }
        return keys;
    }
}
