/*
 * Stand-in for the host platform's condition types of an archive rule: a bill filter or an
 * Elasticsearch filter.
 */
package kd.bos.archive.enums;

public enum ArchiveConfigFilterTypeEnum {

    BILL("bill"),
    ELASTICSEARCH("es");

    private final String key;

    ArchiveConfigFilterTypeEnum(String key) {
        this.key = key;
    }

    public String getKey() {
        return key;
    }
}
