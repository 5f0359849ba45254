/*
 * Stand-in for the host platform's archive task types, as kept in the tasktype field of the
 * archive task and cross-info records.
 */
package kd.bos.archive.enums;

public enum ArchiveTaskTypeEnum {

    ARCHIVE("archive"),
    UNARCHIVE("unarchive"),
    DATASYNC("datasync"),
    DATACLEAN("dataclean");

    private final String key;

    ArchiveTaskTypeEnum(String key) {
        this.key = key;
    }

    public String getKey() {
        return key;
    }
}
