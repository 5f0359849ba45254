/*
 * Tests of the backup-table list of an archive task: its rows come from the task's map table, and
 * the chosen tables are dropped, marked cleaned, and the task marked cleaned once none is left.
 */
package kd.bos.cbs.plugin.archive.list;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;

import kd.bos.cbs.plugin.archive.ArchiveTestData;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.control.Control;
import kd.bos.host.FormHost;
import kd.bos.mvc.list.ListView;

@ExtendWith(ArchiveTestData.class)
class ArchiveBakTableListPluginTest {

    /**
     * The fi route holds the map table and the backup tables that the list drops.
     */
    private static final DBRoute FI = DBRoute.of("fi");

    /**
     * Drops the map table and both backup tables, and clears the cross-info rows, so each run
     * starts without them.
     */
    @AfterEach
    void tearDown() {
        DB.execute(FI, "drop table if exists t_archi_test_bill_map");
        DB.execute(FI, "drop table if exists bak1");
        DB.execute(FI, "drop table if exists bak2");
        DB.execute(DBRoute.base, "delete from t_cbs_archi_cross_info");
    }

    /**
     * Reads the clean status of the first cross-info row returned, or null when there is none; the
     * test saves only one row.
     */
    private static String crossInfoStatus() {
        return DB.query(DBRoute.base, "select fcleanstatus from t_cbs_archi_cross_info", rs -> rs.next() ? rs.getString(1) : null);
    }

    @Test
    void chosenBackupTablesAreDroppedAndTheTaskCleanedWhenNoneIsLeft() {
        // One archive task and one cross-info row for BILL at clean status 0.
        long task = (Long) ArchiveTestData.save("bos_cbs_archi_task", "tasktype", "archive").getPkValue();
        ArchiveTestData.save("bos_cbs_archi_cross_info", "taskid", task, "entitynumber", ArchiveTestData.BILL,
            "archiveroute", "fi_arc", "tasktype", "archive", "cleanstatus", "0");
        // The map table links the task to each backup table through fmap_name; both rows start at
        // clean status 0.
        DB.execute(FI, "create table t_archi_test_bill_map (fid bigint, ftaskid bigint, ftable_name varchar(100),"
            + " fmap_name varchar(100), fcleanstatus char(1))");
        for (int i = 1; i <= 2; i++) {
            DB.execute(FI, "create table bak" + i + " (fid bigint)");
            DB.execute(FI, "insert into t_archi_test_bill_map values (?, ?, 't_archi_test_bill', ?, '0')",
                new Object[] {i, task, "bak" + i});
        }
        // The backup-table list opens from the task list for the selected task and lists the
        // map_name of its map rows in order.
        ListView tasks = FormHost.openList("bos_cbs_archi_task");
        tasks.getBillList().selectRows(0);
        tasks.<Control>getControl("_toolbar_").itemClick("bar_baktable");
        ListView list = (ListView) tasks.openShownForm();
        assertEquals(List.of("bak1", "bak2"), list.getBillList().getRows().stream().map(r -> r.getString("map_name"))
            .collect(Collectors.toList()));

        // bar_delete asks for confirmation, then drops bak1 and removes its row, but with bak2
        // still left the cross info stays at 0.
        list.getBillList().selectRows(0);
        list.invokeOperation("bar_delete");
        list.answerConfirm(MessageBoxResult.Yes);
        assertFalse(DB.exitsTable(FI, "bak1"));
        assertEquals(List.of("bak2"), list.getBillList().getRows().stream().map(r -> r.getString("map_name"))
            .collect(Collectors.toList()));
        assertEquals("0", crossInfoStatus());

        // do_drop on the last table does the same, and with no table left the cross info becomes
        // 2; each of the two operations adds one confirm and one success message.
        list.getBillList().selectRows(0);
        list.invokeOperation("do_drop");
        list.answerConfirm(MessageBoxResult.Yes);
        assertEquals("2", crossInfoStatus());
        assertEquals(List.of("删除成功。", "删除成功。"), list.getMessages("success"));
        assertEquals(List.of("删除所选中间表，是否确认？", "删除所选中间表，是否确认？"), list.getMessages("confirm"));
    }
}
