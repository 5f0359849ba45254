/*
 * Stand-in for the host platform's entity-sync helpers: the number of retries a failed sync gets
 * (setting entitysync.retry.count, 5 when unset), and the reset of the cluster-wide config
 * version, which the sync engine is not rebuilt for and is recorded as a host request.
 */
package kd.bos.entitysync.common;

import kd.bos.host.HostRequests;

public class EntitySyncUtil {

    private EntitySyncUtil() {
    }

    public static int getRetryCount() {
        return Integer.getInteger("entitysync.retry.count", 5);
    }

    public static void clearDistributeVersion() {
        HostRequests.record("entitysync", "clearDistributeVersion", null);
    }
}
