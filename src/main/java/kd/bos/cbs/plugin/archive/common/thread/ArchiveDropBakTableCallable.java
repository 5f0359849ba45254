/*
 * Drops one backup ("intermediate") table of an archive task and marks its row of the task's map
 * table cleaned (fcleanstatus '2'). Answers true when both are done.
 */
package kd.bos.cbs.plugin.archive.common.thread;

import java.util.concurrent.Callable;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;

/**
 * 删除归档中间表
 */
public class ArchiveDropBakTableCallable implements Callable<Boolean> {

    private final DBRoute route;
    private final String mapTable;
    private final Long id;
    private final String bakTableName;

    public ArchiveDropBakTableCallable(DBRoute route, String mapTable, Long id, String bakTableName) {
        this.route = route;
        this.mapTable = mapTable;
        this.id = id;
        this.bakTableName = bakTableName;
    }

    @Override
    public Boolean call() {
        if (DB.exitsTable(route, bakTableName)) {
            DB.execute(route, "drop table " + bakTableName);
        }
        return DB.update(route, "update " + mapTable + " set fcleanstatus = ? where fid = ?", new Object[] {"2", id}) == 1;
    }
}
