/*
 * Stand-in for the host platform's archive table manager: reads a table's columns from the JDBC
 * metadata of the route's database, finds the columns that one table lacks against another, and
 * adds a column (taking nulls, as the table may hold rows) with ALTER TABLE.
 */
package kd.bos.archive.tablemanager;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.xdb.tablemanager.meta.Column;

public class TableManager {

    private static final TableManager INSTANCE = new TableManager();

    private TableManager() {
    }

    public static TableManager get() {
        return INSTANCE;
    }

    public boolean existTable(DBRoute route, String table) throws SQLException {
        return DB.exitsTable(route, table);
    }

    public List<Column> getColumns(DBRoute route, String table) throws SQLException {
        List<Column> columns = new ArrayList<>();
        try (Connection conn = DB.connect(route);
            ResultSet rs = conn.getMetaData().getColumns(null, conn.getSchema(), table.toLowerCase(Locale.ENGLISH), null)) {
            while (rs.next()) {
                columns.add(new Column(rs.getString("COLUMN_NAME"), rs.getString("TYPE_NAME"), rs.getInt("COLUMN_SIZE"),
                    rs.getInt("DECIMAL_DIGITS"), rs.getInt("NULLABLE") != java.sql.DatabaseMetaData.columnNoNulls));
            }
        }
        return columns;
    }

    /** The source columns that the target has no column of the same name for. */
    public List<Column> findLackedColumn(List<Column> source, List<Column> target) {
        Set<String> names = target.stream().map(c -> c.getColumnName().toLowerCase(Locale.ENGLISH)).collect(Collectors.toSet());
        return source.stream().filter(c -> !names.contains(c.getColumnName().toLowerCase(Locale.ENGLISH)))
            .collect(Collectors.toList());
    }

    public void addColumn(DBRoute route, String table, Column column) throws SQLException {
        String type = column.getTypeName();
        if (type.toLowerCase(Locale.ENGLISH).contains("char")) {
            type += "(" + column.getSize() + ")";
        } else if (type.equalsIgnoreCase("decimal") || type.equalsIgnoreCase("numeric")) {
            type += "(" + column.getSize() + "," + column.getScale() + ")";
        }
        DB.execute(route, "alter table " + table + " add column " + column.getColumnName() + " " + type);
    }
}
