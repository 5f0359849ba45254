/*
 * Tests of the archive rule list: the licence refusal, and behind it the archive rules only, the
 * enable that needs an archive database and the delete of a referenced rule, with the archive
 * details cleared.
 */
package kd.bos.cbs.plugin.archive.list;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;

import kd.bos.cbs.plugin.archive.ArchiveTestData;
import kd.bos.cbs.plugin.entitysync.SyncTestData;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.FormHost;
import kd.bos.list.BillList;
import kd.bos.mvc.list.ListView;

/**
 * ArchiveTestData is registered as a JUnit extension here, and its static helpers save the records
 * and set the properties that the test relies on.
 */
@ExtendWith(ArchiveTestData.class)
class ArchiveConfigListPluginTest {

    @Test
    void listIsRefusedWithoutALicenceAndItsRulesAreGuardedBehindIt() {
        // R1 is a config rule whose filter condition is billno = X; R2 is saved in the clean form.
        // Only R1 is expected in this list.
        DynamicObject rule = ArchiveTestData.save("bos_cbs_archi_config", "number", "R1", "movingtype", "0",
            "filtertype", "bill", "condition", ArchiveTestData.condition("bill", "billno", "=", "X"));
        ArchiveTestData.save("bos_cbs_archi_clean", "number", "R2", "movingtype", "1");
        // The list is opened before archive.enable is set, so the view is expected closed with the
        // licence cancel message, yet its bill list is still driven below.
        ListView list = FormHost.openList("bos_cbs_archi_config");
        assertTrue(list.isClosed());
        assertEquals("没有CBS_ARCHIVE分组的许可。", list.getCancelMessage());

        BillList rows = list.getBillList();
        rows.load();
        // The single row is R1, with its stored condition rendered as readable text in the
        // condition column.
        assertEquals(1, rows.getRows().size());
        assertEquals("billno = 'X'", rows.getCellValue(0, "condition"));
        ArchiveTestData.set("archive.enable", "true");
        rows.selectRows(0);
        // invokeOperation returns null when the operation is refused. Enable fails because R1 has
        // no archive database, and the tip is prefixed with the rule number.
        assertNull(list.invokeOperation("enable"));
        assertEquals(List.of("R1请先关联归档库，再启用归档规则。"), list.getMessages("tip"));

        // P1 is a clean plan whose entry references R1; that reference is what makes the delete
        // below fail, naming P1 in the message.
        DynamicObject plan = ArchiveTestData.save("bos_cbs_archi_schema_clr", "number", "P1");
        plan.getDynamicObjectCollection("entryentity").addNew().set("config", rule);
        kd.bos.servicehelper.operation.SaveServiceHelper.update(plan);
        assertNull(list.invokeOperation("delete"));
        assertEquals(List.of("删除出错。\n归档清理方案“P1”已引用归档规则，不能删除。"), list.getMessages("message"));
        // No deleteDetail request is expected, because the refused delete must not reach the
        // archive details.
        assertEquals(List.of(), SyncTestData.requests("deleteDetail"));
    }
}
