/*
 * Stand-in for the host platform's plug-in of its schedule plan dialog (a business form opens it
 * as bos_cbs_archi_sch). New (no custom param schplanid): OK makes the job (sch_job) from the
 * custom params and the plan (sch_schedule, numbered as the job) from the repeat mode and times
 * the user set. Edit (schplanid): the dialog shows that plan and OK saves the user's changes to
 * it. OK then returns the dialog's data (schplanid, number, txtdesc read from the repeat mode and
 * times, endtime) to the parent and closes.
 */
package kd.bos.schedule.formplugin;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.EventObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.property.ComboProp;
import kd.bos.form.FormShowParameter;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

public class ScheduleEditPlugin extends AbstractFormPlugin {

    private static final String[] PLAN_FIELDS = {"repeatmode", "starttime", "endtime"};

    @Override
    public void registerListener(EventObject e) {
        addClickListeners("btnok");
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        String planId = getView().getFormShowParameter().getCustomParam("schplanid");
        DynamicObject plan = planId == null ? null : BusinessDataServiceHelper.loadSingle(planId, "sch_schedule");
        getModel().setValue("starttime", new Date());
        if (plan != null) {
            getModel().setValue("schplanid", planId);
            getModel().setValue("number", plan.get("number"));
            for (String field : PLAN_FIELDS) {
                getModel().setValue(field, plan.get(field));
            }
        }
    }

    @Override
    public void click(EventObject e) {
        IDataModel model = getModel();
        String planId = (String) model.getValue("schplanid");
        DynamicObject plan = planId == null ? newPlan(getView().getFormShowParameter())
            : BusinessDataServiceHelper.loadSingle(planId, "sch_schedule");
        for (String field : PLAN_FIELDS) {
            plan.set(field, model.getValue(field));
        }
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        Date end = (Date) model.getValue("endtime");
        plan.set("txtdesc", ((ComboProp) model.getDataEntityType().getProperty("repeatmode")).getItems()
            .get(plan.getString("repeatmode")) + "，" + format.format(plan.get("starttime")) + " 开始"
            + (end == null ? "" : "，" + format.format(end) + " 结束"));
        SaveServiceHelper.save(new DynamicObject[] {plan});
        model.setValue("schplanid", plan.getPkValue());
        model.setValue("number", plan.get("number"));
        model.setValue("txtdesc", plan.get("txtdesc"));
        getView().returnDataToParent(model.getDataEntity());
        getView().close();
    }

    private static DynamicObject newPlan(FormShowParameter parameter) {
        DynamicObject job = BusinessDataServiceHelper.newDynamicObject("sch_job");
        job.set("number", parameter.getCustomParam("tasknumber"));
        job.set("name", parameter.getCustomParam("taskname"));
        job.set("taskclassname", parameter.getCustomParam("taskclassname"));
        job.set("params", parameter.getCustomParam("paramjsonstr"));
        job.set("app", parameter.getCustomParam("taskappnumber"));
        job.set("runbyuser", parameter.getCustomParam("executor"));
        SaveServiceHelper.save(new DynamicObject[] {job});
        DynamicObject plan = BusinessDataServiceHelper.newDynamicObject("sch_schedule");
        plan.set("number", job.get("number"));
        plan.set("name", parameter.getCustomParam("schedulename"));
        plan.set("job", job);
        return plan;
    }
}
