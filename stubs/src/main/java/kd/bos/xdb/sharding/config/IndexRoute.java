/*
 * Stand-in for the host platform's routes of a sharded table's indexes: the shard tables that were
 * moved to an archive database route. They are read from the table's route table (columns findex,
 * the shard suffix, and froute, the route key) on the entity's own database route; a table without
 * a route table has no archive routes.
 */
package kd.bos.xdb.sharding.config;

import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.xdb.tablemanager.TableName;

public class IndexRoute {

    private final String table;
    private final String dbRouteKey;

    IndexRoute(String table, String dbRouteKey) {
        this.table = table;
        this.dbRouteKey = dbRouteKey;
    }

    public Set<String> getAllArchiveRoutes() {
        return new LinkedHashSet<>(routes().values());
    }

    /** The archive route of a shard table, or null while it is on the entity's own route. */
    public String getRoute(String shardTable) {
        return routes().get(TableName.of(shardTable).getSuffix());
    }

    private Map<String, String> routes() {
        Map<String, String> routes = new LinkedHashMap<>();
        String rt = TableName.of(table).getRTTable();
        if (!DB.exitsTable(DBRoute.of(dbRouteKey), rt)) {
            return routes;
        }
        return DB.query(DBRoute.of(dbRouteKey), "select findex, froute from " + rt, null, rs -> {
            while (rs.next()) {
                if (rs.getString("froute") != null && !rs.getString("froute").equals(dbRouteKey)) {
                    routes.put(rs.getString("findex"), rs.getString("froute"));
                }
            }
            return routes;
        });
    }
}
