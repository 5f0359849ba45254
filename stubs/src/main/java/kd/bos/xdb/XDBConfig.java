/*
 * Stand-in for the host platform's sharding (XDB) settings: development mode is the setting
 * "xdb.devmode"; the config provider and the table manager answer from the sharding configs.
 */
package kd.bos.xdb;

import kd.bos.xdb.sharding.config.ShardingConfigProvider;
import kd.bos.xdb.tablemanager.TableManager;

public class XDBConfig {

    private static final XDBConfig INSTANCE = new XDBConfig();
    private static final ShardingConfigProvider PROVIDER = new ShardingConfigProvider();
    private static final TableManager TABLE_MANAGER = new TableManager();

    public static XDBConfig get() {
        return INSTANCE;
    }

    public boolean isDevMode() {
        return Boolean.getBoolean("xdb.devmode");
    }

    public static ShardingConfigProvider getShardingConfigProvider() {
        return PROVIDER;
    }

    public static TableManager getTableManager() {
        return TABLE_MANAGER;
    }
}
