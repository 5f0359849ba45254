/*
 * Stand-in for the host table manager's column definition: name, SQL type name, size, scale and
 * whether it takes nulls, as read from the database's metadata.
 */
package kd.bos.xdb.tablemanager.meta;

public class Column {

    private final String columnName;
    private final String typeName;
    private final int size;
    private final int scale;
    private final boolean nullable;

    public Column(String columnName, String typeName, int size, int scale, boolean nullable) {
        this.columnName = columnName;
        this.typeName = typeName;
        this.size = size;
        this.scale = scale;
        this.nullable = nullable;
    }

    public String getColumnName() {
        return columnName;
    }

    public String getTypeName() {
        return typeName;
    }

    public int getSize() {
        return size;
    }

    public int getScale() {
        return scale;
    }

    public boolean isNullable() {
        return nullable;
    }
}
