/*
 * Stand-in for the host platform's enum of a sharding task's warning statuses.
 * Its keys are what the sharding records store.
 */
package kd.bos.xdb.enums;

public enum ShardTaskWarningStatusEnum {
    NORMAL("0"),
    TIMEOUT("1");

    private final String key;

    ShardTaskWarningStatusEnum(String key) {
        this.key = key;
    }

    public String getKey() {
        return key;
    }
}
