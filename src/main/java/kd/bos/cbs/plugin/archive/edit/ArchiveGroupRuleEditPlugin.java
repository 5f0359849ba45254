/*
 * Backs the archive group rule edit form. Before a save runs, it sets the status field to "C" so
 * the record is saved with that value. After the save operation returns, and when the cancel
 * button is clicked, it clears the changed flag and closes the form. It also clears the flag
 * whenever the form is about to close, so closing never asks about unsaved data. Each edit of the
 * number field is checked against the stored group rules, and a number already in use is rejected.
 */
package kd.bos.cbs.plugin.archive.edit;

import java.util.EventObject;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.control.Button;
import kd.bos.form.control.Control;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class ArchiveGroupRuleEditPlugin extends AbstractFormPlugin {
    @Override
    public void registerListener(EventObject e) {
        // The cancel button has to be registered here, or click never receives its events.
        Button btnCancel = this.getView().getControl("btn_cancel");
        btnCancel.addClickListener(this);

    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        FormOperate op = (FormOperate) args.getSource();
        String operateKey = op.getOperateKey();
        IDataModel model = this.getModel();
        if ("save".equals(operateKey)) {
            // Setting the status before the operation runs means the value is part of the data
            // being saved.
            model.setValue("status", "C");
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        String operateKey = args.getOperateKey();
        if ("save".equals(operateKey)) {
            // The flag is cleared first so that the close operation does not treat the just-saved
            // form as holding unsaved changes.
            this.getModel().setDataChanged(false);
            this.getView().invokeOperation("close");
        }
    }

    @Override
    public void click(EventObject evt) {
        Control evtSource = (Control) evt.getSource();
        String key = evtSource.getKey();
        if ("btn_cancel".equals(key)) {
            this.getModel().setDataChanged(false);
            this.getView().invokeOperation("close");
        }
    }


    @Override
    public void beforeClosed(BeforeClosedEvent e) {
        // Covers every way of closing, including the window's own close, and not just the cancel
        // and save paths.
        this.getModel().setDataChanged(false);
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        IDataModel model = this.getModel();

        // Only edits to the number field trigger the lookup, which matches any other stored rule
        // whose number equals the new value.
        if ("number".equals(e.getProperty().getName())) {
            // 判断编码是否重复
            boolean exists = QueryServiceHelper.exists("bos_cbs_archi_group_rule", new QFilter[]{new QFilter("number", "=", model.getValue("number")),
                    new QFilter("id", "!=", model.getDataEntity().getPkValue())});
            if (exists) {
                this.getView().showMessage(ResManager.loadKDString("编码[%s]已存在，请不要重复添加。",
                        "ArchiveGroupRuleTreeListPlugin_1", "bos-cbs-plugin", model.getValue("number")));
                // Clearing the field makes the user enter a different number instead of keeping
                // the duplicate.
                this.getModel().setValue("number", null);
            }
        }
    }
}
