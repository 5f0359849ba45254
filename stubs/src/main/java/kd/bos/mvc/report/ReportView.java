/*
 * Stand-in for the host platform's view of a report form: its report list ("reportlistap") is
 * loaded with the filter of the show parameter's query when the view binds.
 */
package kd.bos.mvc.report;

import kd.bos.entity.report.FilterInfo;
import kd.bos.form.FormConfig;
import kd.bos.form.FormShowParameter;
import kd.bos.mvc.form.FormView;
import kd.bos.report.IReportView;
import kd.bos.report.ReportList;
import kd.bos.report.ReportShowParameter;

public class ReportView extends FormView implements IReportView {

    public ReportView(FormShowParameter formShowParameter, FormConfig config, FormView parentView) {
        super(formShowParameter, config, parentView);
    }

    @Override
    public ReportList getReportList() {
        return getControl("reportlistap");
    }

    @Override
    protected String defaultControlType(String key) {
        return "reportlistap".equals(key) ? "ReportList" : super.defaultControlType(key);
    }

    @Override
    protected void bindControls() {
        super.bindControls();
        getReportList().load(getFormShowParameter() instanceof ReportShowParameter
            ? ((ReportShowParameter) getFormShowParameter()).getQueryParam().getFilter() : new FilterInfo());
    }
}
