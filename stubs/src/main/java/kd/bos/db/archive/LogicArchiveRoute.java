/*
 * Stand-in for the host platform's logical archive route: the name under which archived data is
 * kept, resolved to the real archive database and the suffix of the archive tables there. The
 * setting "archive.logic.<route>" gives "<real key>[,<suffix>]"; without it the route is its own
 * real key with no suffix. The real key "cur_database" is the entity's own database.
 */
package kd.bos.db.archive;

public class LogicArchiveRoute {

    private static final String CURRENT = "cur_database";

    private final String realArchiveKey;
    private final String logicSuffix;

    private LogicArchiveRoute(String realArchiveKey, String logicSuffix) {
        this.realArchiveKey = realArchiveKey;
        this.logicSuffix = logicSuffix;
    }

    public static LogicArchiveRoute of(String route) {
        String[] parts = System.getProperty("archive.logic." + route, route).split(",", 2);
        return new LogicArchiveRoute(parts[0].trim(), parts.length > 1 ? parts[1].trim() : "");
    }

    public String getRealArchiveKey() {
        return realArchiveKey;
    }

    public String getLogicSuffix() {
        return logicSuffix;
    }

    public boolean isCurrentArchive() {
        return CURRENT.equals(realArchiveKey);
    }
}
