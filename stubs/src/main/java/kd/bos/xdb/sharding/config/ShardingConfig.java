/*
 * Stand-in for the host platform's sharding config of one physical table: the entity it belongs
 * to (its name) and the table that is split into shard tables.
 */
package kd.bos.xdb.sharding.config;

public class ShardingConfig {

    private final String name;
    private final String table;

    public ShardingConfig(String name, String table) {
        this.name = name;
        this.table = table;
    }

    public String getName() {
        return name;
    }

    public String getTable() {
        return table;
    }

    @Override
    public String toString() {
        return name + "@" + table;
    }
}
