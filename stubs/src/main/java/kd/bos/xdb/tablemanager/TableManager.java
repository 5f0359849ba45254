/*
 * Stand-in for the host platform's sharding table manager. It finds a sharded table's database
 * route through the sharding config in force for it, and reads that route's database for the
 * shard tables (<table>$<index>) that exist there and for the columns of a table.
 */
package kd.bos.xdb.tablemanager;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.xdb.XDBConfig;
import kd.bos.xdb.sharding.config.ShardingConfig;
import kd.bos.xdb.tablemanager.meta.Column;

public class TableManager {

    public String[] getShardingTable(String table) {
        DBRoute route = routeOf(table);
        List<String> shards = new ArrayList<>();
        if (route != null) {
            String prefix = table.toLowerCase(Locale.ENGLISH) + "$";
            for (String name : DB.getTables(route)) {
                if (name.startsWith(prefix) && name.substring(prefix.length()).matches("\\d+|_")) {
                    shards.add(name);
                }
            }
        }
        shards.sort(null);
        return shards.toArray(new String[0]);
    }

    /** The columns of a sharded table or of one of its shard tables, in table order. */
    public List<Column> getColumns(String table) throws SQLException {
        DBRoute route = routeOf(TableName.of(table).getOriginalName());
        return route == null ? new ArrayList<>() : kd.bos.archive.tablemanager.TableManager.get().getColumns(route, table);
    }

    private static DBRoute routeOf(String table) {
        ShardingConfig config = XDBConfig.getShardingConfigProvider().getConfig(table);
        return config == null ? null
            : DBRoute.of(EntityMetadataCache.getDataEntityType(config.getName()).getDBRouteKey());
    }
}
