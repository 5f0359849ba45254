/*
 * Stand-in for the host platform's clean-up of a terminated sharding task: the intermediate tables
 * belong to the task engine, which is not rebuilt, so each drop is recorded as a host request
 * (service "xdb.terminate") with the task's id, entity and config.
 */
package kd.bos.xdb.service;

import kd.bos.xdb.XdbRequests;
import kd.bos.xdb.entity.ShardTaskEntity;

public class ShardingTerminateServiceHelper {

    private ShardingTerminateServiceHelper() {
    }

    public static void dropShardingProcessTable(ShardTaskEntity task) {
        record("dropShardingProcessTable", task);
    }

    public static void dropMoveIndexProcessTable(ShardTaskEntity task) {
        record("dropMoveIndexProcessTable", task);
    }

    public static void dropArchiveMoveProcessTable(ShardTaskEntity task) {
        record("dropArchiveMoveProcessTable", task);
    }

    public static void dropUnArchiveMoveProcessTable(ShardTaskEntity task) {
        record("dropUnArchiveMoveProcessTable", task);
    }

    private static void record(String action, ShardTaskEntity task) {
        XdbRequests.record("xdb.terminate", action, "taskId", task.getId(), "entityNumber", task.getEntitynumber(),
            "configId", task.getConfigid());
    }
}
