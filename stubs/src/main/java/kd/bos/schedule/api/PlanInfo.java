/*
 * Stand-in for the host platform's schedule plan: a sch_schedule record with the job it starts and
 * how it repeats.
 */
package kd.bos.schedule.api;

public class PlanInfo {

    private final String id;
    private final String jobId;
    private final RepeatModeEnum repeatMode;

    public PlanInfo(String id, String jobId, RepeatModeEnum repeatMode) {
        this.id = id;
        this.jobId = jobId;
        this.repeatMode = repeatMode;
    }

    public String getId() {
        return id;
    }

    public String getJobId() {
        return jobId;
    }

    public RepeatModeEnum getRepeatMode() {
        return repeatMode;
    }
}
