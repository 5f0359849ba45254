/*
 * Tests of the database-sharding kanban list (bos_cbs_shard_archikanban). The list checks the
 * CBS_ARCHIVE licence, which is refused here; its other jobs are tried on the refused list.
 */
package kd.bos.cbs.plugin.sharding.list;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.bill.BillShowParameter;
import kd.bos.cbs.plugin.sharding.ShardingTestData;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.FormHost;
import kd.bos.mvc.list.ListView;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;

class ShardingArchiKanbanListPluginTest {

    @BeforeEach
    void setUp() {
        ShardingTestData.reset();
    }

    @Test
    void listIsRefusedWithoutTheLicenceAndBehindItAKanbanOpensWithItsRouteDetailsRebuilt() {
        // Sets up an enabled ("1") year-strategy config on bizdate, a kanban for that config, and
        // a route table that maps shards 2020 and 2021 to route arc1.
        DynamicObject config = ShardingTestData.config(ShardingTestData.BILL, "1", "DateYearStrategy", "bizdate", null);
        DynamicObject kanban = ShardingTestData.kanban(config);
        ShardingTestData.routeTable("2020", "arc1", "2021", "arc1");
        ListView list = FormHost.openList("bos_cbs_shard_archikanban");
        assertTrue(list.isClosed());
        assertEquals("没有CBS_ARCHIVE分组的许可。", list.getCancelMessage());
        // The list was cancelled when it opened, so its rows are loaded by hand before a link can
        // be clicked.
        list.getBillList().load();
        // Clicking the config name opens that row's kanban form, keyed by the kanban's primary
        // key.
        list.getBillList().hyperLinkClick("configid_name", 0);

        BillShowParameter shown = (BillShowParameter) list.getShownForms().get(0);
        assertEquals("bos_cbs_shard_archikanban", shown.getFormId());
        assertEquals(kanban.getPkValue(), shown.getPkId());
        // Reads the kanban's entry rows back from the store as shard@route. They match the route
        // table set up above, which shows that opening the kanban rebuilt its details.
        List<String> details = BusinessDataServiceHelper.loadSingle(kanban.getPkValue(), "bos_cbs_shard_archikanban")
            .getDynamicObjectCollection("entryentity").stream().map(r -> r.getString("shardtable") + "@"
                + r.getString("route")).collect(Collectors.toList());
        assertEquals(List.of("2020@arc1", "2021@arc1"), details);

        // Deletes every kanban in the store, while the list still shows the old row.
        DeleteServiceHelper.delete("bos_cbs_shard_archikanban", null);
        list.getBillList().hyperLinkClick("configid_name", 0);
        // Clicking the stale row only shows a message and opens nothing new, so exactly one form
        // stays shown.
        assertEquals(List.of("数据已不存在，请刷新页面。"), list.getMessages("message"));
        assertEquals(1, list.getShownForms().size());
    }
}
