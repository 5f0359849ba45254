/*
 * Writes an operation-log entry for an operation done in a form: the entity, the operation, its
 * description, the organisation and bill number, the current user and time, with the description's
 * resource key and arguments so that the host can render it in other languages.
 */
package kd.bos.cbs.plugin.tools;

import java.util.Date;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.resource.promptenum.MultiLangEnumBridge;
import kd.bos.form.IFormView;
import kd.bos.log.api.AppLogInfo;
import kd.bos.servicehelper.log.LogServiceHelper;

public class OperateLogUtil {

    private OperateLogUtil() {
    }

    public static void insertSimpleOperateLog(IFormView view, String entityNumber, String opName, String opDesc,
        long orgId, String billNo, MultiLangEnumBridge descTemplate, Object... descArgs) {
        AppLogInfo log = new AppLogInfo();
        log.setUserID(RequestContext.get().getCurrUserId());
        log.setOrgID(orgId);
        log.setFormID(view.getFormShowParameter().getFormId());
        log.setBizObjID(entityNumber);
        log.setOpName(opName);
        log.setOpDescription(opDesc);
        log.setBillNo(billNo);
        log.setDescResourceID(descTemplate.getResourceID());
        log.setDescArgs(descArgs);
        log.setOpTime(new Date());
        LogServiceHelper.addLog(log);
    }
}
