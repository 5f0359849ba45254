/*
 * Stand-in for the host platform's enum of a database-sharding (archive) config's statuses.
 * Its keys are what the sharding records store.
 */
package kd.bos.xdb.enums;

public enum ShardArchiStatusEnum {
    CONFIGURABLE("0"),
    ENABLING("1");

    private final String key;

    ShardArchiStatusEnum(String key) {
        this.key = key;
    }

    public String getKey() {
        return key;
    }
}
