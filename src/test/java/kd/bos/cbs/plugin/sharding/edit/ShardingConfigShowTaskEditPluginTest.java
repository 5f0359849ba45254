/*
 * Tests of the task list inside the table-sharding config form, used as its user does: a task the
 * engine moved on meanwhile shows its new state once its form is closed.
 */
package kd.bos.cbs.plugin.sharding.edit;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.bill.BillShowParameter;
import kd.bos.cbs.plugin.sharding.ShardingTestData;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.FormHost;
import kd.bos.list.BillList;
import kd.bos.mvc.form.FormView;

class ShardingConfigShowTaskEditPluginTest {

    @BeforeEach
    void setUp() {
        // Clears records left by earlier tests so the task list holds only the tasks created here.
        ShardingTestData.reset();
    }

    @Test
    void configFormListsItsOwnTasksAndOpensOne() {
        // Two configs on different entities, each with one enable task. The config form's list
        // shows one row, so it lists only the tasks of its own config.
        DynamicObject config = ShardingTestData.config(ShardingTestData.BILL, "1", "DateYearStrategy", "bizdate", null);
        DynamicObject other = ShardingTestData.config("cbs_test_shardsame", "0", "DateYearStrategy", "bizdate", null);
        DynamicObject task = ShardingTestData.task(ShardingTestData.BILL, (Long) config.getPkValue(), "shardenable",
            "2", "2");
        ShardingTestData.task("cbs_test_shardsame", (Long) other.getPkValue(), "shardenable", "2", "2");
        FormView view = FormHost.openBill("bos_cbs_shard_config", config.getPkValue());
        BillList tasks = view.getControl("config_billlistap");
        assertEquals(1, tasks.getRows().size());

        // showdetail opens the selected task by its primary key.
        tasks.selectRows(0);
        view.invokeOperation("showdetail");
        BillShowParameter shown = (BillShowParameter) view.getShownForms().get(0);
        assertEquals(task.getPkValue(), shown.getPkId());
        FormView taskForm = view.openShownForm();
        // The stored task moves to status "4" while its form is open. Closing the form sends a
        // setGridFilter command, and the list then shows the same task with the new status.
        task.set("taskstatus", "4");
        ShardingTestData.save(task);
        taskForm.close();
        assertTrue(view.getClientCommands().get(0).startsWith("setGridFilter"));
        assertEquals(List.of(task.getPkValue()), List.of(tasks.getRows().get(0).getPkValue()));
        assertEquals("4", tasks.getRows().get(0).getString("taskstatus"));
    }
}
