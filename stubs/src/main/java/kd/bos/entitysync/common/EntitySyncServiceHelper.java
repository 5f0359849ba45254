/*
 * Stand-in for the host platform's entity-sync service. The sync engine itself is not rebuilt: the
 * routes and schemes that the project registers are recorded as host requests. A route's database
 * configuration comes from the route settings (DBConfig).
 */
package kd.bos.entitysync.common;

import java.util.Set;
import java.util.TreeSet;

import kd.bos.db.datasource.DBConfig;
import kd.bos.host.HostRequests;

public class EntitySyncServiceHelper {

    private EntitySyncServiceHelper() {
    }

    /** Registers the routes whose databases the sync engine connects to. */
    public static void addConn(Set<String> routes) {
        HostRequests.record("entitysync", "addConn", new TreeSet<>(routes));
    }

    /** Registers the source routes whose table schemes the sync engine watches. */
    public static void addScheme(Set<String> routes) {
        HostRequests.record("entitysync", "addScheme", new TreeSet<>(routes));
    }

    /** The database configuration of a route. */
    public static DBConfig getConfig(String routeKey) {
        return new DBConfig(routeKey);
    }
}
