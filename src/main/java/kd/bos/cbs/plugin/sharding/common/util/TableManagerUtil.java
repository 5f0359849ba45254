/*
 * Checks a sharded table's structure: every shard table must have the same columns (name, type,
 * size, scale, nullability) as the logical table it was split from.
 */
package kd.bos.cbs.plugin.sharding.common.util;

import java.sql.SQLException;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.xdb.XDBConfig;
import kd.bos.xdb.tablemanager.TableManager;
import kd.bos.xdb.tablemanager.meta.Column;

public class TableManagerUtil {

    private TableManagerUtil() {
    }

    /** Puts each shard table that differs from the table into inconsistentTables under the table. */
    public static void validate(String table, Map<String, Set<String>> inconsistentTables) throws SQLException {
        TableManager tm = XDBConfig.getTableManager();
        Set<String> structure = structure(tm.getColumns(table));
        for (String shardTable : tm.getShardingTable(table)) {
            if (!structure.equals(structure(tm.getColumns(shardTable)))) {
                inconsistentTables.computeIfAbsent(table, k -> new HashSet<>()).add(shardTable);
            }
        }
    }

    private static Set<String> structure(List<Column> columns) {
        return columns.stream().map(c -> c.getColumnName().toLowerCase() + " " + c.getTypeName() + "(" + c.getSize()
            + "," + c.getScale() + ")" + (c.isNullable() ? "" : " not null")).collect(Collectors.toSet());
    }
}
