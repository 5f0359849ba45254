/*
 * Stand-in for the host platform's view of a list (form id bos_list): the list of its bill form
 * id's entity in the control "billlistap", whose events (setFilter, beforeCreateListDataProvider,
 * packageData, billListHyperLinkClick) go to the view's list plug-ins, which the view also adds as
 * item click listeners of the list's toolbar "toolbarap". An operation acts on the selected rows
 * (loaded from the entity store); new opens a new bill, refresh reloads the rows, and a delete
 * reloads them once afterDoOperation has been heard.
 */
package kd.bos.mvc.list;

import java.util.ArrayList;
import java.util.List;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.FormConfig;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.BillList;
import kd.bos.list.IListView;
import kd.bos.list.ListShowParameter;
import kd.bos.list.plugin.IListPlugin;
import kd.bos.mvc.form.FormView;
import kd.bos.orm.EntityStore;
import kd.bos.servicehelper.operation.OperationServiceHelper;

public class ListView extends FormView implements IListView {

    public ListView(ListShowParameter formShowParameter, FormConfig config, FormView parentView) {
        super(formShowParameter, config, parentView);
    }

    public BillList getBillList() {
        return getControl("billlistap");
    }

    @Override
    protected void pluginsCreated() {
        BillList list = getBillList();
        list.setBillFormId(getBillFormId());
        getPlugins().stream().filter(IListPlugin.class::isInstance).map(IListPlugin.class::cast).forEach(p -> {
            list.addSetFilterListener(p::setFilter);
            list.addCreateListDataProviderListener(p::beforeCreateListDataProvider);
            list.addPackageDataListener(p::packageData);
            list.addListHyperLinkClickListener(p::billListHyperLinkClick);
            ((AbstractFormPlugin) p).addItemClickListeners("toolbarap");
        });
    }

    @Override
    protected void bindControls() {
        super.bindControls();
        getBillList().load();
    }

    @Override
    protected String defaultControlType(String key) {
        return "billlistap".equals(key) ? "BillList" : super.defaultControlType(key);
    }

    @Override
    public String getEntityId() {
        return getBillFormId();
    }

    @Override
    public String getBillFormId() {
        return ((ListShowParameter) getFormShowParameter()).getBillFormId();
    }

    @Override
    public ListSelectedRowCollection getSelectedRows() {
        return getBillList().getSelectedRows();
    }

    @Override
    public ListSelectedRow getCurrentSelectedRowInfo() {
        return getBillList().getCurrentSelectedRowInfo();
    }

    @Override
    public void clearSelection() {
        getBillList().clearSelection();
    }

    @Override
    public void refresh() {
        getBillList().load();
    }

    @Override
    protected ListSelectedRowCollection selectedRows() {
        ListSelectedRowCollection rows = new ListSelectedRowCollection();
        rows.addAll(getSelectedRows());
        return rows;
    }

    @Override
    protected OperationResult execute(FormOperate operate) {
        switch (operate.getOperationType()) {
            case "close":
                return super.execute(operate);
            case "refresh":
                refresh();
                return done(true);
            case "new":
                BillShowParameter bill = new BillShowParameter();
                bill.setFormId(getBillFormId());
                bill.setStatus(OperationStatus.ADDNEW);
                showForm(bill);
                return done(true);
            default:
                List<DynamicObject> objects = new ArrayList<>();
                for (ListSelectedRow row : operate.getListSelectedData()) {
                    DynamicObject object = EntityStore.loadSingle(getBillFormId(), row.getPrimaryKeyValue());
                    if (object != null) {
                        objects.add(object);
                    }
                }
                OperationResult result = OperationServiceHelper.executeOperate(operate.getOperateKey(), getBillFormId(),
                    objects.toArray(new DynamicObject[0]), OperateOption.create());
                return result;
        }
    }

    @Override
    protected void operationDone(FormOperate operate) {
        if ("delete".equals(operate.getOperationType())) {
            refresh();
        }
    }
}
