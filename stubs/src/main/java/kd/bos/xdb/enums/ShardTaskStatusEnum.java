/*
 * Stand-in for the host platform's enum of a sharding task's statuses.
 * Its keys are what the sharding records store.
 */
package kd.bos.xdb.enums;

public enum ShardTaskStatusEnum {
    UNEXECUTED("0"),
    EXECUTING("1"),
    SUCCESS("2"),
    FAILED("3"),
    PAUSE("4"),
    TERMINATED("5");

    private final String key;

    ShardTaskStatusEnum(String key) {
        this.key = key;
    }

    public String getKey() {
        return key;
    }
}
