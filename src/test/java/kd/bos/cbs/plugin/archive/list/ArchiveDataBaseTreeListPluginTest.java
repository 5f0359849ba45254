/*
 * Tests of the archive database group tree: the licence refusal, and behind it the root caption,
 * the new buttons, the group depth and preset groups, and the delete of a database that holds
 * archive data or is referenced.
 */
package kd.bos.cbs.plugin.archive.list;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.EventObject;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;

import kd.bos.cbs.plugin.archive.ArchiveTestData;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.FormHost;
import kd.bos.list.plugin.StandardTreeListPlugin;
import kd.bos.mvc.list.TreeListView;

@ExtendWith(ArchiveTestData.class)
class ArchiveDataBaseTreeListPluginTest {

    /**
     * Saves a group rule and returns its primary key as a string, the form that both loadSingle
     * and treeNodeClick take below.
     */
    private static String group(String name, boolean preset, DynamicObject parent) {
        return String.valueOf(ArchiveTestData.save("bos_cbs_archi_group_rule", "name", name, "preset", preset,
            "parent", parent).getPkValue());
    }

    /**
     * Saves an archive database under the group loaded by id. Its route is what links it to
     * archive entity records carrying the same archiveroute.
     */
    private static DynamicObject database(String number, String route, String group) {
        return ArchiveTestData.save("bos_cbs_archi_database", "number", number, "archiveroute", route,
            "group", kd.bos.servicehelper.BusinessDataServiceHelper.loadSingle(group, "bos_cbs_archi_group_rule"));
    }

    @Test
    void groupTreeIsGuardedBehindTheLicenceRefusal() {
        // The chain preset, middle, leaf gives three levels. The first is a preset group, which
        // later refuses child groups and deletion.
        String preset = group("预置", true, null);
        String middle = group("中间", false, kd.bos.servicehelper.BusinessDataServiceHelper.loadSingle(preset, "bos_cbs_archi_group_rule"));
        String leaf = group("末级", false, kd.bos.servicehelper.BusinessDataServiceHelper.loadSingle(middle, "bos_cbs_archi_group_rule"));
        // D1 shares route fi_arc with the archive entity saved below, so it holds archive data.
        // Clean rule R1 references D2. D3 has neither.
        database("D1", "fi_arc", middle);
        DynamicObject referenced = database("D2", "x_arc", middle);
        database("D3", "free", leaf);
        ArchiveTestData.save("bos_cbs_archi_entity", "archiveroute", "fi_arc");
        ArchiveTestData.save("bos_cbs_archi_clean", "number", "R1", "group", referenced);

        TreeListView list = (TreeListView) FormHost.openList("bos_cbs_archi_database");
        assertTrue(list.isClosed());
        StandardTreeListPlugin plugin = (StandardTreeListPlugin) list.getPlugins().get(0);
        EventObject event = new EventObject(list);
        // The tree callbacks are invoked by hand on the first plugin, with an event whose source
        // is the view.
        plugin.initializeTree(event);
        assertEquals("归档库分组", list.getTreeModel().getRoot().getText());
        // After the first bind btnnew is enabled. Selecting middle disables tblnew, and a second
        // bind with middle selected disables btnnew; selecting leaf enables tblnew again.
        plugin.afterBindData(event);
        assertEquals(Boolean.TRUE, list.getEnable("btnnew"));
        list.treeNodeClick(middle);
        assertEquals(Boolean.FALSE, list.getEnable("tblnew"));
        plugin.afterBindData(event);
        assertEquals(Boolean.FALSE, list.getEnable("btnnew"));
        list.treeNodeClick(leaf);
        assertEquals(Boolean.TRUE, list.getEnable("tblnew"));

        // The first click comes before archive.enable and gives the not-enabled tip. With leaf
        // still selected, the next click exceeds three levels. On preset, both new and delete are
        // refused. On middle, the group rule form is shown.
        list.treeToolbarClick("btnnew");
        ArchiveTestData.set("archive.enable", "true");
        list.treeToolbarClick("btnnew");
        list.treeNodeClick(preset);
        list.treeToolbarClick("btnnew");
        list.treeToolbarClick("btndel");
        list.treeNodeClick(middle);
        list.treeToolbarClick("btnnew");
        assertEquals("bos_cbs_archi_group_rule", list.getShownForms().get(0).getFormId());
        assertEquals(List.of("归档功能未启用。", "归档库分组不能超过三级。", "预置分组不能添加子级分组。", "预置分组不能删除。"),
            list.getMessages("tip"));

        // Row 0 is D1, refused because its route holds archive data. Row 1 is D2, refused because
        // clean rule R1 references it. Both deletes return null.
        list.getBillList().selectRows(0);
        assertNull(list.invokeOperation("delete"));
        list.getBillList().selectRows(1);
        assertNull(list.invokeOperation("delete"));
        assertEquals(List.of("D1已存在归档数据，不能删除。", "删除出错。\n清理规则“R1”已引用归档库，不能删除。"), list.getMessages("message"));
    }
}
