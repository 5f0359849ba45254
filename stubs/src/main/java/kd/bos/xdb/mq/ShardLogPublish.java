/*
 * Stand-in for the host platform's publisher of sharding operation logs to the message queue: a
 * published log is recorded as a host request (service "xdb.mq").
 */
package kd.bos.xdb.mq;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.host.HostRequests;

public class ShardLogPublish {

    private static final ShardLogPublish INSTANCE = new ShardLogPublish();

    public static ShardLogPublish get() {
        return INSTANCE;
    }

    public void publishOperationLog(Long taskId, String entityNumber, String log, String type) {
        Map<String, Object> message = new LinkedHashMap<>();
        message.put("taskId", taskId);
        message.put("entityNumber", entityNumber);
        message.put("log", log);
        message.put("type", type);
        HostRequests.record("xdb.mq", "publishOperationLog", message);
    }
}
