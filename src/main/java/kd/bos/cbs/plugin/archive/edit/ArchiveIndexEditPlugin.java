/*
 * Backs the archive index edit form, which links an archive index to one entity and a set of index
 * fields. The entity is picked through the F7 of the entitynumber field, and the index fields
 * through a modal field chooser. Both child forms report back through closedCallBack, which tells
 * them apart by action id. An entity that already has an archive index is refused there before the
 * field is set. Once the entity has an apk table, afterBindData locks the index fields. Save and
 * save-and-new are cancelled while the number field is empty.
 */
package kd.bos.cbs.plugin.archive.edit;

import java.util.EventObject;
import java.util.Objects;

import kd.bos.cbs.plugin.archive.common.constant.ArchiveConstant;
import kd.bos.cbs.plugin.archive.common.util.ArchiveBillConfigUtils;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.query.impl.BaseData;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class ArchiveIndexEditPlugin extends AbstractFormPlugin implements ArchiveConstant, BeforeF7SelectListener {

    @Override
    public void registerListener(EventObject e) {
        // The indicesfields control is handled through click, which opens the chooser instead of
        // taking typed input.
        this.addClickListeners("indicesfields");
        BasedataEdit billSet = this.getView().getControl("entitynumber");
        // Registering here lets beforeF7Select attach a close callback to the entity picker.
        billSet.addBeforeF7SelectListener(this);
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        BaseData billInfo = ArchiveBillConfigUtils.getBaseData(this.getModel(), "entitynumber");
        // With no entity chosen there is nothing to check, so the controls keep their defaults.
        if (Objects.isNull(billInfo)) {
            return;
        }
        // When an apk table exists for the entity, the index fields can no longer be changed, and
        // the baritemap item is hidden.
        if (ArchiveBillConfigUtils.existsApkTable(billInfo.getNumber())) {
            this.getView().setEnable(false, "indicesfields");
            this.getView().setVisible(false, "baritemap");
        }
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Control formControl = (Control) evt.getSource();
        String key = formControl.getKey();
        IDataModel model = this.getModel();
        IFormView view = this.getView();
        BaseData billInfo = ArchiveBillConfigUtils.getBaseData(this.getModel(), "entitynumber");
        // This check runs before the key test, so no chooser opens until an entity has been
        // picked.
        if (billInfo == null) {
            // 请先选择归档单据。
            view.showTipNotification(ResManager.loadKDString("请先选择归档单据。", "ArchiveIndexEditPlugin_0", "bos-cbs-plugin"));
            return;
        }
        if ("indicesfields".equals(key)) {
            // The entity number tells the chooser which fields to list, and the current value is
            // passed along as "fields".
            showFieldChooseView(billInfo.getNumber(),model.getValue("indicesfields"));
        }

    }

    /**
     * 索引字段选择界面
     *
     * @param entityNumber 实体标识
     */
    private void showFieldChooseView(String entityNumber, Object selectedFields) {
        FormShowParameter fsp = new FormShowParameter();
        fsp.setFormId("bos_cbs_archi_fields");
        fsp.getOpenStyle().setShowType(ShowType.Modal);
        // Custom parameters are passed as strings, so the boolean goes in as "true" to ask for
        // multiple selection.
        fsp.getCustomParams().put("ismulti", Boolean.TRUE.toString());
        fsp.getCustomParams().put("entitynumber", entityNumber);
        fsp.getCustomParams().put("fields", selectedFields);
        fsp.setCaption(ResManager.loadKDString("归档索引","ArchiveIndexEditPlugin_1", "bos-cbs-plugin"));
        // The action id "indicesfields" sends the chooser's result to the matching branch of
        // closedCallBack.
        fsp.setCloseCallBack(new CloseCallBack(this, "indicesfields"));
        this.getView().showForm(fsp);
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        IDataModel model = this.getModel();
        IFormView view = this.getView();
        String actionId = closedCallBackEvent.getActionId();
        Object retData = closedCallBackEvent.getReturnData();
        // When a child form closes without returning data, both fields stay as they were.
        if (retData == null) {
            return;
        }
        if ("indicesfields".equals(actionId)) {
            model.setValue("indicesfields", retData);
        } else if ("entitynumber".equals(actionId)) {
            // Only the first selected row is used, and its number is checked for an existing
            // index.
            ListSelectedRow row = ((ListSelectedRowCollection) retData).get(0);
            String entityNumber = row.getNumber();
            if (isDuplicate(entityNumber)) {
                // 单据%s已存在归档索引，请不要重复添加。
                view.showTipNotification(ResManager.loadKDString("单据[%s]已存在归档索引，请不要重复添加。", "ArchiveIndexEditPlugin_2", "bos-cbs-plugin", entityNumber));
            } else {
                // The field stores the row's primary key rather than the number that was checked.
                model.setValue("entitynumber", row.getPrimaryKeyValue());
            }
        }
    }

    /**
     * 判断是否已存在指定实体的归档索引
     *
     * @param entityNumber 实体标识
     * @return boolean
     */
    private boolean isDuplicate(String entityNumber) {
        QFilter qFilter = new QFilter("entitynumber", "=", entityNumber);
        // Only the id column is loaded, because any matching record is enough to count as a
        // duplicate.
        DynamicObject object = BusinessDataServiceHelper.loadSingle("bos_cbs_archi_index", "id", new QFilter[]{qFilter});
        return Objects.nonNull(object);
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent e) {
        // 归档单据
        String fieldName = e.getProperty().getName();
        if (Objects.equals(fieldName, "entitynumber")) {
            FormShowParameter formShowParameter = e.getFormShowParameter();
            // The action id "entitynumber" sends the F7 selection to closedCallBack, where the
            // duplicate check runs.
            formShowParameter.setCloseCallBack(new CloseCallBack(this, "entitynumber"));
        }
    }

    @Override
    public void beforeClosed(BeforeClosedEvent e) {
        super.beforeClosed(e);
        // Turning off the change check and clearing the changed flag together means closing never
        // prompts to save.
        e.setCheckDataChange(false);
        this.getModel().setDataChanged(false);
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        FormOperate source = (FormOperate) args.getSource();
        String operateKey = source.getOperateKey();
        if ("save".equalsIgnoreCase(operateKey) || "saveandnew".equalsIgnoreCase(operateKey)) {
            // Both save keys are matched without regard to case, and a null number field cancels
            // the operation before it runs.
            Object entityObj = this.getModel().getValue("number");
            if (entityObj == null) {
                args.setCancel(true);
                getView().showMessage(ResManager.loadKDString("请选择正确的实体。", "ArchiveBillSetEditPlugin_7", "bos-cbs-plugin"));
            }
        }
    }
}
