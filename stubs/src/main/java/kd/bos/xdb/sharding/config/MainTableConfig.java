/*
 * Stand-in for the host platform's sharding config of an entity's main table, with its options.
 */
package kd.bos.xdb.sharding.config;

public class MainTableConfig extends ShardingConfig {

    private final TableOptions options;

    public MainTableConfig(String name, String table, String dbRouteKey) {
        super(name, table);
        this.options = new TableOptions(new IndexRoute(table, dbRouteKey));
    }

    public TableOptions getOptions() {
        return options;
    }
}
