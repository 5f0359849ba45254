/*
 * Stand-in for the host platform's kinds of archive store: a database or Elasticsearch.
 */
package kd.bos.db.archive;

public enum ArchiveRouteType {
    DB("db"), ES("es");

    private final String key;

    ArchiveRouteType(String key) {
        this.key = key;
    }

    public String getKey() {
        return key;
    }
}
