/*
 * Stand-in for the host platform's enum of the sharding task types.
 * Its keys are what the sharding records store.
 */
package kd.bos.xdb.enums;

public enum ShardTaskTypeEnum {
    SHARDENABLE("shardenable"),
    SHARDENABLE_LOG("shardenable_log"),
    SHARDDISABLE("sharddisable"),
    MOVEINDEX("moveindex"),
    SHARDARCHIVE("shardarchive"),
    SHARDUNARCHIVE("shardunarchive");

    private final String key;

    ShardTaskTypeEnum(String key) {
        this.key = key;
    }

    public String getKey() {
        return key;
    }

    /** The constant whose key is the given one, or null. */
    public static ShardTaskTypeEnum from(String key) {
        for (ShardTaskTypeEnum e : values()) {
            if (e.key.equals(key)) {
                return e;
            }
        }
        return null;
    }
}
