/*
 * Stand-in for the host platform's archive manager: tells whether the archive engine still runs a
 * task of a rule (config) or of a plan (schema). It answers from the archive task records
 * (bos_cbs_archi_task) in the entity store: a task whose taskstatus is waiting ("0") or running
 * ("1") has not ended.
 */
package kd.bos.archive;

import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class ArchiveManager {

    private static final ArchiveManager INSTANCE = new ArchiveManager();

    private static final String[] UNFINISHED = {"0", "1"};

    private ArchiveManager() {
    }

    public static ArchiveManager get() {
        return INSTANCE;
    }

    /** Whether every task of the rule has ended. */
    public boolean checkConfigEnd(Long configId) {
        return !hasUnfinished("configid", configId);
    }

    /** Whether every task of the plan has ended. */
    public boolean checkScheduleEnd(long schemaId) {
        return !hasUnfinished("scheduleid", schemaId);
    }

    private boolean hasUnfinished(String field, Object id) {
        QFilter filter = new QFilter(field, "=", id).and("taskstatus", "in", UNFINISHED);
        return QueryServiceHelper.exists("bos_cbs_archi_task", filter.toArray());
    }
}
