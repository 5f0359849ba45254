/*
 * Stand-in for the host platform's archive table naming: the map table of a table (one row per
 * backup table that archiving made of it) is "<table>_map".
 */
package kd.bos.db.archive;

public class ArchiveName {

    private final String table;

    private ArchiveName(String table) {
        this.table = table;
    }

    public static ArchiveName of(String table) {
        return new ArchiveName(table);
    }

    public String getArchiveMapTable() {
        return table + "_map";
    }
}
