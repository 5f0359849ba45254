/*
 * Stand-in for the host platform's show parameter of a report form: the query it opens with and
 * whether it is opened as a linked query.
 */
package kd.bos.report;

import kd.bos.entity.report.ReportQueryParam;
import kd.bos.form.FormShowParameter;

public class ReportShowParameter extends FormShowParameter {

    private ReportQueryParam queryParam = new ReportQueryParam();
    private boolean linkQuery;

    public ReportQueryParam getQueryParam() {
        return queryParam;
    }

    public void setQueryParam(ReportQueryParam queryParam) {
        this.queryParam = queryParam;
    }

    public boolean isLinkQuery() {
        return linkQuery;
    }

    public void setLinkQuery(boolean linkQuery) {
        this.linkQuery = linkQuery;
    }
}
