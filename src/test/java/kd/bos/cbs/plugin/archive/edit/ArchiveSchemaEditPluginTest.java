/*
 * Tests of the archive plan forms: the readable rule column, the execution-plan dialog, the row
 * buttons with duplicate rules, the entry guards, the plan dropped on close, the enable guards, manual execution and the
 * one-time plan run on enable.
 */
package kd.bos.cbs.plugin.archive.edit;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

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
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.host.FormHost;
import kd.bos.mvc.form.FormView;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;

@ExtendWith(ArchiveTestData.class)
class ArchiveSchemaEditPluginTest {

    /**
     * ruleA has a condition that reads as a filter and is enabled ("1"); ruleB's condition is not
     * a filter and it is disabled ("0").
     */
    private DynamicObject ruleA;
    private DynamicObject ruleB;

    @BeforeEach
    void setUp() {
        ruleA = rule("A", ArchiveTestData.condition("bill", "billno", "=", "X"), "1");
        ruleB = rule("B", "{\"bill\":\"not a filter\"}", "0");
    }

    /**
     * Plans saved by a test are deleted straight from their table, so the next test starts with
     * none.
     */
    @AfterEach
    void tearDown() {
        DB.execute(DBRoute.base, "delete from t_cbs_archi_schema");
    }

    /**
     * Saves a config rule directly with the given number, condition and enable flag; conditiondesc
     * "rule " plus the number is the text a plan shows when the condition cannot be read.
     */
    private static DynamicObject rule(String number, String condition, String enable) {
        return ArchiveTestData.save("bos_cbs_archi_config", "number", ArchiveTestData.BILL,
            "condition", condition, "filtertype", "bill", "conditiondesc", "rule " + number, "enable", enable);
    }

    /** A rule of the entity saved in its form (the rule or the clean rule form). */
    private static DynamicObject savedRule(String form, String entity) {
        FormView view = FormHost.openBill(form, null);
        view.getModel().setValue("entitynumber", entity);
        view.getModel().setValue("condition", ArchiveTestData.condition("bill", "opdate", "<", "2024-01-01"));
        view.getModel().setValue("group", ArchiveTestData.database("cur_database", "db"));
        // Saving through the form rather than directly lets the form complete the rule; the rule
        // is then reloaded from storage by its key.
        assertTrue(view.invokeOperation("save").isSuccess());
        return BusinessDataServiceHelper.loadSingle(view.getModel().getDataEntity().getPkValue(), form);
    }

    /**
     * A plan saved from its form: a row of each rule, and a plan of the repeat mode (or none) set in
     * its dialog.
     */
    private static Object plan(String form, String repeatMode, DynamicObject... rules) {
        FormView view = FormHost.openBill(form, null);
        for (DynamicObject rule : rules) {
            // Each rule gets a new row from the add button and is set into that last row, at index
            // row count minus one.
            view.<Control>getControl("advcontoolbarap").itemClick("advconbar_add");
            view.getModel().setValue("config", rule, view.getModel().getEntryRowCount("entryentity") - 1);
        }
        // A null repeat mode skips the dialog, giving a plan with no schedule.
        if (repeatMode != null) {
            ArchiveTestData.schedule(view, repeatMode);
        }
        view.getModel().setValue("number", "P1");
        view.invokeOperation("save");
        return view.getModel().getDataEntity().getPkValue();
    }

    @Test
    void ruleColumnShowsTheReadableCondition() {
        // ruleA's condition is rendered as billno = 'X'; ruleB's unreadable condition falls back
        // to its conditiondesc "rule B".
        FormView view = FormHost.openBill("bos_cbs_archi_schema", plan("bos_cbs_archi_schema", null, ruleA, ruleB));
        EntryGrid grid = view.getControl("entryentity");
        assertEquals("billno = 'X'", grid.getCellValue(0, "config_condition"));
        assertEquals("rule B", grid.getCellValue(1, "config_condition"));
    }

    @Test
    void executionPlanDialogMakesThePlanAndItsJobOrChangesThePlan() {
        // Scheduling on a new, unsaved clean-plan form already gives the plan a nonzero id and
        // creates its schedule and job.
        FormView view = FormHost.openBill("bos_cbs_archi_schema_clr", null);
        ArchiveTestData.schedule(view, "d");
        IDataModel model = view.getModel();
        long id = (Long) model.getDataEntity().getPkValue();
        assertTrue(id != 0);
        DynamicObject job = BusinessDataServiceHelper.loadSingle(model.getValue("scheduleplanid"), "sch_schedule")
            .getDynamicObject("job");
        // The job is bound to this plan through its id under ArchiveSchemaId in params and runs
        // ArchiveTask.
        assertEquals("{\"ArchiveSchemaId\":" + id + "}", job.getString("params"));
        assertEquals(ArchiveTask.class.getName(), job.getString("taskclassname"));
        // The job number is ARCHIVE_CLN_ followed by groups of 8 and 9 digits, and the plan takes
        // that same number.
        assertTrue(job.getString("number").matches("ARCHIVE_CLN_\\d{8}-\\d{9}"));
        assertEquals(job.getString("number"), model.getValue("number"));
        // execplan holds the readable summary of the schedule: repeat mode "d" reads as daily,
        // followed by its start and end times.
        assertEquals("每天，2024-01-01 08:00:00 开始，2025-01-01 00:00:00 结束", model.getValue("execplan"));

        // For a stored sync plan, scheduling again changes the existing schedule in place: the
        // same scheduleplanid now has repeat mode "w", and the stored execplan is rewritten to the
        // weekly summary.
        Object stored = plan("bos_cbs_archi_schema_syn", "d");
        view = FormHost.openBill("bos_cbs_archi_schema_syn", stored);
        Object planId = view.getModel().getValue("scheduleplanid");
        ArchiveTestData.schedule(view, "w");
        assertEquals("w", BusinessDataServiceHelper.loadSingle(planId, "sch_schedule").getString("repeatmode"));
        assertEquals("每周，2024-01-01 08:00:00 开始，2025-01-01 00:00:00 结束", DB.query(DBRoute.base,
            "select fexecplan from t_cbs_archi_schema where fid = ?", new Object[] {stored}, rs -> rs.next() ? rs.getString(1) : null));
    }

    @Test
    void rowButtonsAddAndDeleteRowsButNotDuplicateOrEmptyOnes() {
        FormView view = FormHost.openBill("bos_cbs_archi_schema", plan("bos_cbs_archi_schema", null, ruleA));
        IDataModel model = view.getModel();
        Control toolbar = view.getControl("advcontoolbarap");
        // Delete with no row selected shows the entry-cannot-be-empty tip and removes nothing.
        toolbar.itemClick("advconbar_delete");
        toolbar.itemClick("advconbar_add");
        // A second add while the new row is still empty is refused with the
        // fill-the-current-row-first tip.
        toolbar.itemClick("advconbar_add");
        // Setting ruleA into row 1 duplicates row 0, so it is refused and the row removed, leaving
        // one row.
        model.setValue("config", ruleA, 1);
        assertEquals(1, model.getEntryRowCount("entryentity"));
        toolbar.itemClick("advconbar_add");
        model.setValue("config", ruleB, 1);
        // With ruleB in row 1, deleting the selected row 0 leaves only ruleB, now at index 0.
        view.<EntryGrid>getControl("entryentity").selectRows(0);
        toolbar.itemClick("advconbar_delete");
        assertEquals(1, model.getEntryRowCount("entryentity"));
        assertEquals(ruleB.getPkValue(), ((DynamicObject) model.getValue("config", 0)).getPkValue());
        assertEquals(List.of("单据体不能为空。", "请先录入当前行数据再新增行。", "存在相同配置,请重新选择。"), view.getMessages("tip"));
    }

    @Test
    void rulesSavedInTheirFormsFillAPlanRowByRowButNotTwice() {
        // Two rules saved for BILL through the rule form are separate records, so both are
        // accepted, and a rule from the clean form fills the third row.
        DynamicObject[] rules = {savedRule("bos_cbs_archi_config", ArchiveTestData.BILL),
            savedRule("bos_cbs_archi_config", ArchiveTestData.BILL), savedRule("bos_cbs_archi_clean", ArchiveTestData.LOG)};
        FormView view = FormHost.openBill("bos_cbs_archi_schema", null);
        Control toolbar = view.getControl("advcontoolbarap");
        for (DynamicObject rule : rules) {
            toolbar.itemClick("advconbar_add");
            view.getModel().setValue("config", rule, view.getModel().getEntryRowCount("entryentity") - 1);
        }
        assertEquals(3, view.getModel().getEntryRowCount("entryentity"));
        // Setting the second rule again into a fourth row is refused as a duplicate and the row
        // removed, leaving three rows and one tip.
        toolbar.itemClick("advconbar_add");
        view.getModel().setValue("config", rules[1], 3);
        assertEquals(3, view.getModel().getEntryRowCount("entryentity"));
        assertEquals(List.of("存在相同配置,请重新选择。"), view.getMessages("tip"));
    }

    @Test
    void closingANewPlanDropsItsSchedule() {
        // Scheduling a new plan creates one job; closing the unsaved plan deletes both its
        // schedule and its job.
        FormView view = FormHost.openBill("bos_cbs_archi_schema", null);
        ArchiveTestData.schedule(view, "d");
        assertEquals(1, BusinessDataServiceHelper.load("sch_job", "id", null).length);
        view.close();
        assertEquals(0, BusinessDataServiceHelper.load("sch_schedule", "id", null).length);
        assertEquals(0, BusinessDataServiceHelper.load("sch_job", "id", null).length);

        // A saved plan keeps its schedule when its form is closed, so the one schedule remains.
        Object stored = plan("bos_cbs_archi_schema", "d", ruleA);
        FormHost.openBill("bos_cbs_archi_schema", stored).close();
        assertEquals(1, BusinessDataServiceHelper.load("sch_schedule", "id", null).length);
    }

    @Test
    void enableAndRowEditsAreGuarded() {
        FormView view = FormHost.openBill("bos_cbs_archi_schema", null);
        // On a new plan enable is first refused because archiving is off, then, with
        // archive.enable set, because the plan is unsaved.
        assertNull(view.invokeOperation("enable"));
        ArchiveTestData.set("archive.enable", "true");
        assertNull(view.invokeOperation("enable"));
        assertEquals(List.of("请先开启数据归档配置。", "请先保存数据。"), view.getMessages("tip"));

        Object id = plan("bos_cbs_archi_schema", null);
        // A saved plan with no rows and no schedule is refused for the missing execution plan;
        // once a scheduleplanid is set, the missing rules are reported instead.
        view = FormHost.openBill("bos_cbs_archi_schema", id);
        assertNull(view.invokeOperation("enable"));
        view.getModel().setValue("scheduleplanid", "S1");
        assertNull(view.invokeOperation("enable"));
        // A task of this plan with status 1 makes the form refuse row edits as a running schedule.
        ArchiveTestData.save("bos_cbs_archi_task", "scheduleid", id, "taskstatus", "1");
        assertNull(view.invokeOperation("newentry"));
        assertEquals(List.of("执行计划不能为空。", "归档规则不能为空。", "调度任务正在运行，不允许操作。"), view.getMessages("tip"));
        // For another plan, a task with status 0 is enough for the form to lock row 0's config
        // cell on opening.
        Object running = plan("bos_cbs_archi_schema", null, ruleA);
        ArchiveTestData.save("bos_cbs_archi_task", "scheduleid", running, "taskstatus", "0");
        assertEquals(Boolean.FALSE, FormHost.openBill("bos_cbs_archi_schema", running).getEnable("config#0"));
    }

    @Test
    void planIsRunByHandAndOnceOnEnableWhenItDoesNotRepeat() {
        ArchiveTestData.set("archive.enable", "true");
        // A non-repeating plan (mode "n") holding only the disabled ruleB.
        Object id = plan("bos_cbs_archi_schema", "n", ruleB);
        FormView view = FormHost.openBill("bos_cbs_archi_schema", id);
        // Manual execution before the plan is enabled is refused with the
        // enable-the-schedule-first tip.
        assertNull(view.invokeOperation("execute"));
        // Enabling a plan that does not repeat runs it once, which sends one executeSchema
        // request.
        assertTrue(view.invokeOperation("enable").isSuccess());
        assertEquals(1, SyncTestData.requests("executeSchema").size());
        // A second manual run is refused because ruleB, the plan's only rule, is not enabled.
        assertNull(view.invokeOperation("execute"));

        // With the enabled ruleA in row 0, manual execution goes through: a second executeSchema
        // request for the same id, one success message, one changeTask request and an operation
        // log entry naming plan P1.
        view.getModel().setValue("config", ruleA, 0);
        view.invokeOperation("execute");
        assertEquals(List.of(id, id), SyncTestData.requests("executeSchema"));
        assertEquals(List.of("请先启用该调度计划。", "规则未启用。"), view.getMessages("tip"));
        assertEquals(List.of("调度作业已执行，请稍后查询运行日志列表。"), view.getMessages("success"));
        assertEquals(1, SyncTestData.requests("changeTask").size());
        assertEquals("编码：P1，归档转储手工执行成功。", DB.query(DBRoute.log,
            "select fopdesc from t_log_operate where fopname = 'execute'", rs -> rs.next() ? rs.getString(1) : null));

        // After rescheduling as daily, disable and enable send no further executeSchema request,
        // so the count stays at 2 and the run on enable is only for plans that do not repeat.
        ArchiveTestData.schedule(view, "d");
        view.invokeOperation("disable");
        view.invokeOperation("enable");
        assertEquals(2, SyncTestData.requests("executeSchema").size());
        assertNotNull(QueryServiceHelper.queryOne("bos_cbs_archi_schema", "id", null));
    }
}
