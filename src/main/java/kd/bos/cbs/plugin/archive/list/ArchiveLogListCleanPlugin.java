/*
 * Narrows the inherited archive log list to logs of data-clean tasks. All other behaviour comes
 * from the parent, including clear-all. Without the upgrade flag no task filter is added and only
 * the newest-first order is set.
 */
package kd.bos.cbs.plugin.archive.list;

import java.util.HashSet;
import java.util.Set;

import kd.bos.archive.entity.ArchiveLogUpgradUtil;
import kd.bos.archive.enums.ArchiveTaskTypeEnum;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.orm.query.QFilter;

/**
 * 归档日志列表插件，只显示数据清理任务的日志 <br>
 * <p>
 *
 * @see ArchiveLogListPlugin
 * <p>
 */
public class ArchiveLogListCleanPlugin extends ArchiveLogListPlugin {

    @Override
    public void setFilter(SetFilterEvent e) {
        //已升级新版数据归档
        if (ArchiveLogUpgradUtil.isUpgraded()) {
            // 清理任务归档
            Set filterValues = new HashSet();
            filterValues.add(ArchiveTaskTypeEnum.DATACLEAN.getKey());
            // Joins each log's `rootid` to `bos_cbs_archi_task.id`, keeping only rows whose task
            // type is data clean.
            QFilter qFilter = QFilter.join("rootid", "bos_cbs_archi_task.id", new QFilter("bos_cbs_archi_task.tasktype", "in", filterValues));
            e.getQFilters().add(qFilter);
        }
        e.setOrderBy("id desc");
    }
}
