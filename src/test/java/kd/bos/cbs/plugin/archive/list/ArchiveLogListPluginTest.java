/*
 * Tests of the archive and clean log and task lists: each shows the logs or tasks of its task
 * types, the logs newest first; clearing the logs asks first; a task opens its backup tables.
 */
package kd.bos.cbs.plugin.archive.list;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;

import kd.bos.cbs.plugin.archive.ArchiveTestData;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.control.Control;
import kd.bos.host.FormHost;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.list.ListView;

@ExtendWith(ArchiveTestData.class)
class ArchiveLogListPluginTest {

    /**
     * Primary keys of three tasks, one per task type. Logs point at them through rootid, and the
     * task lists show them by id.
     */
    private Object archive;
    private Object clean;
    private Object sync;

    @BeforeEach
    void setUp() {
        archive = ArchiveTestData.save("bos_cbs_archi_task", "tasktype", "archive").getPkValue();
        clean = ArchiveTestData.save("bos_cbs_archi_task", "tasktype", "dataclean").getPkValue();
        sync = ArchiveTestData.save("bos_cbs_archi_task", "tasktype", "datasync").getPkValue();
    }

    /**
     * Reads one field from every row the list holds, in display order, so an assertion checks both
     * membership and order.
     */
    private static List<Object> rows(ListView list, String field) {
        return list.getBillList().getRows().stream().map(r -> r.get(field)).collect(Collectors.toList());
    }

    /**
     * Counts log rows in the table itself, so clearing is checked in the database and not only in
     * the view. -1 would mean the query returned no row.
     */
    private static int logRows() {
        return DB.query(DBRoute.basedata, "select count(1) from t_cbs_archi_log", rs -> rs.next() ? rs.getInt(1) : -1);
    }

    @Test
    void logListsShowTheLogsOfTheirTaskTypesAndClearAllWhenConfirmed() {
        for (Object task : new Object[] {archive, clean, sync}) {
            ArchiveTestData.save("bos_cbs_archi_log", "rootid", task);
        }
        // The archive log list holds the archive and datasync logs, newest first, so the sync log
        // saved last comes first. The clean log appears only in the clean list.
        assertEquals(List.of(sync, archive), rows(FormHost.openList("bos_cbs_archi_log"), "rootid"));
        assertEquals(List.of(clean), rows(FormHost.openList("bos_cbs_archi_log_clr"), "rootid"));

        ListView list = FormHost.openList("bos_cbs_archi_log");
        // Clearing first asks for confirmation. No leaves all three logs in place; Yes removes
        // every one, including the clean task's log, empties the view and writes an operation log
        // entry for bar_clear.
        list.invokeOperation("bar_clear");
        assertEquals(List.of("清空所有日志，是否确认？"), list.getMessages("confirm"));
        list.answerConfirm(MessageBoxResult.No);
        assertEquals(3, logRows());
        list.invokeOperation("bar_clear");
        list.answerConfirm(MessageBoxResult.Yes);
        assertEquals(0, logRows());
        assertEquals(List.of(), rows(list, "rootid"));
        assertEquals("清空所有任务日志", DB.query(DBRoute.log,
            "select fopdesc from t_log_operate where fopname = 'bar_clear'", rs -> rs.next() ? rs.getString(1) : null));
    }

    @Test
    void taskListsShowTheirTaskTypesAndOpenATasksBackupTables() {
        // The task lists split the same way: the clean list holds the dataclean task, and the
        // other holds archive and datasync in save order.
        assertEquals(List.of(clean), rows(FormHost.openList("bos_cbs_archi_task_clr"), "id"));
        ListView list = FormHost.openList("bos_cbs_archi_task");
        assertEquals(List.of(archive, sync), rows(list, "id"));
        // With nothing selected, the backup-table button gives a tip to select one task. With row
        // 1, the sync task, it opens the bos_cbs_archi_tbbak list and passes the task id as
        // taskid.
        list.<Control>getControl("_toolbar_").itemClick("bar_baktable");
        assertEquals(List.of("请选择一个任务。"), list.getMessages("tip"));
        list.getBillList().selectRows(1);
        list.<Control>getControl("_toolbar_").itemClick("bar_baktable");
        ListShowParameter shown = (ListShowParameter) list.getShownForms().get(0);
        assertEquals("bos_cbs_archi_tbbak", shown.getBillFormId());
        assertEquals(sync, shown.getCustomParam("taskid"));
    }
}
