/*
 * Tests of the table sync config's edit form, opened and used as its user does.
 */
package kd.bos.cbs.plugin.tablesync.edit;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSONObject;

import kd.bos.cbs.plugin.entitysync.SyncTestData;
import kd.bos.host.FormHost;
import kd.bos.mvc.form.FormView;

class TableSyncEditPluginTest {

    @BeforeEach
    void setUp() {
        SyncTestData.reset();
    }

    /**
     * Opens a new config form and fills the source route, target route and table in that order,
     * without saving.
     */
    private static FormView newConfig(String source, String target, String table) {
        FormView view = FormHost.openBill("cbs_tablesync_config", null);
        view.getModel().setValue("sourceroute", source);
        view.getModel().setValue("targetroute", target);
        view.getModel().setValue("table", table);
        return view;
    }

    @Test
    void formOffersSourceThenTargetRoutesAndStartsTheSyncOfASavedConfig() {
        FormView added = FormHost.openBill("cbs_tablesync_config", null);
        // Before any source is picked, the source routes offered are sys, fi and scm, and no
        // target routes are offered.
        assertEquals(List.of("sys", "fi", "scm"), SyncTestData.routes(added, "sourceroute"));
        assertEquals(List.of(), SyncTestData.routes(added, "targetroute"));
        FormView view = newConfig("sys", "fi", "t_cbs_tablesyncconfig");
        // With source sys, the targets offered are fi and scm, so the chosen source is left out.
        assertEquals(List.of("fi", "scm"), SyncTestData.routes(view, "targetroute"));
        // Saving sends one handleNormal request whose bill carries the saved id, status PREPARE,
        // the table name and the target route.
        assertTrue(view.invokeOperation("save").isSuccess());

        JSONObject bill = ((JSONObject) SyncTestData.requests("handleNormal").get(0)).getJSONObject("bill");
        assertEquals(view.getModel().getDataEntity().getPkValue(), bill.getLong("id"));
        assertEquals("PREPARE", bill.getString("syncStatus"));
        assertEquals("t_cbs_tablesyncconfig", bill.getString("table"));
        assertEquals("fi", bill.getString("targetRoute"));
        // Reopening the saved config by its key offers the same source and target lists as before
        // saving.
        FormView reopened = FormHost.openBill("cbs_tablesync_config", view.getModel().getDataEntity().getPkValue());
        assertEquals(List.of("sys", "fi", "scm"), SyncTestData.routes(reopened, "sourceroute"));
        assertEquals(List.of("fi", "scm"), SyncTestData.routes(reopened, "targetroute"));
    }

    /**
     * Asserts that save is refused (null result) and returns the newest of the view's tips.
     */
    private static String refusal(FormView view) {
        assertNull(view.invokeOperation("save"));
        List<String> tips = view.getMessages("tip");
        return tips.get(tips.size() - 1);
    }

    @Test
    void saveIsRefusedUntilTheConfigIsComplete() {
        assertEquals("源库不能为空。", refusal(newConfig(null, "fi", "t_a")));
        // A blank " " target counts as empty.
        assertEquals("目标库不能为空。", refusal(newConfig("sys", " ", "t_a")));
        // "SYS " is treated as the same route as sys, so source and target count as identical.
        assertEquals("源库与目标不能相同。", refusal(newConfig("sys", "SYS ", "t_a")));
        assertEquals("表名不能为空。", refusal(newConfig("sys", "fi", "")));
        assertEquals("表\"t_none\"在\"sys\"库中不存在。", refusal(newConfig("sys", "fi", "t_none")));
        // Saving a config from fi to scm makes fi a listened source, so the later config targeting
        // fi is refused.
        assertTrue(newConfig("fi", "scm", "t_cbs_tablesyncconfig").invokeOperation("save").isSuccess());
        assertEquals("该目标库已经被当做源库(其他表所在库)被监听使用，暂不支持反向同步到该库。",
            refusal(newConfig("sys", "fi", "t_cbs_tablesyncconfig")));
        // Only the one successful save in this test sent a sync request; none of the refused saves
        // did.
        assertEquals(1, SyncTestData.requests("handleNormal").size());
    }
}
