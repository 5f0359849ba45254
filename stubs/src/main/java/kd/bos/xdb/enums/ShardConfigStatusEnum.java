/*
 * Stand-in for the host platform's enum of a sharding config's statuses.
 * Its keys are what the sharding records store.
 */
package kd.bos.xdb.enums;

public enum ShardConfigStatusEnum {
    DISABLE("0", "未启用"),
    ENABLE("1", "已启用"),
    ENABLING("2", "启用中"),
    ENABLING_LOG("3", "日志启用中"),
    DISANLING("4", "还原中"),
    MOVEINDEX("5", "索引迁移中"),
    ARCHIVEMOVE("6", "分库迁移中"),
    UNARCHIVEMOVE("7", "分库还原中");

    private final String key;
    private final String value;

    ShardConfigStatusEnum(String key, String value) {
        this.key = key;
        this.value = value;
    }

    public String getKey() {
        return key;
    }

    public String getValue() {
        return value;
    }

    /** The constant whose key is the given one, or null. */
    public static ShardConfigStatusEnum from(String key) {
        for (ShardConfigStatusEnum e : values()) {
            if (e.key.equals(key)) {
                return e;
            }
        }
        return null;
    }
}
