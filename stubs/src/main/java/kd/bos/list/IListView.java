/*
 * Stand-in for the host platform's view of a list (form id bos_list): the entity it lists (the
 * bill form id) and its selected rows.
 */
package kd.bos.list;

import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.IFormView;

public interface IListView extends IFormView {

    String getBillFormId();

    ListSelectedRowCollection getSelectedRows();

    ListSelectedRow getCurrentSelectedRowInfo();

    void clearSelection();

    void refresh();
}
