/*
 * Stand-in for the host platform's moving types of an archive rule: dump ("0") or clean ("1").
 */
package kd.bos.archive.enums;

public enum ArchiveConfigMovingTypeEnum {

    ARCHIVE("0"),
    CLEAR("1");

    private final String key;

    ArchiveConfigMovingTypeEnum(String key) {
        this.key = key;
    }

    public String getKey() {
        return key;
    }
}
