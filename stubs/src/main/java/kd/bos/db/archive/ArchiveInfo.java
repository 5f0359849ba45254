/*
 * Stand-in for the host platform's archive database entry of a route: its route key and name
 * (the "db.route.<key>.name" setting, or the key).
 */
package kd.bos.db.archive;

public class ArchiveInfo {

    private final String key;

    ArchiveInfo(String key) {
        this.key = key;
    }

    public String getKey() {
        return key;
    }

    public String getName() {
        return System.getProperty("db.route." + key + ".name", key);
    }
}
