/*
 * Restricts a task list embedded in a sharding-configuration form to tasks whose entitynumber
 * matches one entity and whose config is the current record's primary key, and opens a chosen task
 * in its own tab. The same filter is built twice. beforeBindData sets it on the list directly.
 * setFilter adds it to the list's custom filters whenever the list queries, because
 * registerListener subscribes this plugin to the list. Closing an opened task triggers the refresh
 * operation so the list is reloaded.
 */
package kd.bos.cbs.plugin.sharding.edit;

import com.alibaba.fastjson.JSONObject;

import java.util.EventObject;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.CloseCallBack;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.events.SetFilterListener;
import kd.bos.list.BillList;
import kd.bos.orm.query.QFilter;

/**
 * 分库配置-查看任务插件
 */
public class ShardingConfigShowTaskEditPlugin extends ShardingCommonPlugin implements SetFilterListener {


    @Override
    public void beforeBindData(EventObject e) {
        // "config_billlistap" must match the control id used in registerListener, afterDoOperation
        // and the refresh command; renaming it in one place only detaches the filter or the detail
        // view.
        BillList taskList = this.getView().getControl("config_billlistap");
        JSONObject shardEntityInfoMap = this.getView().getFormShowParameter().getCustomParam("shardEntityInfoMap");
        QFilter qFilter = null;
        if(shardEntityInfoMap != null) {
            // Boolean.parseBoolean is true only for the text "true" in any case, so a missing key
            // gives null and counts as false; when both flags are true the archive branch wins.
            boolean isIndexMoveForm = Boolean.parseBoolean(shardEntityInfoMap.getString("indexMoveTask"));
            boolean isShardArchiForm = Boolean.parseBoolean(shardEntityInfoMap.getString("shardArchiTask"));
            if(isShardArchiForm) {
                qFilter = new QFilter("entitynumber", "=",
                        shardEntityInfoMap.getString("number")).and(new QFilter("config", "=", this.getModel().getDataEntity().getPkValue()));
            } else if(isIndexMoveForm) {
                qFilter = new QFilter("entitynumber", "=",
                        shardEntityInfoMap.getString("number")).and(new QFilter("config", "=", this.getModel().getDataEntity().getPkValue()));
            } else {
                // With neither flag true, e.g. both keys absent, the entity number comes from the
                // selection inherited from ShardingCommonPlugin instead of the parameter.
                qFilter = new QFilter("entitynumber", "=",
                        this.getSelectedEntityNumberAndNameMap().get("number")).and(new QFilter("config", "=", this.getModel().getDataEntity().getPkValue()));
            }
        } else {
            qFilter = new QFilter("entitynumber", "=",
                    this.getSelectedEntityNumberAndNameMap().get("number")).and(new QFilter("config", "=", this.getModel().getDataEntity().getPkValue()));
        }
        // Setting it before binding means the first load already shows only this config's tasks
        // for that entity.
        taskList.setFilter(qFilter);
    }

    @Override
    public void registerListener(EventObject e) {
        IFormView view = this.getView();
        BillList taskList = view.getControl("config_billlistap");
        // Without this subscription setFilter is never called, and later reloads of the list would
        // lose the entity and config conditions.
        taskList.addSetFilterListener(this);
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        String operateKey = afterDoOperationEventArgs.getOperateKey();
        if("showdetail".equals(operateKey)) {
            BillList taskList = this.getView().getControl("config_billlistap");
            // The task to open is identified by the primary key of the row currently selected in
            // the task list.
            Object primaryKeyValue =taskList.getCurrentSelectedRowInfo().getPrimaryKeyValue();
            BillShowParameter bsp = new BillShowParameter();
            // The task form opens for editing in a new main-window tab rather than as a dialog.
            bsp.setStatus(OperationStatus.EDIT);
            bsp.setFormId("bos_cbs_shard_task");
            bsp.getOpenStyle().setShowType(ShowType.MainNewTabPage);
            JSONObject shardEntityInfoMap = this.getView().getFormShowParameter().getCustomParam("shardEntityInfoMap");
            if(shardEntityInfoMap != null) {
                boolean isIndexMoveForm = Boolean.parseBoolean(shardEntityInfoMap.getString("indexMoveTask"));
                boolean isShardArchiForm = Boolean.parseBoolean(shardEntityInfoMap.getString("shardArchiTask"));
                // The caption follows the filter's precedence, archive before index move; with
                // neither flag the task form keeps its own caption.
                if (isShardArchiForm) {
                    bsp.setCaption(ResManager.loadKDString("水平分库任务","ShardingConfigShowTaskEditPlugin_1", "bos-cbs-plugin", new Object[0]));
                } else if (isIndexMoveForm) {
                    bsp.setCaption(ResManager.loadKDString("索引迁移任务","ShardingConfigShowTaskEditPlugin_0", "bos-cbs-plugin", new Object[0]));
                }
            }
            bsp.setPkId(primaryKeyValue);
            // This action id must equal the case handled in closedCallBack, which refreshes the
            // list once the task tab closes.
            bsp.setCloseCallBack(new CloseCallBack(this, "TASK_FORM_CALL_BACK"));
            this.getView().showForm(bsp);
        } else if("refresh".equals(operateKey)) {
            // Sends the client setGridFilter for the task list with an empty argument array;
            // closedCallBack reaches this branch by invoking refresh.
            this.getView().executeClientCommand("setGridFilter", new Object[]{"config_billlistap", new Object[0]});
        }
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        String actionId = closedCallBackEvent.getActionId();
        switch(actionId) {
            case "TASK_FORM_CALL_BACK":
                // Only this action id is handled; other callbacks fall through and do nothing.
                this.getView().invokeOperation("refresh");

        }
    }

    public void setFilter(SetFilterEvent setFilterEvent) {
        JSONObject shardEntityInfoMap = this.getView().getFormShowParameter().getCustomParam("shardEntityInfoMap");
        QFilter qFilter = null;
        if(shardEntityInfoMap != null) {
            boolean isIndexMoveForm = Boolean.parseBoolean(shardEntityInfoMap.getString("indexMoveTask"));
            boolean isShardArchiForm = Boolean.parseBoolean(shardEntityInfoMap.getString("shardArchiTask"));
            if(isShardArchiForm) {
                qFilter = new QFilter("entitynumber", "=",
                        shardEntityInfoMap.getString("number")).and(new QFilter("config", "=", this.getModel().getDataEntity().getPkValue()));
            } else if(isIndexMoveForm) {
                qFilter = new QFilter("entitynumber", "=",
                        shardEntityInfoMap.getString("number")).and(new QFilter("config", "=", this.getModel().getDataEntity().getPkValue()));
            } else {
                qFilter = new QFilter("entitynumber", "=",
                        this.getSelectedEntityNumberAndNameMap().get("number")).and(new QFilter("config", "=", this.getModel().getDataEntity().getPkValue()));
            }
        } else {
            qFilter = new QFilter("entitynumber", "=",
                    this.getSelectedEntityNumberAndNameMap().get("number")).and(new QFilter("config", "=", this.getModel().getDataEntity().getPkValue()));
        }
        // Appended to the event's custom filters rather than replacing them, so conditions added
        // elsewhere still apply.
        setFilterEvent.getCustomQFilters().add(qFilter);
    }
}
