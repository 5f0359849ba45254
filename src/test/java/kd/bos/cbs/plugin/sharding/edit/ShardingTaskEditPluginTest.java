/*
 * Tests of the sharding task form (bos_cbs_shard_task), used as its user does.
 */
package kd.bos.cbs.plugin.sharding.edit;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.cbs.plugin.sharding.ShardingTestData;
import kd.bos.cbs.plugin.sharding.common.util.ShardingStrategyFormUtils;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.container.Wizard;
import kd.bos.form.control.Control;
import kd.bos.form.control.Label;
import kd.bos.form.control.ProgressBar;
import kd.bos.host.FormHost;
import kd.bos.list.BillList;
import kd.bos.mvc.form.FormView;
import kd.bos.servicehelper.BusinessDataServiceHelper;

class ShardingTaskEditPluginTest {

    /**
     * Config in status "2", which the terminate tests expect to become "0" or to stay unchanged.
     */
    private DynamicObject config;

    @BeforeEach
    void setUp() {
        ShardingTestData.reset();
        config = ShardingTestData.config(ShardingTestData.BILL, "2", "DateYearStrategy", "bizdate", null);
    }

    /**
     * Stores an enable task on this test's config with the given node and status, and returns it.
     */
    private DynamicObject task(String node, String status) {
        return ShardingTestData.task(ShardingTestData.BILL, (Long) config.getPkValue(), "shardenable", node, status);
    }

    /**
     * Stores one progress row for a shard, with its total and moved record counts as BigDecimal
     * and progress status "1".
     */
    private static void progress(DynamicObject task, String shard, int total, int moved) {
        DynamicObject row = BusinessDataServiceHelper.newDynamicObject("bos_cbs_shard_progress");
        row.set("entitynumber", task.getString("entitynumber"));
        row.set("task", task.getPkValue());
        row.set("shardtable", shard);
        row.set("taskstatus", "1");
        row.set("shard_total_record", new BigDecimal(total));
        row.set("shard_moving_record", new BigDecimal(moved));
        ShardingTestData.save(row);
    }

    /**
     * Reads the status from the stored task, not from the form, to show what an operation actually
     * saved.
     */
    private static String status(DynamicObject task) {
        return BusinessDataServiceHelper.loadSingle(task.getPkValue(), "bos_cbs_shard_task").getString("taskstatus");
    }

    /**
     * Clicks an item on the task form's tbmain toolbar.
     */
    private static void click(FormView view, String item) {
        view.<Control>getControl("tbmain").itemClick(item);
    }

    @Test
    void progressWizardAndShardListFollowTheTaskRecords() {
        // The task reports 1000 of 1000 records moved. Two shard rows belong to it, and the 2023
        // row belongs to a second task.
        DynamicObject task = task("1", "1");
        task.set("moving_record", 1000L);
        task.set("total_record", 1000L);
        ShardingTestData.save(task);
        progress(task, "t_test_shardbill$2021", 3, 1);
        progress(task, "t_test_shardbill$2022", 4, 4);
        progress(task("1", "1"), "t_test_shardbill$2023", 4, 2);

        FormView view = FormHost.openBill("bos_cbs_shard_task", task.getPkValue());
        ProgressBar bar = view.getControl("progressbarap");
        // While the task is still running (status "1"), the bar stays at 99 even with every record
        // moved, and the wizard is on step 1 in "process".
        bar.tick();
        assertEquals(99, bar.getProgress());
        assertEquals("已迁移数据量/表头总数据量：1000/1000", view.<Label>getControl("label_desc").getText());
        assertEquals(Map.of("currentStep", 1, "currentStatus", "process"),
            view.<Wizard>getControl("wizardap").getWizardCurrentStep());
        // Only this task's two shards are listed. 1 of 3 shows as "33.3%" and 4 of 4 as "100%".
        BillList shards = view.getControl("task_billlistap");
        assertEquals(2, shards.getRows().size());
        assertEquals("33.3%", shards.getRows().get(0).getString("shard_progress"));
        assertEquals("100%", shards.getRows().get(1).getString("shard_progress"));

        // After the task is stored as done at node "2", two ticks take the bar to 100. The bar
        // then stops and the wizard shows "finish".
        task.set("taskstatus", "2");
        task.set("tasknode", "2");
        ShardingTestData.save(task);
        bar.tick();
        bar.tick();
        assertEquals(100, bar.getProgress());
        assertFalse(bar.isStarted());
        assertEquals("finish", view.<Wizard>getControl("wizardap").getWizardCurrentStep().get("currentStatus"));
    }

    @Test
    void blankTaskIsRefused() {
        // Opening the task form without a primary key is refused and the form closes.
        FormView view = FormHost.openBill("bos_cbs_shard_task", null);
        assertEquals(List.of("不能凭空创建任务，请从配置中启用。"), view.getMessages("message"));
        assertTrue(view.isClosed());
    }

    @Test
    void timedOutClusterStepShowsTheClusterDetail() {
        // Node "0" with warningstatus "1" puts the wizard in "error", and step 0 carries the
        // cluster-sync description.
        DynamicObject task = task("0", "1");
        task.set("warningstatus", "1");
        ShardingTestData.save(task);
        FormView view = FormHost.openBill("bos_cbs_shard_task", task.getPkValue());
        Wizard wizard = view.getControl("wizardap");
        assertEquals("error", wizard.getWizardCurrentStep().get("currentStatus"));
        assertEquals("集群中节点同步异常，点击此处查看详情。", wizard.getStepsOptions().get(0).getDescription().toString());
        // Selecting step 1 opens nothing. Step 0 opens the cluster form with the table name and
        // the config id.
        wizard.selectStep(1);
        assertTrue(view.getShownForms().isEmpty());
        wizard.selectStep(0);
        assertEquals("bos_cbs_shard_cluster", view.getShownForms().get(0).getFormId());
        assertEquals("t_test_shardbill", view.getShownForms().get(0).getCustomParam("tableName"));
        assertEquals(config.getPkValue(), view.getShownForms().get(0).getCustomParam("config"));
    }

    @Test
    void pauseContinueAndRetryChangeTheRunningTask() {
        DynamicObject task = task("1", "1");
        progress(task, "t_test_shardbill$2021", 3, 1);
        FormView view = FormHost.openBill("bos_cbs_shard_task", task.getPkValue());
        // Without the lock held, pause is refused with the node-restarted error, and the stored
        // status stays "1".
        click(view, "bar_pause");
        assertEquals(List.of("节点已被重启，请点击重试按钮建立分片连接。"), view.getMessages("error"));
        assertEquals("1", status(task));

        // the running task holds the entity's sharding lock
        assertTrue(ShardingStrategyFormUtils.shardingLock(null, ShardingTestData.BILL));
        // With the lock taken, pause stores status "4" and updates the model. A second pause is
        // refused as stale, and continue stores "0".
        click(view, "bar_pause");
        assertEquals("4", status(task));
        assertEquals("4", view.getModel().getValue("taskstatus"));
        click(view, "bar_pause");
        assertEquals(List.of("操作无效，任务状态已变更，请刷新页面。"), view.getMessages("tip"));
        click(view, "bar_continue");
        assertEquals("0", status(task));
        // Releases the lock taken above so that retry starts with it free.
        ShardingStrategyFormUtils.releaseShardingConfigLock();

        // Status "1" is stored again and the form is refreshed so that retry sees a running task.
        // Retry stores "0", shows a tip at index 1, sends a limitTaskPaused notice with paused
        // false, and brings xdb.task requests to five in total.
        task.set("taskstatus", "1");
        ShardingTestData.save(task);
        view.invokeOperation("refresh");
        click(view, "bar_retry");
        assertEquals("0", status(task));
        assertEquals("已执行重试操作，正在通知任务重启。", view.getMessages("tip").get(1));
        assertEquals("limitTaskPaused {\"table\":\"t_test_shardbill\",\"paused\":false}",
            ShardingTestData.requests("xdb.notice").get(2));
        assertEquals(5, ShardingTestData.requests("xdb.task").size());

        click(view, "bar_close");
        assertTrue(view.isClosed());
    }

    @Test
    void terminateAsksThenRestoresTheConfig() {
        DynamicObject task = task("1", "1");
        progress(task, "t_test_shardbill$2021", 3, 1);
        // A split-task row in status '1' keyed by the task id, so that terminate has a split task
        // to mark.
        DB.execute(DBRoute.base, "insert into t_xdb_shard_split_task (ftaskid, fstatus) values (?, '1')",
            new Object[] {task.getPkValue()});
        FormView view = FormHost.openBill("bos_cbs_shard_task", task.getPkValue());
        click(view, "bar_terminate");
        assertEquals(List.of("终止操作后分片过程所有中间表都会被删除，是否确认？"), view.getMessages("confirm"));
        // After Yes, the task, its progress row and the split task are all at "5". The config
        // returns to "0" with a datamove "rw" mark. One terminate request and one log request are
        // sent.
        view.answerConfirm(MessageBoxResult.Yes);

        assertEquals("5", status(task));
        assertEquals("5", BusinessDataServiceHelper.load("bos_cbs_shard_progress", "taskstatus", null)[0]
            .getString("taskstatus"));
        assertEquals("5", DB.query(DBRoute.base, "select fstatus from t_xdb_shard_split_task", null,
            rs -> rs.next() ? rs.getString(1) : null));
        DynamicObject stored = BusinessDataServiceHelper.loadSingle(config.getPkValue(), "bos_cbs_shard_config");
        assertEquals("0", stored.getString("configstatus"));
        assertTrue(stored.getString("rwmark").startsWith("t_test_shardbill:datamove:rw:"));
        assertEquals(1, ShardingTestData.requests("xdb.terminate").size());
        assertEquals(1, ShardingTestData.requests("xdb.log").size());
        assertEquals(List.of("任务终止成功。"), view.getMessages("tip"));
    }

    @Test
    void terminateOfATaskThatChangedMeanwhileOnlyAsksForARefresh() {
        DynamicObject task = task("1", "1");
        FormView view = FormHost.openBill("bos_cbs_shard_task", task.getPkValue());
        click(view, "bar_terminate");
        // The stored task becomes "2" between the prompt and the Yes. The confirmed terminate only
        // asks for a refresh, leaves the config at "2" and sends no terminate request.
        task.set("taskstatus", "2");
        ShardingTestData.save(task);
        view.answerConfirm(MessageBoxResult.Yes);
        assertEquals(List.of("操作无效，任务状态已变更，请刷新页面。"), view.getMessages("tip"));
        assertEquals("2", BusinessDataServiceHelper.loadSingle(config.getPkValue(), "bos_cbs_shard_config")
            .getString("configstatus"));
        assertTrue(ShardingTestData.requests("xdb.terminate").isEmpty());
    }
}
