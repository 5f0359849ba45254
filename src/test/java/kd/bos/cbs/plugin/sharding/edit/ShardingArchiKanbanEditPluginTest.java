/*
 * Tests of the database-sharding kanban form (bos_cbs_shard_archikanban), used as its user does.
 */
package kd.bos.cbs.plugin.sharding.edit;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.bill.BillShowParameter;
import kd.bos.cbs.plugin.sharding.ShardingTestData;
import kd.bos.cbs.plugin.sharding.common.util.ShardingStrategyFormUtils;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.control.EntryGrid;
import kd.bos.host.FormHost;
import kd.bos.list.BillList;
import kd.bos.mvc.form.FormView;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;

class ShardingArchiKanbanEditPluginTest {

    /**
     * Fixtures rebuilt before each test: a sharding config for the test bill and a kanban linked
     * to its archive config through the "archiconfig" field.
     */
    private DynamicObject config;
    private DynamicObject kanban;

    @BeforeEach
    void setUp() {
        // Clears records left by earlier tests so that queries with a null filter, such as the
        // task and route lookups below, find only this test's rows.
        ShardingTestData.reset();
        // Sharding operations depend on this flag; the config form test shows bar_alias refused
        // once it is cleared.
        System.setProperty("xdb.enable", "true");
        // Status "1" with a yearly strategy on bizdate. The route table maps shard 2021 to route
        // arc1 and 2022 to arc2, and refresh reads these pairs back as the two detail rows.
        config = ShardingTestData.config(ShardingTestData.BILL, "1", "DateYearStrategy", "bizdate", null);
        kanban = ShardingTestData.kanban(config);
        ShardingTestData.routeTable("2021", "arc1", "2022", "arc2");
    }

    @AfterEach
    void tearDown() {
        // Cleared so the flag does not stay set for later tests in the same JVM.
        System.clearProperty("xdb.enable");
    }

    /**
     * Turns each detail row into "shardtable@route" text, for example "2021@arc1", so the whole
     * grid can be checked with one list comparison.
     */
    private static List<String> details(FormView view) {
        return view.getModel().getEntryEntity("entryentity").stream()
            .map(r -> r.getString("shardtable") + "@" + r.getString("route")).collect(Collectors.toList());
    }

    @Test
    void refreshRebuildsTheRouteDetailsAndListsTheConfigTasks() {
        // Two tasks are stored, one on the archive config and one on the sharding config. The task
        // list on the kanban shows only the first, so it is filtered by the archive config id.
        long archi = kanban.getLong("archiconfig");
        ShardingTestData.task(ShardingTestData.BILL, archi, "shardarchive", "2", "2");
        ShardingTestData.task(ShardingTestData.BILL, (Long) config.getPkValue(), "shardenable", "2", "2");
        FormView view = FormHost.openBill("bos_cbs_shard_archikanban", kanban.getPkValue());
        BillList tasks = view.getControl("config_billlistap");
        assertEquals(1, tasks.getRows().size());
        assertEquals("shardarchive", tasks.getRows().get(0).getString("tasktype"));

        // Refresh rebuilds the detail grid from the route table, in the order 2021 then 2022.
        view.invokeOperation("refresh");
        assertEquals(List.of("2021@arc1", "2022@arc2"), details(view));

        // showdetail opens the selected task in the task form, keyed by that row's primary key.
        tasks.selectRows(0);
        view.invokeOperation("showdetail");
        BillShowParameter shown = (BillShowParameter) view.getShownForms().get(0);
        assertEquals("bos_cbs_shard_task", shown.getFormId());
        assertEquals(tasks.getRows().get(0).getPkValue(), shown.getPkId());
    }

    @Test
    void restoreOfChosenShardsAsksThenCreatesTheTask() {
        FormView view = FormHost.openBill("bos_cbs_shard_archikanban", kanban.getPkValue());
        // With no shard row selected, the operation returns null and only asks the user to pick a
        // shard, without any confirm dialog.
        view.invokeOperation("refresh");
        assertNull(view.invokeOperation("archidisable"));
        assertEquals(List.of("请选择要还原的分表。"), view.getMessages("message"));

        // Row 1 is the 2022 shard on route arc2, and selecting it brings up the lock warning that
        // must be confirmed.
        view.<EntryGrid>getControl("entryentity").selectRows(1);
        view.invokeOperation("archidisable");
        assertEquals(List.of("还原过程中表单读写操作会被锁定，业务将无法进行操作，是否确认？"), view.getMessages("confirm"));
        view.answerConfirm(MessageBoxResult.Yes);

        // After Yes, the stored task is an unarchive task on the archive config. Its route record
        // moves t_test_shardbill$2022 from arc2 back to "fi", and that record's archiconfigid
        // holds the task id. The config moves to status "7", and the archive record moves to
        // status "1" with an unarchivemove read/write mark.
        DynamicObject task = QueryServiceHelper.queryOne("bos_cbs_shard_task", "id, tasktype, config", null);
        assertEquals("shardunarchive", task.getString("tasktype"));
        assertEquals(kanban.getLong("archiconfig"), task.getLong("config"));
        DynamicObject route = QueryServiceHelper.queryOne("bos_cbs_shard_archirt",
            "shardtable, originalroute, targetroute, archiconfigid", null);
        assertEquals("t_test_shardbill$2022", route.getString("shardtable"));
        assertEquals("arc2", route.getString("originalroute"));
        assertEquals("fi", route.getString("targetroute"));
        assertEquals(task.getLong("id"), route.getLong("archiconfigid"));
        assertEquals("7", BusinessDataServiceHelper.loadSingle(config.getPkValue(), "bos_cbs_shard_config")
            .getString("configstatus"));
        DynamicObject archi = BusinessDataServiceHelper.loadSingle(kanban.getLong("archiconfig"), "bos_cbs_shard_archi");
        assertEquals("1", archi.getString("status"));
        assertTrue(archi.getString("rwmark").startsWith("t_test_shardbill:unarchivemove:--:"));
        assertEquals("bos_cbs_shard_task", view.getShownForms().get(0).getFormId());

        // A second restore without a refresh is refused as stale. Messages accumulate across the
        // test, so this one sits at index 1.
        assertNull(view.invokeOperation("archidisable"));
        assertEquals("数据已变更，请刷新页面。", view.getMessages("message").get(1));
    }

    @Test
    void restoreRefusedWhileLockedOrEnablingChangesNothingAndLeavesTheLockAsItWas() {
        FormView view = FormHost.openBill("bos_cbs_shard_archikanban", kanban.getPkValue());
        view.invokeOperation("refresh");
        view.<EntryGrid>getControl("entryentity").selectRows(1);
        // another user holds the entity's sharding lock
        assertTrue(ShardingStrategyFormUtils.shardingLock("config", ShardingTestData.BILL));
        // While the lock is held elsewhere, the confirmed restore is refused and leaves rwmark
        // null. The assertFalse below shows the lock is still taken, so the refusal did not
        // release a lock it never acquired.
        view.invokeOperation("archidisable");
        view.answerConfirm(MessageBoxResult.Yes);
        assertEquals(List.of("配置已被操作，请先检查配置的正确性。"), view.getMessages("message"));
        DynamicObject archi = BusinessDataServiceHelper.loadSingle(kanban.getLong("archiconfig"), "bos_cbs_shard_archi");
        assertNull(archi.get("rwmark"));
        assertFalse(ShardingStrategyFormUtils.shardingLock("config", ShardingTestData.BILL));
        // Frees the lock so that the second case starts with it unheld.
        ShardingStrategyFormUtils.releaseShardingConfigLock();

        // Archive status "1" makes the restore refuse as "enabling in progress". The assertTrue
        // that follows can take the lock, which shows this refusal left it free.
        archi.set("status", "1");
        ShardingTestData.save(archi);
        view.invokeOperation("archidisable");
        view.answerConfirm(MessageBoxResult.Yes);
        assertEquals("水平分库启用中，请等待迁移完成。", view.getMessages("message").get(1));
        assertTrue(ShardingStrategyFormUtils.shardingLock("config", ShardingTestData.BILL));
    }

    @Test
    void operationsOnARemovedKanbanAreRefused() {
        FormView view = FormHost.openBill("bos_cbs_shard_archikanban", kanban.getPkValue());
        // The null filter deletes every kanban, including the one already open in the view, so the
        // refresh finds no record and returns null with a "may no longer exist" message.
        DeleteServiceHelper.delete("bos_cbs_shard_archikanban", null);
        assertNull(view.invokeOperation("refresh"));
        assertEquals(List.of("数据可能已不存在，请重新打开页面。"), view.getMessages("message"));
    }
}
