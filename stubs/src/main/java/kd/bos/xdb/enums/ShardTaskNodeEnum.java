/*
 * Stand-in for the host platform's enum of a sharding task's nodes (the step it has reached;
 * key "1", the data move between them, is written by the task engine).
 * Its keys are what the sharding records store.
 */
package kd.bos.xdb.enums;

public enum ShardTaskNodeEnum {
    CLUSTERTBLOCK("0"),
    CLUSTERTBUNLOCK("2");

    private final String key;

    ShardTaskNodeEnum(String key) {
        this.key = key;
    }

    public String getKey() {
        return key;
    }
}
