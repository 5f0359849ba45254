/*
 * Stand-in for the host platform's operation as a form runs it: the source of the before and after
 * operation events, with the operation's key and type, the list rows selected when it started and
 * a parameter map that lives as long as the operation.
 */
package kd.bos.form.operate;

import java.util.HashMap;
import java.util.Map;

import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.IFormView;

public class FormOperate {

    private String operateKey;
    private String operationType;
    private IFormView view;
    private ListSelectedRowCollection listSelectedData = new ListSelectedRowCollection();
    private final Map<String, Object> parameter = new HashMap<>();

    /** Sets the operation up for a view, as the host does before beforeDoOperation. */
    public void initialize(String operateKey, String operationType, IFormView view,
        ListSelectedRowCollection listSelectedData) {
        this.operateKey = operateKey;
        this.operationType = operationType;
        this.view = view;
        this.listSelectedData = listSelectedData;
    }

    public String getOperateKey() {
        return operateKey;
    }

    public String getOperationType() {
        return operationType;
    }

    public IFormView getView() {
        return view;
    }

    public ListSelectedRowCollection getListSelectedData() {
        return listSelectedData;
    }

    public Map<String, Object> getParameter() {
        return parameter;
    }
}
