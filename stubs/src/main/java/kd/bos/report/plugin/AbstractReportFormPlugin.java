/*
 * Stand-in for the host platform's report form plug-in: a form plug-in of a report view.
 */
package kd.bos.report.plugin;

import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.report.IReportView;

public class AbstractReportFormPlugin extends AbstractFormPlugin {

    @Override
    public IReportView getView() {
        return (IReportView) super.getView();
    }
}
