/*
 * Stand-in for the host platform's view of a report form.
 */
package kd.bos.report;

import kd.bos.form.IFormView;

public interface IReportView extends IFormView {

    ReportList getReportList();
}
