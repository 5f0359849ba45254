/*
 * Stand-in for the host platform's repeat modes of a schedule plan, as kept in the repeatmode
 * field of sch_schedule: NONE runs once.
 */
package kd.bos.schedule.api;

public enum RepeatModeEnum {

    NONE("n"),
    MINUTELY("mi"),
    HOURLY("h"),
    DAILY("d"),
    WEEKLY("w"),
    MONTHLY("m"),
    YEARLY("y");

    private final String value;

    RepeatModeEnum(String value) {
        this.value = value;
    }

    public static RepeatModeEnum of(String value) {
        for (RepeatModeEnum mode : values()) {
            if (mode.value.equals(value)) {
                return mode;
            }
        }
        return null;
    }
}
