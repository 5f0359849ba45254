/*
 * Tests of the table-sharding config form (bos_cbs_shard_config), used as its user does.
 */
package kd.bos.cbs.plugin.sharding.edit;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Date;
import java.util.List;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.bill.BillShowParameter;
import kd.bos.cbs.plugin.sharding.ShardingTestData;
import kd.bos.cbs.plugin.sharding.common.util.ShardingStrategyFormUtils;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.control.Control;
import kd.bos.form.field.FieldEdit;
import kd.bos.host.FormHost;
import kd.bos.list.BillList;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.form.FormView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;

class ShardingConfigEditPluginTest {

    @BeforeEach
    void setUp() {
        ShardingTestData.reset();
        // Sharding operations depend on this flag; the toolbar test clears it to show bar_alias
        // refused.
        System.setProperty("xdb.enable", "true");
    }

    @AfterEach
    void tearDown() {
        // Cleared so the flag does not stay set for later tests in the same JVM.
        System.clearProperty("xdb.enable");
    }

    /**
     * Opens the stored config in its bill form, so each test starts from what is saved rather than
     * from the fixture object.
     */
    private static FormView open(DynamicObject config) {
        return FormHost.openBill("bos_cbs_shard_config", config.getPkValue());
    }

    @Test
    void enableAsksThenLocksTheTableAndCreatesTheTask() {
        // Status "0" is a config not yet enabled. Enabling first asks the user to accept that
        // reads and writes are locked.
        DynamicObject config = ShardingTestData.config(ShardingTestData.BILL, "0", "DateYearStrategy", "bizdate", null);
        FormView view = open(config);
        view.invokeOperation("bar_enable");
        assertEquals(List.of("启用过程中表单读写操作会被锁定，业务将无法进行操作，是否确认？"), view.getMessages("confirm"));
        view.answerConfirm(MessageBoxResult.Yes);

        // After Yes, the stored config has status "2", a datamove read/write mark and an
        // operation-log entry. One shardenable task carries the strategy name, and the embedded
        // task list shows it. The task form opens, one xdb.mq request is sent and one audit line
        // is written.
        DynamicObject stored = BusinessDataServiceHelper.loadSingle(config.getPkValue(), "bos_cbs_shard_config");
        assertEquals("2", stored.getString("configstatus"));
        assertTrue(stored.getString("rwmark").startsWith("t_test_shardbill:datamove:--:"));
        assertTrue(stored.getString("operationlog").contains("set shard status : 已启用"));
        DynamicObject task = QueryServiceHelper.queryOne("bos_cbs_shard_task", "id, tasktype, taskstatus, strategyzh_cn",
            new QFilter("config", "=", config.getPkValue()).toArray());
        assertEquals("shardenable", task.getString("tasktype"));
        assertEquals("DateYearStrategy", task.getString("strategyzh_cn"));
        assertEquals(task.get("id"), view.<BillList>getControl("config_billlistap").getRows().get(0).getPkValue());
        FormShowParameter shown = view.getShownForms().get(0);
        assertEquals("bos_cbs_shard_task", shown.getFormId());
        assertEquals(1, ShardingTestData.requests("xdb.mq").size());
        assertEquals(List.of("编号cbs_test_shardbill，启用分片成功。"), ShardingTestData.operationLog());

        // Terminating from the opened task form and closing it refreshes the config form's list,
        // which then shows task status "5".
        FormView taskTab = view.openShownForm();
        taskTab.<Control>getControl("tbmain").itemClick("bar_terminate");
        taskTab.answerConfirm(MessageBoxResult.Yes);
        taskTab.close();
        assertEquals("5", view.<BillList>getControl("config_billlistap").getRows().get(0).getString("taskstatus"));
    }

    @Test
    void resetIsRefusedWhileAnotherConfigOrTheFastIndexIsBusy() {
        DynamicObject config = ShardingTestData.config(ShardingTestData.BILL, "0", "DateYearStrategy", "bizdate", null);
        // A second config on another entity, which uses the same table t_test_shardbill and has
        // status "1", blocks reset at once, before any confirm dialog.
        DynamicObject other = ShardingTestData.config("cbs_test_shardsame", "1", "DateYearStrategy", "bizdate", null);
        FormView view = open(config);
        view.invokeOperation("bar_reset");
        assertEquals(List.of("已存在同表分片配置：t_test_shardbill"), view.getMessages("message"));

        // With the other config back at "0", a fast-index record in status "1" still blocks reset
        // after the confirm. Messages accumulate, so this refusal is at index 1.
        other.set("configstatus", "0");
        ShardingTestData.save(other);
        config.set("configstatus", "1");
        ShardingTestData.save(config);
        DynamicObject fastIndex = BusinessDataServiceHelper.newDynamicObject("bos_cbs_shard_fast_index");
        fastIndex.set("entitynumber", ShardingTestData.BILL);
        fastIndex.set("status", "1");
        fastIndex = ShardingTestData.save(fastIndex);
        view.invokeOperation("bar_reset");
        view.answerConfirm(MessageBoxResult.Yes);
        assertEquals("快速索引配置中，不能还原分片。", view.getMessages("message").get(1));

        // Once the fast index is idle, reset goes through: the config moves to status "4" and one
        // audit line is written.
        fastIndex.set("status", "0");
        ShardingTestData.save(fastIndex);
        view.invokeOperation("bar_reset");
        view.answerConfirm(MessageBoxResult.Yes);
        assertEquals("4", BusinessDataServiceHelper.loadSingle(config.getPkValue(), "bos_cbs_shard_config")
            .getString("configstatus"));
        assertEquals(List.of("编号cbs_test_shardbill，还原分片成功。"), ShardingTestData.operationLog());

        // A second reset while the status is "4" is refused because migration has not finished.
        view.invokeOperation("bar_reset");
        view.answerConfirm(MessageBoxResult.Yes);
        assertEquals("数据尚未迁移完成，不允许更改：还原中。", view.getMessages("message").get(2));
        // the refusal left the entity's sharding lock free: once the status is back, reset works
        config = BusinessDataServiceHelper.loadSingle(config.getPkValue(), "bos_cbs_shard_config");
        // With status "1" restored, reset succeeds with no new message (the count stays 3) and
        // adds a second audit line, so the earlier refusal left the lock free.
        config.set("configstatus", "1");
        ShardingTestData.save(config);
        view.invokeOperation("bar_reset");
        view.answerConfirm(MessageBoxResult.Yes);
        assertEquals(3, view.getMessages("message").size());
        assertEquals(2, ShardingTestData.operationLog().size());
    }

    @Test
    void enableOfAConfigDeletedMeanwhileFailsWithoutKeepingTheLock() {
        // Every config is deleted between the confirm prompt and the Yes, so the confirmed enable
        // throws. The assertTrue then takes the entity's lock, which shows the failure released
        // it.
        FormView view = open(ShardingTestData.config(ShardingTestData.BILL, "0", "DateYearStrategy", "bizdate", null));
        view.invokeOperation("bar_enable");
        DeleteServiceHelper.delete("bos_cbs_shard_config", null);
        assertThrows(RuntimeException.class, () -> view.answerConfirm(MessageBoxResult.Yes));
        assertTrue(ShardingStrategyFormUtils.shardingLock("config", ShardingTestData.BILL));
    }

    @Test
    void newConfigNeedsItsEntityAndLogEntitiesShardByOpdate() {
        FormShowParameter parameter = new BillShowParameter();
        parameter.setFormId("bos_cbs_shard_config");
        // Opening a blank config without shardEntityInfoMap shows an "add a config first" message
        // and closes the form.
        FormView refused = FormHost.open(parameter, null);
        assertEquals(List.of("先新增配置。"), refused.getMessages("message"));
        assertTrue(refused.isClosed());

        parameter.setCustomParam("shardEntityInfoMap", ShardingTestData.map("number", ShardingTestData.LOG));
        // For the log entity, the entity field is filled from the parameter, and shardingfields is
        // fixed to "opdate" and disabled.
        FormView view = FormHost.open(parameter, null);
        assertFalse(view.isClosed());
        assertEquals(ShardingTestData.LOG, ((DynamicObject) view.getModel().getValue("entitynumber")).getPkValue());
        assertEquals("opdate", view.getModel().getValue("shardingfields"));
        assertFalse(view.getEnable("shardingfields"));
    }

    @Test
    void strategyPickerSetsWhetherParametersAreRequired() {
        // A config with no strategy, sharding fields or options.
        DynamicObject config = ShardingTestData.config(ShardingTestData.BILL, "0", null, null, null);
        FormView view = open(config);
        // a strategy name typed in before any strategy is picked
        view.getModel().setValue("strategyzh_cn", "按月分片");
        // The strategy parameters are required after the name is typed, and still after the picker
        // returns HashModStrategy.
        assertTrue(view.<FieldEdit>getControl("strategyparams").isMustInput());
        view.<Control>getControl("strategyzh_cn").click();
        FormView picker = view.openShownForm();
        picker.returnDataToParent(ShardingTestData.map("strategy", "HashModStrategy", "strategyzh_cn", "哈希取模"));
        picker.close();
        assertEquals("HashModStrategy", view.getModel().getValue("strategy"));
        assertTrue(view.<FieldEdit>getControl("strategyparams").isMustInput());

        view.<Control>getControl("strategyzh_cn").click();
        picker = view.openShownForm();
        // Picking DateMonthStrategy makes the parameters optional.
        picker.returnDataToParent(ShardingTestData.map("strategy", "DateMonthStrategy", "strategyzh_cn", "按月分片"));
        picker.close();
        assertFalse(view.<FieldEdit>getControl("strategyparams").isMustInput());

        // Enabling this config is refused with an "Incorrect config: " message, and no task is
        // stored.
        view.invokeOperation("bar_enable");
        view.answerConfirm(MessageBoxResult.Yes);
        assertTrue(view.getMessages("message").get(0).startsWith("Incorrect config: "));
        assertNull(QueryServiceHelper.queryOne("bos_cbs_shard_task", "id", null));
    }

    @Test
    void toolbarOpensRelatedViewsAndClearsCaches() {
        DynamicObject config = ShardingTestData.config(ShardingTestData.BILL, "1", "DateYearStrategy", "bizdate", null);
        FormView view = open(config);
        // bar_view opens the bill entity's list, and bar_calc passes the sharding fields as a
        // custom parameter.
        view.<Control>getControl("toolbarap").itemClick("bar_view");
        view.<Control>getControl("toolbarap").itemClick("bar_calc");
        assertEquals(ShardingTestData.BILL, ((ListShowParameter) view.getShownForms().get(0)).getBillFormId());
        assertEquals("bizdate", view.getShownForms().get(1).getCustomParam("shardingfields"));

        // After confirmation, clearing the cache sends one xdb.cache request naming the table,
        // shows a success message and writes one audit line.
        view.<Control>getControl("toolbarap").itemClick("bar_clear_cache");
        view.answerConfirm(MessageBoxResult.Yes);
        assertEquals(List.of("清理成功。"), view.getMessages("message"));
        assertEquals(List.of("clearStrategyCache \"t_test_shardbill\""), ShardingTestData.requests("xdb.cache"));
        assertEquals(List.of("编号cbs_test_shardbill，清除缓存成功。"), ShardingTestData.operationLog());

        // Without the flag, bar_alias is refused. The message is at index 1 because the cache
        // message came first.
        System.clearProperty("xdb.enable");
        view.<Control>getControl("toolbarap").itemClick("bar_alias");
        assertEquals("请先开启水平分表配置。", view.getMessages("message").get(1));
    }

    @Test
    void fastIndexConfigIsCreatedOnceAndResetAfterReenabling() {
        // The option text "indices=billno" becomes the fast-index field list.
        DynamicObject config = ShardingTestData.config(ShardingTestData.BILL, "1", "DateYearStrategy", "bizdate",
            "indices=billno");
        FormView view = open(config);
        // The first click creates a fast-index record with fastindex "billno" and status "0", then
        // opens it by id.
        view.<Control>getControl("toolbarap").itemClick("bar_fast_index");
        DynamicObject fastIndex = QueryServiceHelper.queryOne("bos_cbs_shard_fast_index", "id, fastindex, status",
            new QFilter("config", "=", config.getPkValue()).toArray());
        assertEquals("billno", fastIndex.getString("fastindex"));
        assertEquals("0", fastIndex.getString("status"));
        assertEquals(fastIndex.get("id"), ((BillShowParameter) view.getShownForms().get(0)).getPkId());
        // opened again before any enable task succeeded, the same record opens
        view.<Control>getControl("toolbarap").itemClick("bar_fast_index");
        assertEquals(fastIndex.get("id"), ((BillShowParameter) view.getShownForms().get(1)).getPkId());
        // A succeeded enable task (node "2", status "2") created now.
        DynamicObject task = ShardingTestData.task(ShardingTestData.BILL, (Long) config.getPkValue(), "shardenable", "2", "2");
        task.set("createtime", new Date());
        ShardingTestData.save(task);
        // a record with no modify time once an enable task succeeded opens as it is
        view.<Control>getControl("toolbarap").itemClick("bar_fast_index");
        assertEquals(fastIndex.get("id"), ((BillShowParameter) view.getShownForms().get(2)).getPkId());

        // The record is edited to "billno,org" with a modify time at the epoch, earlier than the
        // task's createtime. The next click resets fastindex to "billno" from the config while
        // keeping the same record, and the four clicks each open one form.
        DynamicObject stored = BusinessDataServiceHelper.loadSingle(fastIndex.get("id"), "bos_cbs_shard_fast_index");
        stored.set("fastindex", "billno,org");
        stored.set("modifytime", new Date(0));
        ShardingTestData.save(stored);
        view.<Control>getControl("toolbarap").itemClick("bar_fast_index");
        assertEquals("billno", BusinessDataServiceHelper.loadSingle(fastIndex.get("id"), "bos_cbs_shard_fast_index")
            .getString("fastindex"));
        assertEquals(4, view.getShownForms().size());
    }
}
