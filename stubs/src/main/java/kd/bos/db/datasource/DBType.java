/*
 * Stand-in for the host platform's database types, each with its stored value.
 */
package kd.bos.db.datasource;

public enum DBType {
    MySQL("mysql"), PostgreSQL("postgresql"), Oracle("oracle"), SQLServer("sqlserver"), DM("dm");

    private final String value;

    DBType(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }

    /** The type with the value or name (ignoring case), or null. */
    public static DBType of(String text) {
        for (DBType type : values()) {
            if (type.value.equalsIgnoreCase(text) || type.name().equalsIgnoreCase(text)) {
                return type;
            }
        }
        return null;
    }
}
