/*
 * Stand-in for the host platform's publisher of sharding operation logs to the message queue: a
 * published log is recorded as a host request (service "xdb.mq").
 */
package kd.bos.xdb.mq;

import kd.bos.xdb.XdbRequests;

public class ShardLogPublish {

    private static final ShardLogPublish INSTANCE = new ShardLogPublish();

    public static ShardLogPublish get() {
        return INSTANCE;
    }

    public void publishOperationLog(Long taskId, String entityNumber, String log, String type) {
        XdbRequests.record("xdb.mq", "publishOperationLog", "taskId", taskId, "entityNumber", entityNumber,
            "log", log, "type", type);
    }
}
