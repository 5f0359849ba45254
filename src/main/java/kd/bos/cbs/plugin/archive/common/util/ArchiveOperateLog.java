/*
 * Writes the archive operation log (bos_cbs_archi_billlog): after a successful operation on an
 * archive form or list, one entry with the user, the entity and its caption, the operation and
 * the caller's description of what was done. Failed operations and those without a result (e.g.
 * close) are not logged.
 */
package kd.bos.cbs.plugin.archive.common.util;

import java.util.Date;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.IFormView;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * 归档操作日志
 */
public class ArchiveOperateLog {

    private ArchiveOperateLog() {
    }

    /**
     * Logs the operation of args, done in the view (a list when isList) on the entity.
     */
    public static void insertOperateLog(AfterDoOperationEventArgs args, String entityNumber, String entityName,
        String opDesc, IFormView view, boolean isList) {
        OperationResult result = args.getOperationResult();
        if (result == null || !result.isSuccess()) {
            return;
        }
        DynamicObject log = BusinessDataServiceHelper.newDynamicObject("bos_cbs_archi_billlog");
        log.set("username", RequestContext.get().getUserName());
        log.set("number", entityNumber);
        log.set("name", entityName);
        log.set("opname", args.getOperateKey());
        log.set("opdesc", opDesc);
        log.set("opdate", new Date());
        SaveServiceHelper.save(new DynamicObject[] {log});
    }
}
