/*
 * Edits a sharding template record and closes itself after a successful save. Strategy parameters
 * become optional for date-based strategies. An entity that already has a template in
 * bos_cbs_shard_config_tpl is rejected; otherwise its number and name are copied into the record.
 * A save with changes stamps updatetime. preOpenForm passes configTemp as the string "true" to the
 * form being opened.
 */
package kd.bos.cbs.plugin.sharding.edit;

import java.util.Date;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.form.field.FieldEdit;
import kd.bos.form.operate.FormOperate;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;

/**
 * 分区模板编辑插件
 *
 */
public final class ShardingConfigTemplateEditConfig extends ShardingConfigBasePlugin {

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        IDataModel model = this.getModel();
        String property = e.getProperty().getName();
        // The trigger is the strategyzh_cn field, but the decision reads the current strategy
        // value; e.g. DateMonthStrategy clears must-input on strategyparams, any other strategy,
        // or none, sets it.
        if ("strategyzh_cn".equals(property)) {
            String strategy = (String)model.getValue("strategy");
            FieldEdit control = super.getControl("strategyparams");
            switch(strategy == null ? "" : strategy) {
                case "DateDayStrategy":
                case "DateMonthStrategy":
                case "DateYearStrategy":
                    control.setMustInput(false);
                    break;
                default:
                    control.setMustInput(true);
            }
        } else if ("entitynumber".equals(property)) {
            Map<String, String> numberAndNameMap = super.getSelectedEntityNumberAndNameMap();
            String entityNumber = numberAndNameMap.get("number");
            // The existence check runs only when an entity number was found; clearing the field
            // and returning keeps one template per entity and skips copying number and name.
            if(entityNumber != null && ORM.create().exists("bos_cbs_shard_config_tpl", new QFilter[]{
                    new QFilter("entitynumber", "=", entityNumber)})) {
                this.getView().showMessage(ResManager.loadKDString("单据%s已存在分片配置模板。","ShardingConfigTemplateEditConfig_0", "bos-cbs-plugin", new Object[] {entityNumber}));
                model.setValue("entitynumber", null);
                return;
            }
            // The template's number is set to the entity number itself, so the two stay equal.
            model.setValue("number", numberAndNameMap.get("number"));
            model.setValue("name", numberAndNameMap.get("name"));
        }
    }

    @Override
    public void preOpenForm(PreOpenFormEventArgs e) {
        e.getFormShowParameter().setCustomParam("configTemp","true");
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        FormOperate source = (FormOperate)args.getSource();
        String operateKey = source.getOperateKey();
        // super runs first; save is matched case-insensitively, and the timestamp is set only when
        // the model reports changes, so saving an unchanged record keeps its old updatetime.
        if ("save".equalsIgnoreCase(operateKey) && getModel().getDataChanged() ) {
            getModel().setValue("updatetime", new Date());
        }
    }
    
    @Override
    public void afterDoOperation(AfterDoOperationEventArgs e) {
        String operateKey = e.getOperateKey();
        OperationResult operationResult = e.getOperationResult();
        if ("save".equals(operateKey) && operationResult.isSuccess()) {
            // The success message goes to the parent view because this view is closed immediately
            // afterwards.
            this.getView().getParentView().showSuccessNotification(
            		ResManager.loadKDString("保存成功。","ShardingConfigTemplateEditConfig_1", "bos-cbs-plugin", new Object[0]));
            this.getView().invokeOperation("close");
        }
    }
}
