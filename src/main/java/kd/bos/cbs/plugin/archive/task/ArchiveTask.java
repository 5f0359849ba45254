/*
 * The schedule task of the archive plans. The host scheduler runs it with the job's parameters
 * {"ArchiveSchemaId": id}; it hands that plan to the host's archive engine, which runs the plan's
 * dump, clean or sync rules.
 */
package kd.bos.cbs.plugin.archive.task;

import java.util.Map;

import kd.bos.archive.service.ArchiveService;
import kd.bos.context.RequestContext;
import kd.bos.exception.BosErrorCode;
import kd.bos.exception.KDException;
import kd.bos.schedule.executor.AbstractTask;

/**
 * 归档调度作业
 */
public class ArchiveTask extends AbstractTask {

    @Override
    public void execute(RequestContext requestContext, Map<String, Object> params) {
        Object schemaId = params.get("ArchiveSchemaId");
        if (schemaId == null) {
            throw new KDException(BosErrorCode.bOS, "ArchiveSchemaId is missing in the job parameters.");
        }
        ArchiveService.get().executeSchema(schemaId);
    }
}
