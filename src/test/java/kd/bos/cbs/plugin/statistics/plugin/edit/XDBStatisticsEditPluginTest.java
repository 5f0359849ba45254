/*
 * Tests of the shard statistics form, opened and used as its user does: the refusal of an entity
 * that already has a record, and the statistics of a saved record's entity, with its refusals.
 */
package kd.bos.cbs.plugin.statistics.plugin.edit;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.form.control.Control;
import kd.bos.host.FormHost;
import kd.bos.mvc.form.FormView;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

class XDBStatisticsEditPluginTest {

    private static final String FORM = "bos_cbs_shard_statistic";
    private static final String BILL = "cbs_test_shard_bill";

    @BeforeEach
    void setUp() {
        // Removes every statistics record, so the one-record-per-entity check starts from an empty
        // store.
        DeleteServiceHelper.delete(FORM, null);
        for (String entity : new String[] {BILL, "cbs_test_order"}) {
            // Registers both test entities as entity objects, with id equal to number, so that
            // entitynumber can name them.
            DynamicObject object = BusinessDataServiceHelper.newDynamicObject("bos_entityobject");
            object.set("id", entity);
            object.set("number", entity);
            SaveServiceHelper.save(new DynamicObject[] {object});
        }
    }

    private static FormView newRecord(String entity) {
        // Opens a new, unsaved statistics form (null primary key) and then picks the entity.
        FormView view = FormHost.openBill(FORM, null);
        view.getModel().setValue("entitynumber", entity);
        return view;
    }

    private static void clickStatistic(FormView view) {
        view.<Control>getControl("toolbarap").itemClick("bar_statistic");
    }

    @Test
    void entityWithRecordIsRefused() {
        // After one record for BILL has been saved, picking BILL on a new form is refused: the
        // field is cleared and a message is shown.
        assertTrue(newRecord(BILL).invokeOperation("save").isSuccess());
        FormView view = newRecord(BILL);
        assertNull(view.getModel().getValue("entitynumber"));
        assertEquals(List.of("表单已存在。"), view.getMessages("message"));
    }

    @Test
    void statisticCountsRowsOfMainAndShardTablesOfSavedRecord() {
        DBRoute sys = DBRoute.of("sys");
        // Recreates the main table, two $-shards and an _e table, each empty with a single fid
        // column.
        DB.execute(sys, "drop table if exists t_test_shard_bill, t_test_shard_bill$1, t_test_shard_bill$2, t_test_shard_bill_e");
        for (String table : new String[] {"t_test_shard_bill", "t_test_shard_bill$1", "t_test_shard_bill$2",
            "t_test_shard_bill_e"}) {
            DB.execute(sys, "create table " + table + " (fid bigint)");
        }
        // Shard $1 gets 2 rows and $2 gets 1 row, while the main table stays empty.
        DB.execute(sys, "insert into t_test_shard_bill$1 values (1), (2)");
        DB.execute(sys, "insert into t_test_shard_bill$2 values (3)");

        FormView unsaved = newRecord("cbs_test_order");
        // Running statistics on an unsaved record is refused with a tip.
        clickStatistic(unsaved);
        assertEquals(List.of("请先保存表单。"), unsaved.getMessages("tip"));

        FormView view = newRecord(BILL);
        view.invokeOperation("save");
        clickStatistic(view);
        // Without xdb.enable, the saved record is refused with a message.
        assertEquals(List.of("请先开启水平分表配置。"), view.getMessages("message"));
        try {
            // The property is cleared in finally, so a failing click cannot leave it set for later
            // tests.
            System.setProperty("xdb.enable", "true");
            clickStatistic(view);
        } finally {
            System.clearProperty("xdb.enable");
        }
        // Expects rows in the order main, $1, $2 with counts 0, 2 and 1. The _e table gets no row
        // here.
        assertEquals(List.of("t_test_shard_bill 0", "t_test_shard_bill$1 2", "t_test_shard_bill$2 1"),
            view.getModel().getEntryEntity("entryentity").stream()
                .map(r -> r.getString("tablename") + " " + r.getLong("rowcount")).collect(Collectors.toList()));
        // Running the statistics also stamps statistictime.
        assertTrue(view.getModel().getValue("statistictime") != null);
    }
}
