/*
 * Edit-form plugin for a data-clean configuration: the user picks an entity, a filter type and a
 * condition, then saves, enables or disables the record. Choosing an entity checks it against
 * existing configurations and resets the condition, and setFilterType decides which filter types
 * the user may choose. Clicking the condition field opens a modal condition dialog, and
 * closedCallBack stores the JSON it returns in "condition" and a readable form in "conditiondesc".
 * The condition is a JSON object keyed by filter type, such as {"bill": "..."} or {"custom":
 * "class name"}, which beforeBindData, save checks and the operation log all read back by the
 * current "filtertype".
 */
package kd.bos.cbs.plugin.archive.edit;

import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.archive.ArchiveManager;
import kd.bos.archive.ArchiveReflectUtil;
import kd.bos.archive.enums.ArchiveConfigFilterTypeEnum;
import kd.bos.archive.service.config.ArchiveServiceConfig;
import kd.bos.archive.task.service.elasticsearch.LogEntityQFilterUtil;
import kd.bos.archive.task.service.elasticsearch.config.ESConfig;
import kd.bos.cbs.plugin.archive.common.constant.ArchiveConstant;
import kd.bos.cbs.plugin.archive.common.util.ArchiveFormUtils;
import kd.bos.cbs.plugin.archive.common.util.ArchiveOperateLog;
import kd.bos.cbs.plugin.archive.common.util.ConditionParseUtil;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.RefEntityType;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.util.StringUtils;

/**
 * 清理配置管理
 *
 */
public class ArchiveCleanEditPlugin extends AbstractFormPlugin
    implements ArchiveConstant {

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        this.addItemClickListeners("tbmain");
        this.addClickListeners("conditiondesc");

        // Restricts the entity picker: unless ArchiveServiceConfig allows cleaning every entity,
        // the F7 list only offers entities whose modeltype is LogBillFormModel.
        BasedataEdit entitynumber = this.getView().getControl("entitynumber");
        entitynumber.addBeforeF7SelectListener(new BeforeF7SelectListener() {
            @Override
            public void beforeF7Select(BeforeF7SelectEvent evt) {
                ListShowParameter formShowParameter = (ListShowParameter)evt.getFormShowParameter();
                ListFilterParameter listFilterParameter = formShowParameter.getListFilterParameter();
                List<QFilter> qFilters =  listFilterParameter.getQFilters();
                if (!ArchiveServiceConfig.isEnableAllEntityClean()) {
                    qFilters.add(new QFilter("modeltype","=","LogBillFormModel"));
                }
            }
        });
    }


    @Override
    public void afterCreateNewData(EventObject e) {
        // New records start with movingtype "1", the value propertyChanged also restores;
        // configurations with "0" or "2" for the same entity block this form.
        this.getModel().setValue("movingtype", "1");
    }

    @Override
    public void beforeBindData(EventObject e) {
        // On reopening a saved record, rebuilds the filter-type state and, for "bill", regenerates
        // the description text from the stored JSON; other filter types keep the stored
        // description.
        DynamicObject entityNumber = getModel().getDataEntity().getDynamicObject("entitynumber");
        if (entityNumber != null) {
            String number = entityNumber.getString("number");

            setFilterType(number);

            DynamicObject dataEntity = getModel().getDataEntity();
            String filterType = dataEntity.getString("filtertype");
            String condition = dataEntity.getString("condition");
            JSONObject jsonObject = JSONObject.parseObject(condition);
            if (filterType.equalsIgnoreCase("bill") && null != jsonObject) {
                QFilter qFilter = ConditionParseUtil.parse2QFilter(number, jsonObject.getString(filterType));
                this.getModel().setValue("conditiondesc", qFilter.toString());
            }
        }
    }

    @Override
    public void click(EventObject evt) {
        Control source = (Control)evt.getSource();
        String key = source.getKey();
        IFormView view = this.getView();
        if ("conditiondesc".equals(key)) {
            // 设置条件
            Map<String, String> entityInfoInMap = this.getSelectedEntityInfoInMap();
            if (entityInfoInMap.isEmpty()) {
                view.showTipNotification(ResManager.loadKDString("请先选择清除实体。", "ArchiveCleanEditPlugin_0", "bos-cbs-plugin", new Object[0]));
                return;
            }
            // 基于filter type 不同，展示页面也不同
            final String filterType = (String)this.getModel().getValue("filtertype");
            if (StringUtils.isEmpty(filterType)) {
                view.showTipNotification(ResManager.loadKDString("请先选择条件类型。", "ArchiveCleanEditPlugin_1", "bos-cbs-plugin", new Object[0]));
                return;
            }
            FormShowParameter fsp = new FormShowParameter();
            fsp.setFormId("bos_cbs_archi_condition");
            fsp.getOpenStyle().setShowType(ShowType.Modal);
            fsp.setCaption(ResManager.loadKDString("清除条件","ArchiveCleanEditPlugin_3", "bos-cbs-plugin", new Object[0]));
            // The dialog receives the entity number and name, the full stored condition JSON and
            // the current filter type; its result comes back through closedCallBack under the
            // action id "CONDITION_FORM_CALL_BACK".
            fsp.getCustomParams().put("conditionParams", entityInfoInMap);
            fsp.getCustomParams().put("condition", this.getModel().getValue("condition"));
            fsp.getCustomParams().put("filtertype", this.getModel().getValue("filtertype"));
            fsp.setCloseCallBack(new CloseCallBack(this, "CONDITION_FORM_CALL_BACK"));
            view.showForm(fsp);
        }

    }



    /**
     * Reads number and name through the entity type's own number and name properties, taking the
     * name in the current locale; returns an empty map when "entitynumber" is null.
     */
    private Map<String, String> getSelectedEntityInfoInMap() {
        Map<String, String> ret = new HashMap<>(2);
        DynamicObject curBill = (DynamicObject)this.getModel().getValue("entitynumber");
        if (curBill != null) {
            RefEntityType rdType = (RefEntityType)curBill.getDataEntityType();
            ret.put("number",(String)curBill.get(rdType.getNumberProperty()));
            ret.put("name",((ILocaleString)curBill.get(rdType.getNameProperty())).getLocaleValue());
        }
        return ret;
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        String property = e.getProperty().getName();
        IDataModel model = this.getModel();
        if ("entitynumber".equals(property)) {
            // Clearing the field below fires this handler again with a null value, which stops at
            // this check.
            DynamicObject archiveBillSet = model.getDataEntity().getDynamicObject("entitynumber");
            if (archiveBillSet == null) {
                return;
            }

            String number = archiveBillSet.getString("number");

            // The configuration table is shared: if any configuration for this entity has
            // movingtype "0" or "2", the entity is refused and the field is cleared.
            if (ORM.create().exists(
                "bos_cbs_archi_config",
                new QFilter("entitynumber","=",number),
                new QFilter("movingtype","in",new String[]{"0","2"}))) {
                this.getView().showMessage(ResManager.loadKDString("该单据已配置数据归档，无法进行数据清理配置。",
                    "ArchiveCleanEditPlugin_8", "bos-cbs-plugin", new Object[0]));
                model.setValue("entitynumber", null);
                return;
            }

            String name = archiveBillSet.getString("name");

            model.setValue("number", number);
            model.setValue("name", name);

            // A new entity invalidates any earlier condition, so condition and description are
            // cleared and movingtype is set back to "1".
            model.setValue("condition", null);
            model.setValue("conditiondesc", null);
            model.setValue("movingtype", "1");

            setFilterType(number);

        }else if ("filtertype".equals(property)) {
            // A condition is stored per filter type, so switching type discards it.
            this.getModel().setValue("condition", null);
            this.getModel().setValue("conditiondesc", null);
        }
    }

    /**
     * Log entities get a fixed, disabled filter type: "elasticsearch" when the ES log server is
     * enabled, otherwise "bill". Other entities get an enabled combo limited to "bill" and
     * "custom", and their current value is left as it is.
     */
    private void setFilterType(String number) {
        boolean isESForm = ArchiveReflectUtil.isLogEntity(number);
        boolean isESServer = ESConfig.getDcESServer().isEslogEnable();
        if (isESForm && isESServer) {
            this.getView().setEnable(false, "filtertype");
            this.getModel().setValue("filtertype", ArchiveConfigFilterTypeEnum.ELASTICSEARCH.getKey());
        }else if (isESForm) {
            this.getView().setEnable(false, "filtertype");
            this.getModel().setValue("filtertype", ArchiveConfigFilterTypeEnum.BILL.getKey());
        }else {
            ComboEdit comboEdit = this.getControl("filtertype");
            List<ComboItem> comboItems = new ArrayList<>(8);
            ComboItem bill = new ComboItem(new LocaleString(ResManager.loadKDString("单据","ArchiveCleanEditPlugin_4", "bos-cbs-plugin", new Object[0]))
                , "bill");
            ComboItem custom = new ComboItem(new LocaleString(ResManager.loadKDString("自定义", "ArchiveCleanEditPlugin_5",
                "bos-cbs-plugin", new Object[0])), "custom");
            comboItems.add(bill);
            comboItems.add(custom);
            comboEdit.setComboItems(comboItems);
            this.getView().setEnable(true, "filtertype");
        }
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        IDataModel model = this.getModel();
        String actionId = closedCallBackEvent.getActionId();
        String retData = (String)closedCallBackEvent.getReturnData();
        // Null return data means the dialog closed without OK, so the condition is left unchanged.
        if (retData == null) {
            return;
        }
        switch (actionId) {
            case "CONDITION_FORM_CALL_BACK":
                String filterType = (String)model.getValue("filtertype");
                JSONObject jsonObject = JSONObject.parseObject(retData);
                if (!jsonObject.isEmpty()) {
                    // A "custom" key means a plugin class was chosen; its description becomes
                    // "customClass:" plus the class name, e.g. "customClass:a.b.MyPlugin".
                    if (jsonObject.getString("custom") != null) {
                        model.setValue("conditiondesc", "customClass:"+jsonObject.getString("custom"));
                    }else {
                        String condition = jsonObject.getString(filterType);
                        // The dialog returns an empty string when the filter grid has no rows,
                        // e.g. {"bill":""}; that clears the condition instead of storing it.
                        if (StringUtils.isEmpty(condition)) {
                            this.getView().showTipNotification(ResManager.loadKDString("未设置条件或条件值，请重新配置清除条件。", "ArchiveCleanEditPlugin_2", "bos-cbs-plugin", new Object[0]));
                            model.setValue("condition", null);
                            return;
                        }
                        model.setValue("conditiondesc", ConditionParseUtil.parse2QFilter((String)model.getValue("number"),condition).toString());
                    }
                    // The whole returned JSON is stored, not just the value for the current type,
                    // so beforeBindData and afterDoOperation can look it up by filter type later.
                    model.setValue("condition", retData);
                }
                break;
            default:
                break;
        }
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs e) {
        FormOperate op = (FormOperate)e.getSource();
        String operateKey = op.getOperateKey();
        IFormView view = this.getView();
        IDataModel model = this.getModel();
        if ("disable".equals(operateKey) || "enable".equals(operateKey)) {
            // Enable and disable work only on a record that already exists in
            // bos_cbs_archi_config, so an unsaved form is refused before its "enable" value is
            // checked.
            Long id = (Long)model.getDataEntity().getPkValue();
            if (!ORM.create().exists("bos_cbs_archi_config", id)) {
                view.showTipNotification(ResManager.loadKDString("请先保存配置。", "ArchiveConfigEditPlugin_6", "bos-cbs-plugin", new Object[0]));
                e.setCancel(true);
                return;
            }
            String enable = (String)model.getValue("enable");
            if (enable.equalsIgnoreCase("1") && "enable".equals(operateKey)) {
                view.showTipNotification(ResManager.loadKDString("数据已为可用状态。", "ArchiveConfigEditPlugin_35", "bos-cbs-plugin", new Object[0]));
                e.setCancel(true);
                return;
            }

            if (enable.equalsIgnoreCase("0") && "disable".equals(operateKey)) {
                view.showTipNotification(ResManager.loadKDString("数据已为禁用状态。", "ArchiveConfigEditPlugin_36", "bos-cbs-plugin", new Object[0]));
                e.setCancel(true);
                return;
            }

            if ("disable".equals(operateKey)) {
                // checkConfigEnd returning false means a scheduled task is still running this
                // configuration, so disabling is cancelled.
                boolean canUse = ArchiveManager.get().checkConfigEnd(id);
                if (!canUse) {
                    view.showTipNotification(ResManager.loadKDString("调度任务正在运行该配置，不允许操作。", "ArchiveConfigEditPlugin_5", "bos-cbs-plugin", new Object[0]));
                    e.setCancel(true);
                    return;
                }
            }

        }else if ("save".equals(operateKey)) {

            DynamicObject entityNumber = model.getDataEntity().getDynamicObject("entitynumber");
            if (entityNumber == null) {
                view.showTipNotification(ResManager.loadKDString("请先选择清除实体。", "ArchiveCleanEditPlugin_0", "bos-cbs-plugin", new Object[0]));
                e.setCancel(true);
                return;
            }
            String number = entityNumber.getString("number");
            // For log entities the saved condition must pass LogEntityQFilterUtil.verify, which
            // the message describes as an opdate range such as opdate <= end time; failing cancels
            // the save.
            if (ArchiveReflectUtil.isLogEntity(number)) {
                String condition = (String)model.getValue("condition");
                String filterType = (String)model.getValue("filtertype");

                JSONObject jsonObject = JSONObject.parseObject(condition);
                QFilter qFilter = ConditionParseUtil.parse2QFilter(number, jsonObject == null ? null : jsonObject.getString(filterType));
                if (!LogEntityQFilterUtil.verify(qFilter)) {
                    view.showTipNotification(ResManager.loadKDString("日志表单归档规则校验失败，需根据操作时间按区间归档，如opdate<=截止时间或开始时间<opdate<截止时间等。", "ArchiveConfigEditPlugin_18", "bos-cbs-plugin", new Object[0]));
                    e.setCancel(true);
                    return;
                }
            }
        }
    }

    @Override
    public void beforeClosed(BeforeClosedEvent e) {
        // 重置变更标识
        this.getModel().setDataChanged(false);
    }

    @Override
    public void afterDoOperation(final AfterDoOperationEventArgs afterDoOperationEventArgs) {
        // Runs after every operation and writes an operation-log entry describing the entity
        // number and its condition.
        IDataModel model = getModel();
        String number = (String)model.getValue("number");
        String condition = (String)model.getValue("condition");
        HashMap<String, String> map = ArchiveFormUtils.parseCondition(condition);
        String filterType = (String)model.getValue("filtertype");
        String conditionValue = map.get(filterType);
        String value;
        // Without an entity the condition part falls back to the number; with "custom" it is
        // "customClass:" plus the class; otherwise it is the QFilter text parsed from the stored
        // condition.
        if (model.getValue("entitynumber") == null) {
            value = (String)model.getValue("number");
        }
        else if ("custom".equals(filterType)) {
            value = "customClass:" + conditionValue;
        }
        else {
            final QFilter qFilter = ConditionParseUtil.parse2QFilter((String)model.getValue("number"), conditionValue);
            value = qFilter.toString();
        }
        // E.g. "CleanNumber:X\nCleanCondition:" followed by the condition text from above.
        final String opDesc = "CleanNumber:" + number + "\nCleanCondition:" + value;
        ArchiveOperateLog.insertOperateLog(afterDoOperationEventArgs, this.getModel().getDataEntityType().getName(), this.getModel().getDataEntityType().getDisplayName().getLocaleValue(), opDesc, this.getView(), false);
    }
}
