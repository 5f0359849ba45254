/*
 * Tests of the table-sharding config list (bos_cbs_shard_config), used as its user does.
 */
package kd.bos.cbs.plugin.sharding.list;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.bill.BillShowParameter;
import kd.bos.cbs.plugin.sharding.ShardingTestData;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.host.FormHost;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.list.ListView;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;

class ShardingConfigListPluginTest {

    /**
     * A year-strategy config on bizdate with status "1". The tests change its status and save it
     * to reach the other branches.
     */
    private DynamicObject config;

    @BeforeEach
    void setUp() {
        ShardingTestData.reset();
        config = ShardingTestData.config(ShardingTestData.BILL, "1", "DateYearStrategy", "bizdate", null);
    }

    @AfterEach
    void tearDown() {
        // Cleared after each test because the delete test sets it, and a system property would
        // otherwise carry over into later tests.
        System.clearProperty("xdb.detail.upgraded");
    }

    @Test
    void listShowsStrategyNamesAndOpensAConfig() {
        ListView list = FormHost.openList("bos_cbs_shard_config");
        // The config was made with only the strategy key DateYearStrategy, and the list fills in
        // the display name for it.
        assertEquals("按年分片", list.getBillList().getRows().get(0).getString("strategyzh_cn"));
        list.getBillList().hyperLinkClick("entitynumber_name", 0);
        BillShowParameter shown = (BillShowParameter) list.getShownForms().get(0);
        assertEquals("bos_cbs_shard_config", shown.getFormId());
        assertEquals(config.getPkValue(), shown.getPkId());
        // Closing the opened form does not remove it from the list's shown forms, which still hold
        // one entry.
        list.openShownForm().close();
        assertEquals(1, list.getShownForms().size());
    }

    @Test
    void deleteRefusesEffectiveConfigsAndCleansUpAfterTheOthers() {
        // Makes the delete also send a detail-removal request. That request is recorded and
        // checked at the end of the test.
        System.setProperty("xdb.detail.upgraded", "true");
        ListView list = FormHost.openList("bos_cbs_shard_config");
        list.getBillList().selectRows(0);
        // A config with status "1" is in effect, so delete is refused. The operation returns null,
        // and a tip names the entity.
        assertNull(list.invokeOperation("delete"));
        assertEquals(List.of("所选记录分片生效中，不允许删除：cbs_test_shardbill。"), list.getMessages("tip"));

        // With status "0" the same config can be deleted. A task and an archi record are added
        // first so that their cleanup can be checked.
        config.set("configstatus", "0");
        ShardingTestData.save(config);
        ShardingTestData.task(ShardingTestData.BILL, (Long) config.getPkValue(), "sharddisable", "2", "2");
        ShardingTestData.archi(config);
        list.getBillList().selectRows(0);
        assertTrue(list.invokeOperation("delete").isSuccess());
        // The delete removed the config along with its task and archi records. It also sent one
        // deleteDetail request quoting the entity number.
        for (String store : new String[] {"bos_cbs_shard_config", "bos_cbs_shard_task", "bos_cbs_shard_archi"}) {
            assertNull(QueryServiceHelper.queryOne(store, "id", null), store);
        }
        assertEquals(List.of("deleteDetail \"cbs_test_shardbill\""), ShardingTestData.requests("xdb.detail"));
    }

    @Test
    void deleteOfSeveralRowsCleansUpAfterEveryDeletedConfigAndNotBeforeARefusal() {
        // Adds a second config with status "0" beside the effective one. Each config then gets a
        // task, a fast-index row and an archi record.
        DynamicObject other = ShardingTestData.config("cbs_test_shardsame", "0", "DateYearStrategy", "bizdate", null);
        for (DynamicObject each : List.of(config, other)) {
            ShardingTestData.task(each.getString("number"), (Long) each.getPkValue(), "sharddisable", "2", "2");
            DynamicObject fastIndex = BusinessDataServiceHelper.newDynamicObject("bos_cbs_shard_fast_index");
            fastIndex.set("config", each.getPkValue());
            ShardingTestData.save(fastIndex);
            ShardingTestData.archi(each);
        }
        ListView list = FormHost.openList("bos_cbs_shard_config");
        // Both rows are selected. Because one config is still in effect, the whole delete is
        // refused and no cleanup runs, so two fast-index rows and two archi rows remain.
        list.getBillList().selectRows(1, 0);
        assertNull(list.invokeOperation("delete"));
        assertEquals(2, BusinessDataServiceHelper.load("bos_cbs_shard_fast_index", "id", null).length);
        assertEquals(2, BusinessDataServiceHelper.load("bos_cbs_shard_archi", "id", null).length);

        // Once both configs have status "0", a single delete clears every config and all rows in
        // the three related stores.
        config.set("configstatus", "0");
        ShardingTestData.save(config);
        list.getBillList().selectRows(1, 0);
        assertTrue(list.invokeOperation("delete").isSuccess());
        for (String store : new String[] {"bos_cbs_shard_config", "bos_cbs_shard_task", "bos_cbs_shard_fast_index",
            "bos_cbs_shard_archi"}) {
            assertNull(QueryServiceHelper.queryOne(store, "id", null), store);
        }
    }

    @Test
    void tableCheckFindsTheShardTablesThatDiffer() {
        // Creates the main table plus two shard tables of the same structure.
        ShardingTestData.tables(ShardingTestData.BILL_TABLE, "t_test_shardbill$2021", "t_test_shardbill$2022");
        ListView list = FormHost.openList("bos_cbs_shard_config");
        list.getBillList().selectRows(0);
        list.invokeOperation("table_validate");
        assertEquals(List.of("所有分片表结构一致。"), list.getMessages("tip"));

        // One shard gains an extra column, so its structure no longer matches the others.
        DB.execute(DBRoute.of("fi"), "alter table t_test_shardbill$2022 add column fbillno varchar(30)");
        list.invokeOperation("table_validate");
        // A mismatch opens the table-fix form instead of showing a tip. The form's
        // inconsistentTableMap maps the main table to the shards that differ, here only $2022.
        assertEquals("bos_cbs_shard_table_fix", list.getShownForms().get(0).getFormId());
        Map<String, Object> inconsistent = list.getShownForms().get(0).getCustomParam("inconsistentTableMap");
        assertEquals(Map.of(ShardingTestData.BILL_TABLE, List.of("t_test_shardbill$2022")), inconsistent);

        config.set("configstatus", "0");
        ShardingTestData.save(config);
        list.invokeOperation("table_validate");
        // Tips pile up on the list. Index 0 holds the earlier all-consistent tip, and index 1
        // holds the refusal for the now-disabled ("0") config.
        assertEquals("分片未启用，无需校验表结构。", list.getMessages("tip").get(1));
    }

    @Test
    void runtimeInfoOpensOnlyForAnEnabledConfig() {
        ListView list = FormHost.openList("bos_cbs_shard_config");
        list.getBillList().selectRows(0);
        // For an enabled config this opens the runtime list. The list is captioned with the entity
        // number and receives that number as its number parameter.
        list.invokeOperation("view_runtime_info");
        ListShowParameter shown = (ListShowParameter) list.getShownForms().get(0);
        assertEquals("bos_cbs_shard_runtime", shown.getBillFormId());
        assertEquals("运行时信息：cbs_test_shardbill", shown.getCaption());
        assertEquals("cbs_test_shardbill", list.openShownForm().getFormShowParameter().getCustomParam("number"));

        // Status "4" counts as not enabled: the operation returns null and only a tip is shown.
        config.set("configstatus", "4");
        ShardingTestData.save(config);
        assertNull(list.invokeOperation("view_runtime_info"));
        assertEquals(List.of("分片未启用，无需查看运行时信息"), list.getMessages("tip"));
    }
}
