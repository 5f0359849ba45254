/*
 * Base of the table-sharding config and config-template forms. It registers the toolbar's item
 * clicks for its subclasses, and handles the three pickers of the config: the sharding fields
 * (bos_cbs_shard_fields, which returns the comma-joined field names), the strategy
 * (bos_cbs_shard_strategy, which returns a map of the strategy code "strategy" and its name
 * "strategyzh_cn") and the strategy parameters (bos_cbs_shard_params, which returns their text).
 * When the task tab (bos_cbs_shard_task) closes, the form is refreshed.
 */
package kd.bos.cbs.plugin.sharding.edit;

import java.util.EventObject;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.events.ClosedCallBackEvent;

public abstract class ShardingConfigBasePlugin extends ShardingCommonPlugin {

    private static final String FIELDS_FORM_CALL_BACK = "FIELDS_FORM_CALL_BACK";
    private static final String STRATEGY_FORM_CALL_BACK = "STRATEGY_FORM_CALL_BACK";
    private static final String PARAMS_FORM_CALL_BACK = "PARAMS_FORM_CALL_BACK";
    private static final String TASK_FORM_CALL_BACK = "TASK_FORM_CALL_BACK";

    @Override
    public void registerListener(EventObject e) {
        addItemClickListeners("toolbarap");
        addClickListeners("shardingfields", "strategyzh_cn", "strategyparams");
    }

    @Override
    public void click(EventObject evt) {
        String key = ((Control) evt.getSource()).getKey();
        Map<String, String> entity = getSelectedEntityNumberAndNameMap();
        FormShowParameter fsp = new FormShowParameter();
        fsp.getOpenStyle().setShowType(ShowType.Modal);
        if ("shardingfields".equals(key)) {
            if (entity.isEmpty()) {
                getView().showMessage(ResManager.loadKDString("请先选择分片表单。", "ShardingConfigBasePlugin_0",
                    "bos-cbs-plugin"));
                return;
            }
            entity.put("shardingfields", (String) getModel().getValue("shardingfields"));
            fsp.setFormId("bos_cbs_shard_fields");
            fsp.setCustomParam("shardEntityInfoMap", entity);
            fsp.setCloseCallBack(new CloseCallBack(this, FIELDS_FORM_CALL_BACK));
        } else if ("strategyzh_cn".equals(key)) {
            fsp.setFormId("bos_cbs_shard_strategy");
            fsp.setCustomParam("strategy", getModel().getValue("strategy"));
            fsp.setCloseCallBack(new CloseCallBack(this, STRATEGY_FORM_CALL_BACK));
        } else if ("strategyparams".equals(key)) {
            fsp.setFormId("bos_cbs_shard_params");
            fsp.setCustomParam("strategy", getModel().getValue("strategy"));
            fsp.setCustomParam("strategyparams", getModel().getValue("strategyparams"));
            fsp.setCloseCallBack(new CloseCallBack(this, PARAMS_FORM_CALL_BACK));
        } else {
            return;
        }
        getView().showForm(fsp);
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent e) {
        if (TASK_FORM_CALL_BACK.equals(e.getActionId())) {
            getView().invokeOperation("refresh");
            return;
        }
        Object returnData = e.getReturnData();
        if (returnData == null) {
            return;
        }
        switch (e.getActionId()) {
            case FIELDS_FORM_CALL_BACK:
                getModel().setValue("shardingfields", returnData);
                break;
            case STRATEGY_FORM_CALL_BACK:
                // strategy first: the strategy name's change handler reads it
                getModel().setValue("strategy", ((Map<?, ?>) returnData).get("strategy"));
                getModel().setValue("strategyzh_cn", ((Map<?, ?>) returnData).get("strategyzh_cn"));
                break;
            case PARAMS_FORM_CALL_BACK:
                getModel().setValue("strategyparams", returnData);
                break;
            default:
                break;
        }
    }
}
