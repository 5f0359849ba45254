/*
 * Reaches the host scheduler for the archive plans: reads a plan's schedule (its repeat mode) and
 * runs the schedule job of a plan (bos_cbs_archi_schema) once, now. The job was made by the
 * schedule form with the task class ArchiveTask and the parameters {"ArchiveSchemaId": id}.
 */
package kd.bos.cbs.plugin.archive.common.util;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.exception.BosErrorCode;
import kd.bos.exception.KDException;
import kd.bos.orm.query.QFilter;
import kd.bos.schedule.api.PlanInfo;
import kd.bos.schedule.api.ScheduleService;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 归档调度计划工具类
 */
public class ArchiveScheduleUtils {

    private ArchiveScheduleUtils() {
    }

    /**
     * The schedule plan of that id, or null for an empty or unknown id.
     */
    public static PlanInfo getPlanInfo(String schedulePlanId) {
        if (StringUtils.isEmpty(schedulePlanId)) {
            return null;
        }
        return ScheduleService.get().getPlanInfo(schedulePlanId);
    }

    /**
     * Runs the job of the plan's schedule now. A plan without a schedule cannot run.
     */
    public static void execute(Object schemaPk) {
        DynamicObject schema = QueryServiceHelper.queryOne("bos_cbs_archi_schema", "number, scheduleplanid",
            new QFilter("id", "=", schemaPk).toArray());
        PlanInfo planInfo = schema == null ? null : getPlanInfo(schema.getString("scheduleplanid"));
        if (planInfo == null) {
            throw new KDException(BosErrorCode.bOS, String.format(ResManager.loadKDString("调度方案[%s]没有执行计划。",
                "ArchiveScheduleUtils_0", "bos-cbs-plugin"), schema == null ? schemaPk : schema.getString("number")));
        }
        ScheduleService.get().runNow(planInfo.getJobId());
    }
}
