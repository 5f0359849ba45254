/*
 * Tests of the entity sync config list: its order, the route names it shows and the confirmed
 * retry and resync.
 */
package kd.bos.cbs.plugin.entitysync.list;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.cbs.plugin.entitysync.SyncTestData;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.MessageBoxResult;
import kd.bos.host.FormHost;
import kd.bos.list.BillList;
import kd.bos.mvc.list.ListView;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * Opens the entity sync config list through FormHost on two saved configs and checks its row
 * order, its route captions and that resync and retry wait for the user's answer to a confirm box.
 * The list operations return null while the box is open; list.answerConfirm then decides whether a
 * request reaches t_host_request and whether the status changes.
 */
class EntitySyncConfigListPluginTest {

    @BeforeEach
    void setUp() {
        SyncTestData.reset();
        // The fi route gets a display name only through this property; tearDown clears both so
        // other tests run without them.
        System.setProperty("kd.account", "entitysync-list");
        System.setProperty("db.route.fi.name", "财务库");
    }

    @AfterEach
    void tearDown() {
        System.clearProperty("kd.account");
        System.clearProperty("db.route.fi.name");
    }

    @Test
    void listShowsConfigsInOrderAndResyncsOnlyWhenConfirmed() {
        // The older config is made finished with a task id on each table row, the state resync
        // accepts in the operations test.
        DynamicObject older = SyncTestData.config("bos_user", "fi", null);
        SyncTestData.operate("save", older);
        older.set("syncstatus", "FINISHED");
        older.getDynamicObjectCollection("tableentry").forEach(row -> row.set("taskid", "task"));
        SaveServiceHelper.update(older);
        DynamicObject newer = SyncTestData.config("cbs_test_order", "scm", null);
        SyncTestData.operate("save", newer);

        ListView list = FormHost.openList(SyncTestData.CONFIG);
        BillList rows = list.getBillList();
        // The list shows one row per table entry row, newest config first, so each config fills
        // two rows and row 2 is the older config's first table.
        assertEquals(List.of(newer.getPkValue(), newer.getPkValue(), older.getPkValue(), older.getPkValue()),
            rows.getRows().stream().map(DynamicObject::getPkValue).collect(Collectors.toList()));
        assertEquals(List.of(1, 2, 1, 2), rows.getRows().stream().map(r -> r.getInt("tableentry.seq"))
            .collect(Collectors.toList()));
        // fi shows the name from the property, while scm, which has no such property, shows its
        // key.
        assertEquals("财务库", rows.getCellValue(2, "targetroute"));
        assertEquals("scm", rows.getCellValue(0, "targetroute"));

        rows.selectRows(2);
        assertNull(list.invokeOperation("resyncentity"));
        // Answering No leaves the status at 完成 and sends no reinitTable request.
        list.answerConfirm(MessageBoxResult.No);
        assertEquals("完成", rows.getCellValue(2, "syncstatus"));
        assertTrue(SyncTestData.requests("reinitTable").isEmpty());

        // The second run asks again; Yes sends one request and the status turns to 准备.
        assertNull(list.invokeOperation("resyncentity"));
        list.answerConfirm(MessageBoxResult.Yes);
        assertEquals(1, SyncTestData.requests("reinitTable").size());
        assertEquals("准备", rows.getCellValue(2, "syncstatus"));
        // The first confirm message is the warning that all target data of the entity will be
        // cleared.
        assertEquals(List.of("重新同步会将目标库中该实体的所有对应相关表的所有数据清除，再重新全量同步，是否确认重新同步?"),
            list.getMessages("confirm").subList(0, 1));
    }

    @Test
    void retryAsksForConfirmationFirst() {
        DynamicObject config = SyncTestData.config("bos_user", "fi", null);
        SyncTestData.operate("save", config);
        config.set("syncstatus", "FAIL");
        config.set("retrycount", 5);
        config.set("enable", true);
        SaveServiceHelper.update(config);
        ListView list = FormHost.openList(SyncTestData.CONFIG);
        list.getBillList().selectRows(0);
        assertEquals("失败", list.getBillList().getCellValue(0, "syncstatus"));
        // Retry on a failed, enabled config with five retries also waits on the box and sends
        // handleRetry only after Yes.
        assertNull(list.invokeOperation("retryentity"));
        assertTrue(SyncTestData.requests("handleRetry").isEmpty());
        list.answerConfirm(MessageBoxResult.Yes);
        assertEquals(1, SyncTestData.requests("handleRetry").size());
    }
}
