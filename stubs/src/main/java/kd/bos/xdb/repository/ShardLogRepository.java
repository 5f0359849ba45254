/*
 * Stand-in for the host platform's repository of sharding task logs: a log entry is recorded as a
 * host request (service "xdb.log").
 */
package kd.bos.xdb.repository;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.host.HostRequests;

public class ShardLogRepository {

    private static final ShardLogRepository INSTANCE = new ShardLogRepository();

    public static ShardLogRepository get() {
        return INSTANCE;
    }

    public void insertOperationLog(long taskId, String entityNumber, String log, String type) {
        Map<String, Object> entry = new LinkedHashMap<>();
        entry.put("taskId", taskId);
        entry.put("entityNumber", entityNumber);
        entry.put("log", log);
        entry.put("type", type);
        HostRequests.record("xdb.log", "insertOperationLog", entry);
    }
}
