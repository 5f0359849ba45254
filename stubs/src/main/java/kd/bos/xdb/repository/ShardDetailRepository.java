/*
 * Stand-in for the host platform's repository of shard details (the engine's own record of an
 * entity's shard tables): deleting an entity's details is recorded as a host request (service
 * "xdb.detail").
 */
package kd.bos.xdb.repository;

import kd.bos.host.HostRequests;

public class ShardDetailRepository {

    private static final ShardDetailRepository INSTANCE = new ShardDetailRepository();

    public static ShardDetailRepository get() {
        return INSTANCE;
    }

    public void deleteDetail(String entityNumber) {
        HostRequests.record("xdb.detail", "deleteDetail", entityNumber);
    }
}
