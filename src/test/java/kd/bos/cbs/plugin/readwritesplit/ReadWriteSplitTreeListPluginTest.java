/*
 * Tests of the read/write split console, the tree list of the configs by business cloud and app,
 * used as its user does: the tree and its filter, a new config, the marks on the chosen rows, the
 * check tool, and the release of the marks after confirmation.
 */
package kd.bos.cbs.plugin.readwritesplit;

import static kd.bos.cbs.plugin.readwritesplit.RwSplitTestData.CONFIG;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.control.Control;
import kd.bos.host.FormHost;
import kd.bos.mvc.form.FormView;
import kd.bos.mvc.list.TreeListView;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * Each test starts from RwSplitTestData.reset, stores configs directly, and then drives the tree
 * list through clicks, operations and confirmations, checking both the rows shown and the stored
 * values.
 */
class ReadWriteSplitTreeListPluginTest {

    @BeforeEach
    void setUp() {
        RwSplitTestData.reset();
    }

    /**
     * Reads the billno of each row that the list currently shows, in list order.
     */
    private static List<String> billnos(TreeListView list) {
        return list.getBillList().getRows().stream().map(r -> r.getString("billno")).collect(Collectors.toList());
    }

    @Test
    void treeFiltersRowsAndButtonsMarkTheChosenRows() {
        // Keeps the voucher's pk so that its stored values can be reloaded after the marks are
        // set.
        Object voucher = RwSplitTestData.config("gl_voucher", "gl", "master_first", false);
        RwSplitTestData.config("ap_bill", "ap", "master_first", false);
        RwSplitTestData.config("im_stock", "im", "slave_first", false);
        TreeListView list = (TreeListView) FormHost.openList(CONFIG);
        // The standard new button is hidden, and new configs are made through btn_new instead.
        assertFalse(list.getVisible("btnnew"));
        TreeNode root = list.getTreeModel().getRoot();
        // The root's children are the business clouds by id. The fin node, found at level 1, has
        // its two apps as children, each with data "app".
        assertEquals(List.of("fin", "scm"), root.getChildren().stream().map(TreeNode::getId).collect(Collectors.toList()));
        assertEquals(List.of("app", "app"), root.getTreeNode("fin", 1).getChildren().stream().map(TreeNode::getData)
            .collect(Collectors.toList()));
        // Clicking a cloud shows the configs of all its apps, gl and ap, and not im_stock of scm.
        list.treeNodeClick("fin");
        assertEquals(List.of("ap_bill", "gl_voucher"), billnos(list));

        // With the app gl selected, btn_new opens a new config bill with group gl.
        list.treeNodeClick("gl");
        list.invokeOperation("btn_new");
        FormShowParameter shown = list.getShownForms().get(0);
        assertEquals(List.of(CONFIG, "gl"), List.of(shown.getFormId(), shown.getCustomParam("group")));
        FormView bill = list.openShownForm();
        bill.getModel().setValue("scenes", "custom");
        bill.getModel().setValue("billno", "gl_query");
        bill.invokeOperation("save");
        bill.close();
        // After the bill closes, the list shows the new gl_query next to gl_voucher in the gl
        // node.
        assertEquals(List.of("gl_query", "gl_voucher"), billnos(list));

        // Runs with no rows selected, which produces the single tip asserted below.
        list.invokeOperation("save_as_slave_first");
        // Marks both rows for deletion and then marks the second row slave_first, which gives two
        // success messages.
        list.getBillList().selectRows(0, 1);
        list.invokeOperation("btn_delete");
        list.getBillList().selectRows(1);
        list.invokeOperation("save_as_slave_first");
        assertEquals(List.of("未选中数据行。"), list.getMessages("tip"));
        assertEquals(List.of("修改成功。", "修改成功。"), list.getMessages("success"));
        // The mark changes only current_config. The billno and the scene of the stored voucher
        // stay as they were.
        DynamicObject stored = BusinessDataServiceHelper.loadSingle(voucher, CONFIG);
        assertEquals(List.of("slave_first", "gl_voucher", "billlist"),
            List.of(stored.getString("current_config"), stored.getString("billno"), stored.getString("scenes")));
        // The row marked delete is still shown, so marking a row for deletion does not remove it.
        assertEquals(List.of("delete", "slave_first"), list.getBillList().getRows().stream()
            .map(r -> r.getString("current_config")).collect(Collectors.toList()));

        // The check tool is opened with the selected row's scene and billno.
        list.getBillList().selectRows(1);
        list.<Control>getControl("btnchecktool").itemClick("btnchecktool");
        // Index 1 because the new config bill was the first form shown.
        FormShowParameter tool = list.getShownForms().get(1);
        assertEquals(List.of("rw_split_checktools", "billlist", "gl_voucher"),
            List.of(tool.getFormId(), tool.getCustomParam("scenes"), tool.getCustomParam("billno")));
    }

    @Test
    void releaseAppliesTheMarksAfterConfirmation() {
        // bd_account is stored as preset, while ap_bill is not.
        RwSplitTestData.config("bd_account", "gl", "slave_first", true);
        RwSplitTestData.config("ap_bill", "ap", "slave_first", false);
        TreeListView list = (TreeListView) FormHost.openList(CONFIG);
        list.treeNodeClick("gl");
        // The new config is made in the gl node with only a billno, so it is not preset.
        list.invokeOperation("btn_new");
        FormView bill = list.openShownForm();
        bill.getModel().setValue("billno", "gl_voucher");
        bill.invokeOperation("save");
        bill.close();
        // Opens the list again after the bill closes. Rows are then found by billno, so the
        // selection does not depend on the row order.
        list = (TreeListView) FormHost.openList(CONFIG);
        List<String> billnos = billnos(list);
        list.getBillList().selectRows(billnos.indexOf("gl_voucher"), billnos.indexOf("bd_account"));
        list.invokeOperation("btn_delete");
        list.getBillList().selectRows(billnos.indexOf("ap_bill"));
        list.invokeOperation("save_as_master_first");
        // Answering No leaves the table as it was, with all three configs in it.
        list.invokeOperation("btn_release");
        list.answerConfirm(MessageBoxResult.No);
        assertEquals(3, released().size());
        list.invokeOperation("btn_release");
        list.answerConfirm(MessageBoxResult.Yes);
        // After Yes, ap_bill has master_first as both its current and its release value. The
        // preset bd_account marked delete stays, with a blank release value. gl_voucher, which is
        // not preset, is removed.
        assertEquals(List.of("ap_bill master_first master_first", "bd_account delete  "), released());
        // Index 2 follows the two success messages from marking the rows.
        assertEquals("发布成功。", list.getMessages("success").get(2));
        assertFalse(billnos(list).contains("gl_voucher"));
        assertEquals(List.of("ap_bill:master_first", "bd_account: "), FormHost.openList(CONFIG).getBillList().getRows().stream()
            .map(r -> r.getString("billno") + ":" + r.getString("release_config")).sorted().collect(Collectors.toList()));
        // The release records one invalidConfigCache request for the rwsplit service in
        // t_host_request, which reset empties beforehand.
        assertEquals(1, (int) DB.query(DBRoute.base,
            "select count(1) from t_host_request where fservice = 'rwsplit' and faction = 'invalidConfigCache'",
            rs -> rs.next() ? rs.getInt(1) : 0));
    }

    /**
     * Reads the sys route table directly, sorted by billno, to check the stored values regardless
     * of what the list shows.
     */
    private static List<String> released() {
        return DB.query(DBRoute.of("sys"), "select fbillno, fcurrent_config, frelease_config from t_rw_split_config "
            + "order by fbillno", rs -> {
                List<String> rows = new ArrayList<>();
                while (rs.next()) {
                    rows.add(rs.getString(1) + " " + rs.getString(2) + " " + rs.getString(3));
                }
                return rows;
            });
    }
}
