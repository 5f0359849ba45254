/*
 * Tests of the database-sharding config form (bos_cbs_shard_archi), used as its user does. The form
 * checks the CBS_ARCHIVE licence, which is refused here; its other jobs are tried behind the refusal,
 * on the refused view and its real plug-in.
 */
package kd.bos.cbs.plugin.sharding.edit;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Calendar;
import java.util.Date;
import java.util.EventObject;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.cbs.plugin.sharding.ShardingTestData;
import kd.bos.cbs.plugin.sharding.common.entity.ComboDate;
import kd.bos.cbs.plugin.sharding.common.util.ShardingStrategyFormUtils;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.host.FormHost;
import kd.bos.mvc.form.FormView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * Setup: an enabled ("1") DateYearStrategy config over bizdate and period, one archi record, shard
 * tables $0, $2020, $2021 and $2022 in the fi route, and a route table placing shard 2020 on arc1.
 * archive.routes.fi lists the routes offered as targets.
 */
class ShardingArchiEditPluginTest {

    private DynamicObject config;
    private DynamicObject archi;

    @BeforeEach
    void setUp() {
        ShardingTestData.reset();
        // Both properties are JVM-wide, so tearDown clears them after each test.
        System.setProperty("xdb.enable", "true");
        System.setProperty("archive.routes.fi", "arc1,arc2");
        config = ShardingTestData.config(ShardingTestData.BILL, "1", "DateYearStrategy", "bizdate,period", null);
        archi = ShardingTestData.archi(config);
        ShardingTestData.tables("t_test_shardbill$0", "t_test_shardbill$2020", "t_test_shardbill$2021",
            "t_test_shardbill$2022");
        // Only suffix 2020 has a route entry. The save test expects other shards, such as 2021, to
        // report "fi" as their original route.
        ShardingTestData.routeTable("2020", "arc1");
    }

    @AfterEach
    void tearDown() {
        System.clearProperty("xdb.enable");
        System.clearProperty("archive.routes.fi");
    }

    private BillShowParameter parameter(Object pk) {
        BillShowParameter parameter = new BillShowParameter();
        parameter.setFormId("bos_cbs_shard_archi");
        parameter.setPkId(pk);
        // With no key the form opens as a new record, which the plug-in refuses with a message, as
        // the first test shows.
        parameter.setStatus(pk == null ? OperationStatus.ADDNEW : OperationStatus.EDIT);
        // The map carries the entity number, the configid of the archi record, its sharding fields
        // and its strategy. The plug-in builds the archive-field choices from the sharding fields.
        parameter.setCustomParam("shardEntityInfoMap", ShardingTestData.map("number", ShardingTestData.BILL,
            "shardArchiTask", "true", "configid", archi.getPkValue(), "shardingfields", "bizdate,period",
            "strategy", "DateYearStrategy"));
        return parameter;
    }

    /**
     * Opens the form through the host, which the licence refuses; behind the refusal the record goes
     * into the refused view's model and the real plug-in hears the opening events the refusal stopped.
     */
    private FormView open(Object pk) {
        // The licence check closes the view during opening and leaves a cancel message, so the
        // opening events have to be replayed by hand.
        FormView view = FormHost.open(parameter(pk), null);
        assertTrue(view.isClosed());
        assertEquals("没有CBS_ARCHIVE分组的许可。", view.getCancelMessage());
        // The refused view still holds its plug-in, which is then called in the order the form
        // would call it: initialize, registerListener, and then either afterCreateNewData for a
        // new record or the two bind events for an existing one.
        ShardingArchiEditPlugin plugin = (ShardingArchiEditPlugin) view.getPlugins().get(0);
        EventObject event = new EventObject(view);
        plugin.initialize();
        plugin.registerListener(event);
        if (pk == null) {
            plugin.afterCreateNewData(event);
            return view;
        }
        // The stored record must be in the model before beforeBindData, since binding reads the
        // loaded archi config.
        view.getModel().setDataEntity(BusinessDataServiceHelper.loadSingle(pk, "bos_cbs_shard_archi"));
        plugin.beforeBindData(event);
        plugin.afterBindData(event);
        return view;
    }

    private FormView open() {
        return open(archi.getPkValue());
    }

    private static Date year(int year) {
        Calendar calendar = Calendar.getInstance();
        calendar.clear();
        calendar.set(year, Calendar.JANUARY, 1);
        return calendar.getTime();
    }

    /** A condition row "before the year", archived to the route, added with the new-row button. */
    private static void row(FormView view, int year, String route) {
        // The row is added through the toolbar button so that the plug-in's check for a chosen
        // archive field runs. The new row is the last one, at count - 1.
        view.<Control>getControl("toolbarap").itemClick("bar_newentry");
        int row = view.getModel().getEntryRowCount("entryentity") - 1;
        ComboDate before = new ComboDate();
        // Type "2" means "before the end date". toDesc gives the same text that the condition
        // dialog writes into archicondidesc.
        before.setComboType("2");
        before.setEndDate(year(year));
        view.getModel().setValue("archicondijson", JSON.toJSONString(before), row);
        view.getModel().setValue("archicondidesc", before.toDesc(), row);
        view.getModel().setValue("targetroute2", route, row);
    }

    @Test
    void formIsRefusedWithoutTheArchiveLicenceAndBehindItABlankNewConfigToo() {
        assertEquals(List.of("只有分表单据才可新增，请从分片配置进入。"), open(null).getMessages("message"));
    }

    @Test
    void archiveFieldsAndRoutesAreOfferedAndAFieldChangeResetsTheRows() {
        FormView view = open();
        // Both sharding fields are offered as archive fields; they are sorted because the expected
        // list does not rely on the order in which they are offered.
        assertEquals(List.of("bizdate", "period"), view.<ComboEdit>getControl("archivefield").getComboItems().stream()
            .map(ComboItem::getValue).sorted().collect(Collectors.toList()));
        // The target routes follow the order of archive.routes.fi.
        assertEquals(List.of("arc1", "arc2"), view.<ComboEdit>getControl("targetroute2").getComboItems().stream()
            .map(ComboItem::getValue).collect(Collectors.toList()));
        // Enabling is disabled until a saved configuration has rows; the save test shows it
        // enabled after saving.
        assertFalse(view.getEnable("enablearchiving"));
        // Adding a row before an archive field is chosen answers null and shows a tip.
        assertNull(view.invokeOperation("newentry"));
        assertEquals(List.of("请先选择分库属性。"), view.getMessages("tip"));

        view.getModel().setValue("archivefield", "bizdate");
        row(view, 2021, "arc1");
        view.getModel().setValue("archivefield", "period");
        // A field change while rows exist asks for confirmation. Answering No restores bizdate and
        // keeps the row.
        assertEquals(List.of("更改分库属性，将重置分库配置，是否确认？"), view.getMessages("confirm"));
        view.answerConfirm(MessageBoxResult.No);
        assertEquals("bizdate", view.getModel().getValue("archivefield"));
        assertEquals(1, view.getModel().getEntryEntity("entryentity").size());

        view.getModel().setValue("archivefield", "period");
        // Before the answer, the row already carries the new field in archivefield2. Answering Yes
        // then empties the entry.
        assertEquals("period", view.getModel().getEntryEntity("entryentity").get(0).getString("archivefield2"));
        view.answerConfirm(MessageBoxResult.Yes);
        assertTrue(view.getModel().getEntryEntity("entryentity").isEmpty());
    }

    @Test
    void conditionDialogFillsTheClickedRow() {
        FormView view = open();
        view.getModel().setValue("archivefield", "bizdate");
        row(view, 2018, "arc1");
        view.invokeOperation("newentry");
        view.<Control>getControl("archicondidesc").click();
        // With no row selected, clicking the description opens nothing; rowClick(1) selects the
        // second row, the one newentry added.
        assertTrue(view.getShownForms().isEmpty());
        view.<EntryGrid>getControl("entryentity").rowClick(1);
        view.<Control>getControl("archicondidesc").click();
        FormView dialog = view.openShownForm();
        dialog.getModel().setValue("condifield", "1");
        dialog.getModel().setValue("start", year(2019));
        dialog.getModel().setValue("end", year(2020));
        dialog.<Control>getControl("btnok").click();

        // The dialog's range 2019–2020 fills the clicked row: description, conditioncode 1,
        // leftvalue as the start date and time with seconds, and the row's archive field.
        DynamicObject row = view.getModel().getEntryEntity("entryentity").get(1);
        assertEquals("从 2019-01-01 00:00 到 2020-01-01 00:00", row.getString("archicondidesc"));
        assertEquals(1, row.getInt("conditioncode"));
        assertEquals("2019-01-01 00:00:00", row.getString("leftvalue"));
        assertEquals("bizdate", row.getString("archivefield2"));
    }

    @Test
    void saveRecordsTheShardsWhoseRouteChanges() {
        FormView view = open();
        // Saving with no condition rows answers null and shows a message.
        assertNull(view.invokeOperation("save"));
        assertEquals(List.of("请配置分库条件。"), view.getMessages("message"));

        view.getModel().setValue("archivefield", "bizdate");
        row(view, 2022, "arc1");
        // "Before 2022 → arc1" covers shards 2020 and 2021. Shard 2020 is already on arc1, so only
        // 2021 changes route, from fi to arc1. That makes exactly one route record, at version 1,
        // naming the base table as its original table.
        assertTrue(view.invokeOperation("save").isSuccess());
        assertTrue(view.getEnable("enablearchiving"));
        DynamicObject[] routes = BusinessDataServiceHelper.load("bos_cbs_shard_archirt",
            "shardtable, index, version, originalroute, targetroute, originaltable",
            new QFilter("entitynumber.number", "=", ShardingTestData.BILL).toArray());
        assertEquals(1, routes.length);
        assertEquals("t_test_shardbill$2021", routes[0].getString("shardtable"));
        assertEquals("fi", routes[0].getString("originalroute"));
        assertEquals("arc1", routes[0].getString("targetroute"));
        assertEquals(1L, routes[0].getLong("version"));
        assertEquals("t_test_shardbill", routes[0].getString("originaltable"));
    }

    @Test
    void fiscalPeriodShardsAreFoundThroughTheMapStrategy() {
        // Under MapStrategy, period 1 maps to shard 2020 and period 2 to 2021. The periods run
        // from 2020-01-01 to 2021-01-01 and from 2021-01-01 to 2022-01-01.
        config.set("strategy", "MapStrategy");
        config.set("shardingfields", "period");
        config.set("strategyparams", "map=1:2020,2:2021");
        ShardingTestData.save(config);
        for (int i = 1; i <= 2; i++) {
            DynamicObject period = BusinessDataServiceHelper.newDynamicObject("bd_period");
            period.set("id", (long) i);
            period.set("begindate", year(2019 + i));
            period.set("enddate", year(2020 + i));
            ShardingTestData.save(period);
        }
        FormView view = open();
        view.getModel().setValue("archivefield", "period");
        row(view, 2022, "arc2");
        view.invokeOperation("save");
        // "Before 2022 → arc2" is expected to record only shard 2020, moving from arc1. The shard
        // of period 2, which ends on 2022-01-01, is not recorded.
        DynamicObject route = QueryServiceHelper.queryOne("bos_cbs_shard_archirt", "shardtable, originalroute", null);
        assertEquals("t_test_shardbill$2020", route.getString("shardtable"));
        assertEquals("arc1", route.getString("originalroute"));
    }

    @Test
    void enableAsksThenMarksTheTableAndCreatesTheArchiveTask() {
        FormView view = open();
        view.getModel().setValue("archivefield", "bizdate");
        row(view, 2021, "arc1");
        view.invokeOperation("save");
        // "Before 2021 → arc1" covers only shard 2020, which is already on arc1. No route changes,
        // so enabling is refused with a tip.
        assertNull(view.invokeOperation("enablearchiving"));
        assertEquals(List.of("没有分片表发生路由变更，无需执行分库迁移任务。"), view.getMessages("tip"));

        // Retargeting the row to arc2 gives shard 2020 a route change, so the next enable goes as
        // far as the confirmation.
        view.getModel().setValue("targetroute2", "arc2", 0);
        view.invokeOperation("save");
        view.invokeOperation("enablearchiving");
        assertEquals(List.of("启用过程中表单读写操作会被锁定，业务将无法进行操作，是否确认？"), view.getMessages("confirm"));
        view.answerConfirm(MessageBoxResult.Yes);

        DynamicObject stored = BusinessDataServiceHelper.loadSingle(archi.getPkValue(), "bos_cbs_shard_archi");
        // After the two saves and the confirmed enable, the stored archi record is expected at
        // version 4 and carries an archive-move read/write mark for the base table.
        assertEquals(4L, stored.getLong("version"));
        assertTrue(stored.getString("rwmark").startsWith("t_test_shardbill:archivemove:--:"));
        assertTrue(stored.getString("operationlog").contains("shard archi enable, archi field：【bizdate】"));
        DynamicObject task = QueryServiceHelper.queryOne("bos_cbs_shard_task", "id, tasktype, config, archivefield",
            null);
        assertEquals("shardarchive", task.getString("tasktype"));
        assertEquals(archi.getPkValue(), task.get("config"));
        DynamicObject shardConfig = BusinessDataServiceHelper.loadSingle(config.getPkValue(), "bos_cbs_shard_config");
        // The table-sharding config moves to status "6" and receives the same mark as the archi
        // record.
        assertEquals("6", shardConfig.getString("configstatus"));
        assertEquals(stored.getString("rwmark"), shardConfig.getString("rwmark"));
        assertEquals("bos_cbs_shard_task", view.getShownForms().get(0).getFormId());
        // Two change-task requests for the entity are expected to reach the xdb.task service.
        assertEquals(List.of("submitChangeTask \"cbs_test_shardbill\"", "submitChangeTask \"cbs_test_shardbill\""),
            ShardingTestData.requests("xdb.task"));
    }

    @Test
    void enableRefusedWhileLockedOrArchivingChangesNothingAndLeavesTheLockAsItWas() {
        FormView view = open();
        view.getModel().setValue("archivefield", "bizdate");
        row(view, 2022, "arc1");
        view.invokeOperation("save");
        // another user holds the entity's sharding lock
        assertTrue(ShardingStrategyFormUtils.shardingLock("config", ShardingTestData.BILL));
        // The confirmed enable meets the held lock. It shows a message, leaves rwmark unset, and
        // does not take or release the lock, which is still held afterwards.
        view.invokeOperation("enablearchiving");
        view.answerConfirm(MessageBoxResult.Yes);
        assertEquals(List.of("配置已被操作，请先检查配置的正确性。"), view.getMessages("message"));
        assertNull(BusinessDataServiceHelper.loadSingle(archi.getPkValue(), "bos_cbs_shard_archi").get("rwmark"));
        assertFalse(ShardingStrategyFormUtils.shardingLock("config", ShardingTestData.BILL));
        // The lock is released by hand so that the next enable can take it.
        ShardingStrategyFormUtils.releaseShardingConfigLock();

        view.invokeOperation("enablearchiving");
        DynamicObject stored = BusinessDataServiceHelper.loadSingle(archi.getPkValue(), "bos_cbs_shard_archi");
        // The record is marked as archiving ("1") after the enable is requested but before it is
        // confirmed, so the confirmation meets that state.
        stored.set("status", "1");
        ShardingTestData.save(stored);
        view.answerConfirm(MessageBoxResult.Yes);
        // The refusal is the second message on the view; the lock-held message is the first.
        assertEquals("水平分库启用中，请等待迁移完成。", view.getMessages("message").get(1));
        // After this refusal the lock is not held, so a new caller can take it.
        assertTrue(ShardingStrategyFormUtils.shardingLock("config", ShardingTestData.BILL));
    }
}
