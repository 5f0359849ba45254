/*
 * Tests of the archive plan forms: the readable rule column, the execution-plan dialog, duplicate
 * rules, the entry guards, the plan dropped on close, the enable guards, manual execution and the
 * one-time plan run on enable.
 */
package kd.bos.cbs.plugin.archive.edit;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Date;
import java.util.List;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;

import kd.bos.cbs.plugin.archive.ArchiveTestData;
import kd.bos.cbs.plugin.entitysync.SyncTestData;
import kd.bos.cbs.plugin.archive.task.ArchiveTask;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.FormShowParameter;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.host.FormHost;
import kd.bos.mvc.form.FormView;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;

@ExtendWith(ArchiveTestData.class)
class ArchiveSchemaEditPluginTest {

    private DynamicObject ruleA;
    private DynamicObject ruleB;

    @BeforeEach
    void setUp() {
        ruleA = rule("A", ArchiveTestData.condition("bill", "billno", "=", "X"), "1");
        ruleB = rule("B", "{\"bill\":\"not a filter\"}", "0");
    }

    @AfterEach
    void tearDown() {
        DB.execute(DBRoute.base, "delete from t_cbs_archi_schema");
    }

    private static DynamicObject rule(String number, String condition, String enable) {
        DynamicObject rule = ArchiveTestData.save("bos_cbs_archi_config", "number", ArchiveTestData.BILL,
            "condition", condition, "filtertype", "bill", "conditiondesc", "rule " + number, "enable", enable);
        rule.set("masterid", rule.getPkValue());
        kd.bos.servicehelper.operation.SaveServiceHelper.update(rule);
        return rule;
    }

    /** A stored plan with rows of the rules, a plan of the repeat mode (or none) and its job. */
    private static Object plan(String form, String repeatMode, DynamicObject... rules) {
        DynamicObject plan = BusinessDataServiceHelper.newDynamicObject(form);
        plan.set("number", "P1");
        for (DynamicObject rule : rules) {
            plan.getDynamicObjectCollection("entryentity").addNew().set("config", rule);
        }
        kd.bos.servicehelper.operation.SaveServiceHelper.save(new DynamicObject[] {plan});
        if (repeatMode != null) {
            ArchiveTestData.save("sch_job", "id", "J1", "taskclassname", ArchiveTask.class.getName(),
                "params", "{\"ArchiveSchemaId\":" + plan.getPkValue() + "}");
            ArchiveTestData.save("sch_schedule", "id", "S1", "job", "J1", "repeatmode", repeatMode);
            plan.set("scheduleplanid", "S1");
            kd.bos.servicehelper.operation.SaveServiceHelper.update(plan);
        }
        return plan.getPkValue();
    }

    /** The user sets the plan in the schedule dialog that the execution-plan field opened. */
    private static void schedule(FormView view, String planId, String desc) {
        view.<Control>getControl("execplan").click();
        FormView dialog = view.openShownForm();
        dialog.getModel().setValue("schplanid", planId);
        dialog.getModel().setValue("number", "SCH-1");
        dialog.getModel().setValue("txtdesc", desc);
        dialog.getModel().setValue("endtime", new Date(0));
        dialog.returnDataToParent(dialog.getModel().getDataEntity());
        dialog.close();
    }

    @Test
    void ruleColumnShowsTheReadableCondition() {
        FormView view = FormHost.openBill("bos_cbs_archi_schema", plan("bos_cbs_archi_schema", null, ruleA, ruleB));
        EntryGrid grid = view.getControl("entryentity");
        assertEquals("billno = 'X'", grid.getCellValue(0, "config_condition"));
        assertEquals("rule B", grid.getCellValue(1, "config_condition"));
    }

    @Test
    void executionPlanDialogSetsThePlanOfNewAndStoredPlans() {
        FormView view = FormHost.openBill("bos_cbs_archi_schema_clr", null);
        schedule(view, "S9", "x".repeat(200));
        FormShowParameter shown = view.getShownForms().get(0);
        long id = (Long) view.getModel().getDataEntity().getPkValue();
        assertTrue(id != 0);
        assertEquals("{\"ArchiveSchemaId\":" + id + "}", shown.getCustomParam("paramjsonstr"));
        assertEquals(ArchiveTask.class.getName(), shown.getCustomParam("taskclassname"));
        assertTrue(((String) shown.getCustomParam("tasknumber")).matches("ARCHIVE_CLN_\\d{8}-\\d{9}"));
        IDataModel model = view.getModel();
        assertEquals("S9", model.getValue("scheduleplanid"));
        assertEquals("x".repeat(150) + "...", model.getValue("execplan"));
        assertEquals("SCH-1", model.getValue("number"));

        Object stored = plan("bos_cbs_archi_schema_syn", "d");
        view = FormHost.openBill("bos_cbs_archi_schema_syn", stored);
        schedule(view, "S1", "每天");
        assertEquals("S1", view.getShownForms().get(0).getCustomParam("schplanid"));
        assertEquals("每天", DB.query(DBRoute.base, "select fexecplan from t_cbs_archi_schema where fid = ?",
            new Object[] {stored}, rs -> rs.next() ? rs.getString(1) : null));
    }

    @Test
    void duplicateRulesAndEmptyRowsAreRefused() {
        FormView view = FormHost.openBill("bos_cbs_archi_schema", plan("bos_cbs_archi_schema", null, ruleA));
        IDataModel model = view.getModel();
        Control toolbar = view.getControl("advcontoolbarap");
        toolbar.itemClick("advconbar_delete");
        int row = model.createNewEntryRow("entryentity");
        toolbar.itemClick("advconbar_add");
        model.setValue("config", ruleA, row);
        assertEquals(1, model.getEntryRowCount("entryentity"));
        row = model.createNewEntryRow("entryentity");
        model.setValue("config", ruleB, row);
        assertEquals(2, model.getEntryRowCount("entryentity"));
        assertEquals(List.of("单据体不能为空。", "请先录入当前行数据再新增行。", "存在相同配置,请重新选择。"), view.getMessages("tip"));
    }

    @Test
    void closingANewPlanDropsItsSchedule() {
        ArchiveTestData.save("sch_job", "id", "J1", "taskclassname", ArchiveTask.class.getName());
        ArchiveTestData.save("sch_schedule", "id", "S1", "job", "J1", "repeatmode", "d");
        FormView view = FormHost.openBill("bos_cbs_archi_schema", null);
        schedule(view, "S1", "每天");
        view.close();
        assertTrue(BusinessDataServiceHelper.load("sch_schedule", "id", null).length == 0);
        assertTrue(BusinessDataServiceHelper.load("sch_job", "id", null).length == 0);

        Object stored = plan("bos_cbs_archi_schema", "d", ruleA);
        FormHost.openBill("bos_cbs_archi_schema", stored).close();
        assertNotNull(BusinessDataServiceHelper.loadSingle("S1", "sch_schedule"));
    }

    @Test
    void enableAndRowEditsAreGuarded() {
        FormView view = FormHost.openBill("bos_cbs_archi_schema", null);
        assertNull(view.invokeOperation("enable"));
        ArchiveTestData.set("archive.enable", "true");
        assertNull(view.invokeOperation("enable"));
        assertEquals(List.of("请先开启数据归档配置。", "请先保存数据。"), view.getMessages("tip"));

        Object id = plan("bos_cbs_archi_schema", null);
        view = FormHost.openBill("bos_cbs_archi_schema", id);
        assertNull(view.invokeOperation("enable"));
        view.getModel().setValue("scheduleplanid", "S1");
        assertNull(view.invokeOperation("enable"));
        ArchiveTestData.save("bos_cbs_archi_task", "scheduleid", id, "taskstatus", "1");
        assertNull(view.invokeOperation("newentry"));
        assertEquals(List.of("执行计划不能为空。", "归档规则不能为空。", "调度任务正在运行，不允许操作。"), view.getMessages("tip"));
        Object running = plan("bos_cbs_archi_schema", null, ruleA);
        ArchiveTestData.save("bos_cbs_archi_task", "scheduleid", running, "taskstatus", "0");
        assertEquals(Boolean.FALSE, FormHost.openBill("bos_cbs_archi_schema", running).getEnable("config#0"));
    }

    @Test
    void planIsRunByHandAndOnceOnEnableWhenItDoesNotRepeat() {
        ArchiveTestData.set("archive.enable", "true");
        Object id = plan("bos_cbs_archi_schema", "n", ruleB);
        FormView view = FormHost.openBill("bos_cbs_archi_schema", id);
        assertNull(view.invokeOperation("execute"));
        assertTrue(view.invokeOperation("enable").isSuccess());
        assertEquals(1, SyncTestData.requests("executeSchema").size());
        assertNull(view.invokeOperation("execute"));

        view.getModel().setValue("config", ruleA, 0);
        view.invokeOperation("execute");
        assertEquals(List.of(id, id), SyncTestData.requests("executeSchema"));
        assertEquals(List.of("请先启用该调度计划。", "规则未启用。"), view.getMessages("tip"));
        assertEquals(List.of("调度作业已执行，请稍后查询运行日志列表。"), view.getMessages("success"));
        assertEquals(3, SyncTestData.requests("changeTask").size());
        assertEquals("编码：P1，归档转储手工执行成功。", DB.query(DBRoute.log,
            "select fopdesc from t_log_operate where fopname = 'execute'", rs -> rs.next() ? rs.getString(1) : null));

        DynamicObject schedule = BusinessDataServiceHelper.loadSingle("S1", "sch_schedule");
        schedule.set("repeatmode", "d");
        kd.bos.servicehelper.operation.SaveServiceHelper.update(schedule);
        view.invokeOperation("disable");
        view.invokeOperation("enable");
        assertEquals(2, SyncTestData.requests("executeSchema").size());
        assertNotNull(QueryServiceHelper.queryOne("bos_cbs_archi_schema", "id", null));
    }
}
