/*
 * Tests of the table sync config list: its order, the route names it shows, and the confirmed
 * retry and resync with their checks of the stored config.
 */
package kd.bos.cbs.plugin.tablesync.list;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSONObject;

import kd.bos.cbs.plugin.entitysync.SyncTestData;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.form.MessageBoxResult;
import kd.bos.host.FormHost;
import kd.bos.mvc.form.FormView;
import kd.bos.mvc.list.ListView;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * Drives the list of cbs_tablesync_config records through the form host. Each test stores configs,
 * either by saving the bill form or by saving a built entity, then opens the list with one row
 * selected and invokes a list operation. A null result means the operation waits for confirmation,
 * and answerConfirm(Yes) carries it on; the requests recorded in SyncTestData then show what
 * reached the sync engine. Refusals leave their text under "tip". setUp resets the recorded
 * requests and sets two system properties, which tearDown clears so that later tests in the same
 * JVM do not see them.
 */
class TableSyncConfigListPluginTest {

    @BeforeEach
    void setUp() {
        // Clears requests recorded by earlier tests, so index 0 in bill() is the first request of
        // the current test.
        SyncTestData.reset();
        System.setProperty("kd.account", "tablesync-list");
        // The list shows this name in the targetroute cell for "fi". "sys" has no such property
        // and is shown as its key (see the assertions after listWithSelected in the first test).
        System.setProperty("db.route.fi.name", "财务库");
    }

    @AfterEach
    void tearDown() {
        System.clearProperty("kd.account");
        System.clearProperty("db.route.fi.name");
    }

    /** A config saved as its form saves it. */
    private static void config(long id, String status, Integer retryCount, String taskId) {
        DynamicObject config = BusinessDataServiceHelper.newDynamicObject("cbs_tablesync_config");
        config.set("id", id);
        config.set("table", "t_" + id);
        config.set("sourceroute", "sys");
        config.set("targetroute", "fi");
        config.set("syncstatus", status);
        // Retry count and task id are stored as given, so a test can set a count below 5 or an
        // empty task id to reach the refusals.
        config.set("retrycount", retryCount);
        config.set("taskid", taskId);
        SaveServiceHelper.save(new DynamicObject[] {config});
    }

    /** The key of a config saved in its form. */
    private static long savedInForm() {
        FormView form = FormHost.openBill("cbs_tablesync_config", null);
        form.getModel().setValue("sourceroute", "sys");
        form.getModel().setValue("targetroute", "fi");
        form.getModel().setValue("table", "t_cbs_tablesyncconfig");
        assertTrue(form.invokeOperation("save").isSuccess());
        // The key exists only after the save above succeeds; the tests use it to select the row
        // and to update it with SQL.
        return (Long) form.getModel().getDataEntity().getPkValue();
    }

    private static ListView listWithSelected(long id) {
        ListView list = FormHost.openList("cbs_tablesync_config");
        // The id is boxed to Long for indexOf, so it matches Long primary keys; the index follows
        // whatever order the list shows.
        List<Object> ids = list.getBillList().getRows().stream().map(DynamicObject::getPkValue).collect(Collectors.toList());
        list.getBillList().selectRows(ids.indexOf(id));
        return list;
    }

    private static JSONObject bill(String action) {
        // Each recorded request is a JSONObject holding the config under "bill" and the call
        // options under "params".
        return ((JSONObject) SyncTestData.requests(action).get(0)).getJSONObject("bill");
    }

    @Test
    void confirmedRetryAndResyncHandTheStoredConfigOn() {
        long failed = savedInForm();
        // Failed status with 5 timed retries is the state that manual retry requires; with 3
        // retries it is refused, as the last test shows.
        DB.execute(DBRoute.basedata, "update t_cbs_tablesyncconfig set fsyncstatus = 'FAIL', fretrycount = 5 where fid = ?",
            new Object[] {failed});
        // Finished status plus a task id is the state that resync requires.
        config(12, "FINISHED", 0, "task-12");
        ListView list = listWithSelected(failed);
        assertEquals(List.of(failed, 12L), list.getBillList().getRows().stream().map(DynamicObject::getPkValue)
            .collect(Collectors.toList()));
        assertEquals("财务库", list.getBillList().getCellValue(0, "targetroute"));
        assertEquals("sys", list.getBillList().getCellValue(0, "sourceroute"));
        // The status cell shows display text, not the stored "FAIL".
        assertEquals("失败", list.getBillList().getCellValue(0, "syncstatus"));

        assertNull(list.invokeOperation("retryentity"));
        list.answerConfirm(MessageBoxResult.Yes);
        assertEquals("FAIL", bill("handleRetry").getString("syncStatus"));
        assertEquals(failed, bill("handleRetry").getLongValue("id"));
        // Marks the call as made from the retry button, not from the timed task.
        assertEquals(JSONObject.parseObject("{isFromTask:false,retryButton:true}"),
            ((JSONObject) SyncTestData.requests("handleRetry").get(0)).getJSONObject("params"));

        list = listWithSelected(12L);
        assertNull(list.invokeOperation("resyncentity"));
        list.answerConfirm(MessageBoxResult.Yes);
        // Resync hands the stored task id and table name to reinitTable.
        assertEquals("task-12", bill("reinitTable").getString("taskID"));
        assertEquals("t_12", bill("reinitTable").getString("table"));
    }

    @Test
    void configAsItsFormSavedItIsRetriedButNotResynced() {
        long id = savedInForm();
        // The form save gives no task id, so resync is refused before any confirmation is asked.
        assertEquals("该条记录没有同步工具生成的TaskId，无法重新同步。", refusal(id, "resync"));
        ListView list = listWithSelected(id);
        assertNull(list.invokeOperation("retryentity"));
        list.answerConfirm(MessageBoxResult.Yes);
        assertEquals(id, bill("handleRetry").getLongValue("id"));
        // The form-saved config reaches handleRetry with an empty status.
        assertEquals("", bill("handleRetry").getString("syncStatus"));
        // A null status still ends in the same task-id refusal.
        DB.execute(DBRoute.basedata, "update t_cbs_tablesyncconfig set fsyncstatus = null where fid = ?", new Object[] {id});
        assertEquals("该条记录没有同步工具生成的TaskId，无法重新同步。", refusal(id, "resync"));
    }

    /**
     * Invokes without answering any confirmation and returns the first tip, so it only fits
     * operations refused up front.
     */
    private static String refusal(long id, String operation) {
        ListView list = listWithSelected(id);
        assertNull(list.invokeOperation(operation));
        return list.getMessages("tip").get(0);
    }

    @Test
    void retryAndResyncRefuseConfigsInTheWrongState() {
        // Config 21 fails retry on its status and resync on its empty task id. Config 22 fails
        // retry on its count (3, not 5) and resync on its status.
        config(21, "FINISHED", 5, "");
        config(22, "FAIL", 3, "task-22");
        assertEquals("只有状态为同步失败的记录才能重试。", refusal(21, "retry"));
        assertEquals("目前定时重试次数为\"3\"次，只有定时重试5次的失败记录才能进行手动重试。", refusal(22, "retry"));
        assertEquals("只有同步状态为\"同步完成\"的记录才能重新同步。", refusal(22, "resync"));
        assertEquals("该条记录没有同步工具生成的TaskId，无法重新同步。", refusal(21, "resync"));
        ListView list = listWithSelected(21L);
        // The row goes after the list loaded, so 21 stays selected while the stored config is
        // missing.
        DB.execute(DBRoute.basedata, "delete from t_cbs_tablesyncconfig where fid = 21");
        assertNull(list.invokeOperation("retry"));
        assertEquals("id为\"21\"的记录不存在。", list.getMessages("tip").get(0));
        // No refused call recorded a handleRetry request.
        assertTrue(SyncTestData.requests("handleRetry").isEmpty());
    }
}
