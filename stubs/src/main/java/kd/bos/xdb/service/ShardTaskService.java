/*
 * Stand-in for the host platform's sharding task service. The task engine, which runs the
 * bos_cbs_shard_task records, is not rebuilt: a request to pick up changed tasks is recorded as a
 * host request (service "xdb.task").
 */
package kd.bos.xdb.service;

import kd.bos.host.HostRequests;

public class ShardTaskService {

    private static final ShardTaskService INSTANCE = new ShardTaskService();

    public static ShardTaskService get() {
        return INSTANCE;
    }

    public void submitChangeTask(String key) {
        HostRequests.record("xdb.task", "submitChangeTask", key);
    }
}
