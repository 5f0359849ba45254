/*
 * Stand-in for the host platform's repository of sharding task logs: a log entry is recorded as a
 * host request (service "xdb.log").
 */
package kd.bos.xdb.repository;

import kd.bos.xdb.XdbRequests;

public class ShardLogRepository {

    private static final ShardLogRepository INSTANCE = new ShardLogRepository();

    public static ShardLogRepository get() {
        return INSTANCE;
    }

    public void insertOperationLog(long taskId, String entityNumber, String log, String type) {
        XdbRequests.record("xdb.log", "insertOperationLog", "taskId", taskId, "entityNumber", entityNumber,
            "log", log, "type", type);
    }
}
