/*
 * Stand-in for the host platform's clearing of a sharded table's strategy cache on every node:
 * the request is recorded as a host request (service "xdb.cache"); it succeeds for a table that
 * has a sharding config in force, the only tables with a strategy cache.
 */
package kd.bos.xdb.sharding.strategy.cache;

import kd.bos.host.HostRequests;
import kd.bos.xdb.XDBConfig;

public class ShardingStrategyCacheCleaner {

    private ShardingStrategyCacheCleaner() {
    }

    public static boolean clearStrategyCache(String table) {
        HostRequests.record("xdb.cache", "clearStrategyCache", table);
        return XDBConfig.getShardingConfigProvider().getConfig(table) != null;
    }
}
