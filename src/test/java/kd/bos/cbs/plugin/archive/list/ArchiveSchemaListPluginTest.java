/*
 * Tests of the plan lists: the readable rule column, the refusals, manual execution with its
 * operation log, enabling a one-time plan, and the clean plan list's SQL script export.
 */
package kd.bos.cbs.plugin.archive.list;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.URI;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;

import kd.bos.cbs.plugin.archive.ArchiveTestData;
import kd.bos.cbs.plugin.entitysync.SyncTestData;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.host.FormHost;
import kd.bos.list.BillList;
import kd.bos.mvc.form.FormView;
import kd.bos.mvc.list.ListView;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

@ExtendWith(ArchiveTestData.class)
class ArchiveSchemaListPluginTest {

    @AfterEach
    void tearDown() throws Exception {
        // The plans, their entries, rules and scheduler rows saved on the base route are deleted
        // after each test, so each test's row indexes start from its own data.
        for (String table : new String[] {"t_cbs_archi_schema", "t_cbs_archi_scheduleentry", "t_cbs_archi_config",
            "t_sch_schedule", "t_sch_job"}) {
            DB.execute(DBRoute.base, "delete from " + table);
        }
    }

    /**
     * Saves a rule numbered R plus the plan number, with condition billno equal to the plan
     * number, then a plan of the given form with one entry pointing to that rule. enable and
     * ruleEnable are "1" or "0".
     */
    private static DynamicObject plan(String form, String number, String enable, String ruleEnable) {
        DynamicObject rule = ArchiveTestData.save("bos_cbs_archi_config", "number", "R" + number, "enable", ruleEnable,
            "filtertype", "bill", "condition", ArchiveTestData.condition("bill", "billno", "=", number));
        DynamicObject plan = BusinessDataServiceHelper.newDynamicObject(form);
        plan.set("number", number);
        plan.set("enable", enable);
        plan.getDynamicObjectCollection("entryentity").addNew().set("config", rule);
        SaveServiceHelper.save(new DynamicObject[] {plan});
        return plan;
    }

    @Test
    void plansAreRunByHandAndEnabledOnlyWhenAllowed() {
        // P1 has a disabled plan, P2 a disabled rule, and P3 both enabled. They are expected as
        // rows 0, 1 and 2.
        plan("bos_cbs_archi_schema", "P1", "0", "1");
        plan("bos_cbs_archi_schema", "P2", "1", "0");
        DynamicObject p3 = plan("bos_cbs_archi_schema", "P3", "1", "1");
        // P3 is reopened in its bill form, given a schedule through ArchiveTestData.schedule, and
        // saved again, so it has a schedule before being executed and enabled.
        FormView form = FormHost.openBill("bos_cbs_archi_schema", p3.getPkValue());
        ArchiveTestData.schedule(form, "n");
        form.getModel().setValue("number", "P3");
        form.invokeOperation("save");
        ListView list = FormHost.openList("bos_cbs_archi_schema");
        BillList rows = list.getBillList();
        // The config.condition column shows the rule's condition as readable text, not its stored
        // form.
        assertEquals("billno = 'P1'", rows.getCellValue(0, "config.condition"));

        // This execute comes before archive.enable and is refused with the not-enabled tip. After
        // that, P1 fails because its schedule is not enabled and P2 because its rule is not
        // enabled; each refusal returns null.
        rows.selectRows(2);
        assertNull(list.invokeOperation("execute"));
        ArchiveTestData.set("archive.enable", "true");
        rows.selectRows(0);
        assertNull(list.invokeOperation("execute"));
        rows.selectRows(1);
        assertNull(list.invokeOperation("execute"));
        rows.selectRows(2);
        // Only P3's run reaches the service, as one executeSchema request carrying its key, and an
        // operation log entry records its number.
        assertTrue(list.invokeOperation("execute").isSuccess());
        assertEquals(List.of(p3.getPkValue()), SyncTestData.requests("executeSchema"));
        assertEquals("编码：P3，归档转储方案手工执行成功。", DB.query(DBRoute.log,
            "select fopdesc from t_log_operate where fopname = 'execute' and fbillno = 'P3'", rs -> rs.next() ? rs.getString(1) : null));

        // Enabling the plan runs it once more, making two executeSchema requests. It also writes a
        // bill log whose opdesc is a tab-separated header line followed by one line with the plan
        // key and number.
        assertTrue(list.invokeOperation("enable").isSuccess());
        assertEquals(2, SyncTestData.requests("executeSchema").size());
        assertEquals("ArchiveScheduleId:\tArchiveScheduleNumber:\n" + p3.getPkValue() + "\tP3\n",
            BusinessDataServiceHelper.load("bos_cbs_archi_billlog", "opdesc", null)[0].getString("opdesc"));
        // A task of P3 with status 1 makes the delete refuse with the last tip, the one saying the
        // task is running.
        ArchiveTestData.save("bos_cbs_archi_task", "scheduleid", p3.getPkValue(), "taskstatus", "1");
        assertNull(list.invokeOperation("delete"));
        assertEquals(List.of("归档功能未启用。", "P1调度计划未启用。", "规则未启用。", "P3调度任务正在运行，无法删除。"),
            list.getMessages("tip"));
    }

    @Test
    void cleanPlanListExportsTheChosenPlansAsASqlScript() throws Exception {
        plan("bos_cbs_archi_schema", "P1", "1", "1");
        // C1 is saved in the clean plan form and P1 in the other, so the clean list shows only C1.
        DynamicObject plan = plan("bos_cbs_archi_schema_clr", "C1", "1", "1");
        plan.set("movingtype", "1");
        // The apostrophe in the name checks that the script doubles single quotes in its string
        // literals, as the assertion on 'it''s' expects.
        plan.set("name", "it's");
        SaveServiceHelper.update(plan);
        // The scheduler rows link C1 by number to job J1, which is what puts the DELETE of that
        // job into the script.
        DB.execute(DBRoute.base, "insert into t_sch_schedule (fid, fjobid, fnumber) values ('S1', 'J1', 'C1')");
        DB.execute(DBRoute.base, "insert into t_sch_job (fid, fnumber) values ('J1', 'JOB1')");

        ListView list = FormHost.openList("bos_cbs_archi_schema_clr");
        assertEquals(1, list.getBillList().getRows().size());
        list.getBillList().selectRows(0);
        assertTrue(list.invokeOperation("gen_sql").isSuccess());
        assertEquals(List.of("导出成功。"), list.getMessages("message"));
        // The opened URL is a file URI of the exported script. Its statements end in CRLF, and it
        // holds DELETE statements by id as well as INSERT statements for the rules.
        String script = Files.readString(Paths.get(new URI(list.getOpenedUrls().get(0))));
        assertTrue(script.contains("DELETE FROM T_CBS_ARCHI_SCHEMA WHERE FID=" + plan.getPkValue() + ";\r\n"), script);
        assertTrue(script.contains("'C1', 'it''s'"), script);
        assertTrue(script.contains("INSERT INTO T_CBS_ARCHI_CONFIG"), script);
        assertTrue(script.contains("DELETE FROM T_SCH_JOB WHERE FID='J1';"), script);
    }
}
