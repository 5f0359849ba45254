/*
 * Stand-in for the host platform's base data field control. When the user opens its selection
 * list (showF7), the listeners hear beforeF7Select with the list's show parameter; unless one
 * cancels, the list (bos_listf7 of the base data entity, with the filters they added) is shown.
 */
package kd.bos.form.field;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.property.BasedataProp;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.form.FormDataModel;

public class BasedataEdit extends FieldEdit {

    private final List<BeforeF7SelectListener> listeners = new ArrayList<>();

    public void addBeforeF7SelectListener(BeforeF7SelectListener listener) {
        listeners.add(listener);
    }

    /** The user opens the selection list of the field (in the entry row given, or -1). */
    public ListShowParameter showF7(int row) {
        IDataEntityProperty property = ((FormDataModel) getModel()).findProperty(getFieldKey());
        ListShowParameter parameter = new ListShowParameter();
        parameter.setFormId("bos_listf7");
        parameter.setBillFormId(((BasedataProp) property).getBaseEntityId());
        BeforeF7SelectEvent event = new BeforeF7SelectEvent(this, property, row, parameter);
        new ArrayList<>(listeners).forEach(l -> l.beforeF7Select(event));
        if (event.isCancel()) {
            return null;
        }
        parameter.getListFilterParameter().getQFilters().addAll(event.getCustomQFilters());
        getView().showForm(parameter);
        return parameter;
    }
}
