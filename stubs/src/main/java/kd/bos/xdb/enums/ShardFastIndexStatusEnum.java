/*
 * Stand-in for the host platform's enum of a fast-index config's statuses.
 * Its keys are what the sharding records store.
 */
package kd.bos.xdb.enums;

public enum ShardFastIndexStatusEnum {
    CONFIGURABLE("0"),
    ENABLING("1");

    private final String key;

    ShardFastIndexStatusEnum(String key) {
        this.key = key;
    }

    public String getKey() {
        return key;
    }

    /** The constant whose key is the given one, or null. */
    public static ShardFastIndexStatusEnum from(String key) {
        for (ShardFastIndexStatusEnum e : values()) {
            if (e.key.equals(key)) {
                return e;
            }
        }
        return null;
    }
}
