/*
 * Tests of the clean rule list: only clean rules with their readable condition, the refusals while
 * archiving is off, while a rule runs or is referenced, and the operation log.
 */
package kd.bos.cbs.plugin.archive.list;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;

import kd.bos.cbs.plugin.archive.ArchiveTestData;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.FormHost;
import kd.bos.list.BillList;
import kd.bos.mvc.list.ListView;
import kd.bos.servicehelper.BusinessDataServiceHelper;

@ExtendWith(ArchiveTestData.class)
class ArchiveCleanListPluginTest {

    @Test
    void cleanRulesAreShownReadablyAndTheirOperationsGuardedAndLogged() {
        // R1's condition reads as a filter; R2's does not and has a stored description; R3 is
        // saved as a config rule with movingtype 0.
        DynamicObject parsed = ArchiveTestData.save("bos_cbs_archi_clean", "number", "R1", "movingtype", "1",
            "filtertype", "bill", "condition", ArchiveTestData.condition("bill", "billno", "=", "X"));
        DynamicObject broken = ArchiveTestData.save("bos_cbs_archi_clean", "number", "R2", "movingtype", "1",
            "filtertype", "bill", "condition", "{\"bill\":\"?\"}", "conditiondesc", "旧条件");
        ArchiveTestData.save("bos_cbs_archi_config", "number", "R3", "movingtype", "0");
        ListView list = FormHost.openList("bos_cbs_archi_clean");
        BillList rows = list.getBillList();
        // Only the two clean rules are listed: R1 shows its readable condition and R2 falls back
        // to its stored description.
        assertEquals(2, rows.getRows().size());
        assertEquals("billno = 'X'", rows.getCellValue(0, "condition"));
        assertEquals("旧条件", rows.getCellValue(1, "condition"));

        rows.selectRows(0);
        // With archiving off, enable is refused with the archiving-not-enabled tip.
        assertNull(list.invokeOperation("enable"));
        ArchiveTestData.set("archive.enable", "true");
        // A task of R1 with status 1 makes disable refused as running, yet enable still succeeds
        // and logs an opdesc made of a tab-separated header line followed by the rule's id and
        // number.
        ArchiveTestData.save("bos_cbs_archi_task", "configid", parsed.getPkValue(), "taskstatus", "1");
        assertNull(list.invokeOperation("disable"));
        assertTrue(list.invokeOperation("enable").isSuccess());
        assertEquals("CleanRuleId:\tCleanNumber:\n" + parsed.getPkValue() + "\tR1\n",
            BusinessDataServiceHelper.load("bos_cbs_archi_billlog", "opdesc", null)[0].getString("opdesc"));

        // Plan P1 references R2 in its entry, so deleting R2 fails; that failure is shown as a
        // message, not as a tip.
        DynamicObject plan = ArchiveTestData.save("bos_cbs_archi_schema", "number", "P1");
        plan.getDynamicObjectCollection("entryentity").addNew().set("config", broken);
        kd.bos.servicehelper.operation.SaveServiceHelper.update(plan);
        rows.selectRows(1);
        assertNull(list.invokeOperation("delete"));
        assertEquals(List.of("归档功能未启用。", "R1配置正在后台调度任务中运行，不允许操作。"), list.getMessages("tip"));
        assertEquals(List.of("删除出错\n归档转储方案“P1”已引用清理规则，不能删除。"), list.getMessages("message"));
    }
}
