/*
 * Tests of the archive index list: the licence refusal, and behind it an index whose table exists
 * cannot be deleted while one without can.
 */
package kd.bos.cbs.plugin.archive.list;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;

import kd.bos.cbs.plugin.archive.ArchiveTestData;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.host.FormHost;
import kd.bos.mvc.list.ListView;

@ExtendWith(ArchiveTestData.class)
class ArchiveIndexListPluginTest {

    @AfterEach
    void tearDown() {
        // Only the bill's index table is created, so only it is dropped.
        DB.execute(DBRoute.of("fi"), "drop table if exists t_archi_test_bill_apk");
    }

    @Test
    void indexWithATableCannotBeDeleted() {
        // One index record per test entity, each numbered with the entity name.
        for (String entity : new String[] {ArchiveTestData.BILL, ArchiveTestData.LOG}) {
            ArchiveTestData.save("bos_cbs_archi_index", "number", entity);
        }
        // A table named after the bill with the _apk suffix is what marks the bill's index as
        // having an index table.
        DB.execute(DBRoute.of("fi"), "create table t_archi_test_bill_apk (fid bigint)");
        ListView list = FormHost.openList("bos_cbs_archi_index");
        assertTrue(list.isClosed());

        list.getBillList().load();
        // With both rows selected the whole delete is refused, returning null and naming only the
        // bill. Row 1 alone, the log index, deletes and leaves one row.
        list.getBillList().selectRows(0, 1);
        assertNull(list.invokeOperation("delete"));
        assertEquals(List.of("单据[archi_test_bill]已存在归档索引表，不能删除。"), list.getMessages("message"));
        list.getBillList().selectRows(1);
        assertTrue(list.invokeOperation("delete").isSuccess());
        assertEquals(1, list.getBillList().getRows().size());
    }
}
