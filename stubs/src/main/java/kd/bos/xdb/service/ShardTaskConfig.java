/*
 * Stand-in for the host platform's sharding task settings: the most fast-index fields one config
 * may have is the setting "xdb.fastindex.count" (5 when unset).
 */
package kd.bos.xdb.service;

public class ShardTaskConfig {

    private ShardTaskConfig() {
    }

    public static int getFastIndexCount() {
        return Integer.getInteger("xdb.fastindex.count", 5);
    }
}
