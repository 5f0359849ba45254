/*
 * Stand-in for the host platform's view of a bill form: a form view whose model is a record of
 * its entity, new or loaded by the show parameter's primary key.
 */
package kd.bos.mvc.bill;

import kd.bos.form.FormConfig;
import kd.bos.form.FormShowParameter;
import kd.bos.mvc.form.FormView;

public class BillView extends FormView {

    public BillView(FormShowParameter formShowParameter, FormConfig config, FormView parentView) {
        super(formShowParameter, config, parentView);
    }
}
