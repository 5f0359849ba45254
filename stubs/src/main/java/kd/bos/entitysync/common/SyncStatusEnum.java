/*
 * Stand-in for the host platform's sync statuses: the stored status text and a description.
 */
package kd.bos.entitysync.common;

public enum SyncStatusEnum {
    PREPARE("PREPARE", "准备"),
    RUNNING("RUNNING", "运行中"),
    FINISHED("FINISHED", "完成"),
    FAILED("FAIL", "失败"),
    UNCONFIG("UNCONFIG", "未配置");

    private final String status;
    private final String desc;

    SyncStatusEnum(String status, String desc) {
        this.status = status;
        this.desc = desc;
    }

    public String getStatus() {
        return status;
    }

    public String getDesc() {
        return desc;
    }

    /** The constant whose status is the given text, or null. */
    public static SyncStatusEnum valueOfStatus(String status) {
        for (SyncStatusEnum value : values()) {
            if (value.status.equals(status)) {
                return value;
            }
        }
        return null;
    }
}
