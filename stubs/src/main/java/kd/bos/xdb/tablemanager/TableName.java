/*
 * Stand-in for the host platform's parsed table name. A shard table is named
 * <original table>$<suffix>, the suffix being the shard index (for example t_demo$2023); the
 * route table of a sharded table, which holds the route of each moved shard, is <table>$rt.
 */
package kd.bos.xdb.tablemanager;

public class TableName {

    private static final String DELIMITER = "$";

    private final String originalName;
    private final String suffix;

    private TableName(String originalName, String suffix) {
        this.originalName = originalName;
        this.suffix = suffix;
    }

    public static TableName of(String name) {
        int at = name.indexOf(DELIMITER);
        return at < 0 ? new TableName(name, "") : new TableName(name.substring(0, at), name.substring(at + 1));
    }

    public String getOriginalName() {
        return originalName;
    }

    public String getSuffix() {
        return suffix;
    }

    public long getShardingIndex() {
        return Long.parseLong(suffix);
    }

    public String getRTTable() {
        return originalName + DELIMITER + "rt";
    }
}
