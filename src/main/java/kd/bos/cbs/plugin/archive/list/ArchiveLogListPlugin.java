/*
 * Shows archive logs for archive, unarchive and data-sync tasks, newest first. The list also
 * offers a clear-all toolbar operation that works in two steps. The operation shows a Yes/No
 * confirm tagged `clearBillLog`. Only a Yes answer to that tag truncates the log table, refreshes
 * the list and writes an operation log. The task-type filter applies only after the upgrade flag
 * is set.
 */
package kd.bos.cbs.plugin.archive.list;

import java.util.EventObject;
import java.util.HashSet;
import java.util.Set;

import kd.bos.archive.entity.ArchiveLogUpgradUtil;
import kd.bos.archive.enums.ArchiveTaskTypeEnum;
import kd.bos.cbs.plugin.tools.OperateLogUtil;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.resource.promptenum.MultiLangEnumBridge;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.orm.query.QFilter;

/***
 * 归档日志列表
 */
public class ArchiveLogListPlugin extends AbstractListPlugin {

    @Override
    public void setFilter(SetFilterEvent e) {
        //已升级新版数据归档
        if (ArchiveLogUpgradUtil.isUpgraded()) {
            // 归档的任务日志
            Set filterValues = new HashSet();
            filterValues.add(ArchiveTaskTypeEnum.ARCHIVE.getKey());
            filterValues.add(ArchiveTaskTypeEnum.UNARCHIVE.getKey());
            filterValues.add(ArchiveTaskTypeEnum.DATASYNC.getKey());
            // Links each log's `rootid` to the task record, so logs are filtered by the type of
            // their root task.
            QFilter qFilter = QFilter.join("rootid", "bos_cbs_archi_task.id", new QFilter("bos_cbs_archi_task.tasktype", "in", filterValues));
            e.getQFilters().add(qFilter);
        }
        // Ordering by `id` descending shows the newest entries first, with or without the task
        // filter.
        e.setOrderBy("id desc");
    }

    @Override
    public void registerListener(EventObject e) {
        // Registers item click listening on the `_toolbar_` control.
        this.addItemClickListeners("_toolbar_");
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        FormOperate source = (FormOperate) args.getSource();
        String itemKey = source.getOperateKey();
        // 清空日志
        if ("bar_clear".equals(itemKey)) {
            String confirmTip = ResManager.loadKDString("清空所有日志，是否确认？", "ArchiveLogListPlugin_0", "bos-cbs-plugin");
            ConfirmCallBackListener confirmCallBackListener = new ConfirmCallBackListener("clearBillLog");
            // Only the confirm is shown here; the clearing itself waits for the user's answer in
            // the callback.
            this.getView().showConfirm(confirmTip, MessageBoxOptions.YesNo, ConfirmTypes.Default, confirmCallBackListener);
        }
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
        super.confirmCallBack(messageBoxClosedEvent);
        // Both the Yes result and the `clearBillLog` tag are required, so other confirms on this
        // list never trigger the clear.
        if (messageBoxClosedEvent.getResult() == MessageBoxResult.Yes && messageBoxClosedEvent.getCallBackId().equals("clearBillLog")) {
            clearListData();
            String opDesc = ResManager.loadKDString("清空所有任务日志", "ArchiveLogListPlugin_2", "bos-cbs-plugin");
            MultiLangEnumBridge langEnumBridge = new MultiLangEnumBridge("清空所有任务日志", "ArchiveLogListPlugin_2", "bos-cbs-plugin");
            // The operation log is written after the table has already been emptied and the list
            // refreshed.
            OperateLogUtil.insertSimpleOperateLog(this.getView(), "bos_cbs_archi_log", "bar_clear", opDesc, RequestContext.get().getOrgId(), "bos_cbs_archi_log", langEnumBridge);
        }
    }

    private void clearListData() {
        // Truncate empties the whole table, whatever task-type filter the list currently shows.
        String sql = "truncate table t_cbs_archi_log ";
        DB.execute(DBRoute.basedata, sql, new Object[0]);
        // Refreshes the list so it shows the table as empty.
        this.getView().invokeOperation("refresh");
    }

}
