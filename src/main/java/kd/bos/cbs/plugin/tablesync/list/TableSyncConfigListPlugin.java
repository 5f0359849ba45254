/*
 * List of table copy configurations that guards and runs manual retry and resync. The resyncentity
 * and retryentity buttons only open a yes/no confirmation and cancel themselves; a Yes answer then
 * invokes retry or resync. Those operations load the first selected record in beforeDoOperation,
 * check its status, retry count and task id, and store a TableSyncBill in the operation parameters
 * keyed by the id. afterDoOperation takes that bill back, passes it to a handler and refreshes the
 * list. The list is sorted by id descending, and route columns show instance names.
 */
package kd.bos.cbs.plugin.tablesync.list;

import com.alibaba.fastjson.JSONObject;

import java.util.HashMap;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.cbs.plugin.entitysync.EntitySyncConfigUtil;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.datamodel.events.PackageDataEvent;
import kd.bos.entity.list.column.ComboColumnDesc;
import kd.bos.entity.property.ComboProp;
import kd.bos.entitysync.common.SyncStatusEnum;
import kd.bos.entitysync.service.Hanlder;
import kd.bos.entitysync.service.HanlderFactory;
import kd.bos.entitysync.service.TableHandler;
import kd.bos.entitysync.task.entity.TableSyncBill;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.plugin.AbstractListPlugin;

/**
 * @description 表复制配置列表界面插件
 */
public class TableSyncConfigListPlugin extends AbstractListPlugin {

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        FormOperate op = (FormOperate)args.getSource();
        String operateKey = op.getOperateKey();
        // The button operation is always cancelled. Work starts only from confirmCallBack, matched
        // by the callback id given here.
        if ("resyncentity".equals(operateKey)) {
            String confirmTip = ResManager.loadKDString("重新同步会将目标库中该表的所有数据清除，再重新全量同步，是否确认重新同步?", "TableSyncConfigListPlugin_7", "bos-cbs-plugin", new Object[0]);
            ConfirmCallBackListener confirmCallBackListener = new ConfirmCallBackListener("entityresync");
            this.getView().showConfirm(confirmTip, MessageBoxOptions.YesNo, ConfirmTypes.Default, confirmCallBackListener);
            args.setCancel(true);
        } else if ("retryentity".equals(operateKey)) {
            String confirmTip = ResManager.loadKDString("如果表同步曾经启用失败，再次重试时，会重新启用表可能导致重复创建复制槽，可能影响性能，是否确认重试?", "EntitySyncConfigEditPlugin_4", "bos-cbs-plugin", new Object[0]);
            ConfirmCallBackListener confirmCallBackListener = new ConfirmCallBackListener("entityretry");
            this.getView().showConfirm(confirmTip, MessageBoxOptions.YesNo, ConfirmTypes.Default, confirmCallBackListener);
            args.setCancel(true);
        } else if ("retry".equals(operateKey) || "resync".equals(operateKey)) {
            // Only the first selected row is used; any other selected rows are ignored.
            Long id = (Long) op.getListSelectedData().get(0).getPrimaryKeyValue();
            TableSyncBill bill = new TableSyncBill();
            try (DataSet dataSet = DB.queryDataSet(
                    "TableSyncConfigListPlugin", DBRoute.basedata,
                    "select fid,ftargetroute,fsourceroute,fretrycount,fsyncstatus,ftable,ftaskid from t_cbs_tablesyncconfig where fid =?",
                    new Object[] { id })) {
                // If no row exists, the operation is cancelled with a tip. Otherwise the loop
                // copies the columns into the bill, keeping the values of the last row read.
                if (!dataSet.hasNext()) {
                    this.getView().showTipNotification(ResManager.loadKDString("id为\"%1$s\"的记录不存在。", "TableSyncConfigListPlugin_1", "bos-cbs-plugin", new Object[]{id}));
                    args.setCancel(true);
                    return;
                }
                Integer retryCount = null;
                String syncStatus = null;
                String taskId = null;
                while(dataSet.hasNext()) {
                    Row row = dataSet.next();
                    retryCount = row.getInteger("fretrycount");
                    syncStatus = row.getString("fsyncstatus");
                    bill.setSyncStatus(syncStatus == null ? null : syncStatus.trim());
                    bill.setId(id);
                    bill.setTargetRoute(row.getString("ftargetroute"));
                    bill.setSourceRoute(row.getString("fsourceroute"));
                    bill.setTable(row.getString("ftable"));
                    taskId = row.getString("ftaskid");
                    bill.setTaskID(taskId);
                }
                // Retry passes when the status is blank, or when the status is failed and the
                // retry count is null or at least 5. For example, failed with count 3 is refused
                // and failed with count 5 passes.
                if ("retry".equals(operateKey)) {
                    if (syncStatus != null && syncStatus.trim().length() > 0 &&
                            !SyncStatusEnum.FAILED.getStatus().equals(syncStatus.trim())) {
                        this.getView().showTipNotification(ResManager.loadKDString("只有状态为同步失败的记录才能重试。", "TableSyncConfigListPlugin_2", "bos-cbs-plugin", new Object[0]));
                        args.setCancel(true);
                        return;
                    }else if (syncStatus != null && syncStatus.trim().length() > 0 &&
                            SyncStatusEnum.FAILED.getStatus().equals(syncStatus.trim()) && retryCount !=null && retryCount < 5) {
                        this.getView().showTipNotification(ResManager.loadKDString("目前定时重试次数为\"%1$s\"次，只有定时重试5次的失败记录才能进行手动重试。", "TableSyncConfigListPlugin_3", "bos-cbs-plugin", new Object[]{retryCount}));
                        args.setCancel(true);
                        return;
                    }
                } else {
                    // Resync needs a finished or blank status plus a non-blank task id from the
                    // sync tool, so a finished record without a task id is refused.
                    if (syncStatus != null && syncStatus.trim().length() > 0 &&
                            !SyncStatusEnum.FINISHED.getStatus().equals(syncStatus.trim())) {
                        this.getView().showTipNotification(ResManager.loadKDString("只有同步状态为\"同步完成\"的记录才能重新同步。", "TableSyncConfigListPlugin_4", "bos-cbs-plugin", new Object[0]));
                        args.setCancel(true);
                        return;
                    }else if (taskId == null || taskId.trim().length() == 0) {
                        this.getView().showTipNotification(ResManager.loadKDString("该条记录没有同步工具生成的TaskId，无法重新同步。", "TableSyncConfigListPlugin_5", "bos-cbs-plugin", new Object[0]));
                        args.setCancel(true);
                        return;
                    }
                }
                Map<String, Object> parameter = op.getParameter();
                // The bill reaches afterDoOperation through the operation parameters, keyed by the
                // id's string form, e.g. "1024".
                parameter.put(String.valueOf(id), bill);
            }
        }
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
        super.confirmCallBack(messageBoxClosedEvent);
        // Only a Yes answer runs the operation. The invoked retry or resync then goes through the
        // checks in beforeDoOperation.
        if (messageBoxClosedEvent.getResult() == MessageBoxResult.Yes) {
            if(messageBoxClosedEvent.getCallBackId().equals("entityretry")) {
                this.getView().invokeOperation("retry");
            }else if(messageBoxClosedEvent.getCallBackId().equals("entityresync")) {
                this.getView().invokeOperation("resync");
            }
        }
    }


    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        FormOperate op = (FormOperate)args.getSource();
        String operateKey = op.getOperateKey();
        // Retry goes through the generic handler, with flags marking a manual button retry rather
        // than a task run. Resync reinitialises the table through TableHandler. Both look up the
        // bill by the first selected row's id, the same key used when it was stored.
        if ("retry".equals(operateKey)) {
            Hanlder handler = HanlderFactory.getHandler();
            Map<String, Object> parameter = op.getParameter();
            Long id = (Long) op.getListSelectedData().get(0).getPrimaryKeyValue();
            Map<String, Object> params = new HashMap<String, Object>(2);
            params.put("isFromTask",false);
            params.put("retryButton", true);
            handler.handleRetry((TableSyncBill)parameter.get(String.valueOf(id)), params);
            // Reloads the list once the bill has been handed over.
            this.getView().invokeOperation("refresh");
        } else if ("resync".equals(operateKey)) {
            Map<String, Object> parameter = op.getParameter();
            Long id = (Long) op.getListSelectedData().get(0).getPrimaryKeyValue();
            TableHandler handler = new TableHandler();
            handler.reinitTable((TableSyncBill)parameter.get(String.valueOf(id)));
            this.getView().invokeOperation("refresh");
        }
    }

    @Override
    public void setFilter(SetFilterEvent e) {
        // 设置排序规则 按照id倒序
        e.setOrderBy("id desc");
    }

    @Override
    public void packageData(PackageDataEvent e) {
        try {
            Object source = e.getSource();
            if (source instanceof ComboColumnDesc) {
                ComboProp comboProp = ((ComboColumnDesc) source).getComboProp();
                Map<String, JSONObject> dbInstanceMap = EntitySyncConfigUtil.getDbInstanceMap();
                if ("targetroute".equals(comboProp.getName()) || "sourceroute".equals(comboProp.getName())) {
                    String route = (String)comboProp.getValue(e.getRowData());
                    JSONObject object = dbInstanceMap.get(route);
                    if (object != null) {
                        String name = object.getString("name");
                        e.setFormatValue(name);
                    }
                }
            }
        } catch (Exception ignored) {}
    }
}
