/*
 * Stand-in for the host platform's scheduler. Plans (sch_schedule) and jobs (sch_job) are kept in
 * the entity store; their timing is not rebuilt. Running a job now records a host request
 * (schedule/dispatch) and runs the job's task class in this thread with the job's JSON parameters.
 */
package kd.bos.schedule.api;

import java.util.HashMap;
import java.util.Map;

import com.alibaba.fastjson.JSON;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.BosErrorCode;
import kd.bos.exception.KDException;
import kd.bos.host.HostRequests;
import kd.bos.schedule.executor.AbstractTask;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class ScheduleService {

    private static final ScheduleService INSTANCE = new ScheduleService();

    private ScheduleService() {
    }

    public static ScheduleService get() {
        return INSTANCE;
    }

    /** The plan of that id, or null when there is none. */
    public PlanInfo getPlanInfo(String planId) {
        DynamicObject plan = planId == null ? null : BusinessDataServiceHelper.loadSingle(planId, "sch_schedule");
        if (plan == null) {
            return null;
        }
        return new PlanInfo(planId, plan.getString("job_id"), RepeatModeEnum.of(plan.getString("repeatmode")));
    }

    /** Runs the job once, now. */
    public void runNow(String jobId) {
        DynamicObject job = BusinessDataServiceHelper.loadSingle(jobId, "sch_job");
        if (job == null) {
            throw new KDException(BosErrorCode.bOS, "No job " + jobId);
        }
        String params = job.getString("params");
        Map<String, Object> request = new HashMap<>();
        request.put("jobId", jobId);
        request.put("taskClassName", job.getString("taskclassname"));
        request.put("params", params);
        HostRequests.record("schedule", "dispatch", request);
        try {
            AbstractTask task = (AbstractTask) Class.forName(job.getString("taskclassname"))
                .getDeclaredConstructor().newInstance();
            task.execute(RequestContext.get(), params == null ? new HashMap<>() : JSON.parseObject(params));
        } catch (ReflectiveOperationException e) {
            throw new KDException(e, BosErrorCode.bOS, e.getMessage());
        }
    }
}
