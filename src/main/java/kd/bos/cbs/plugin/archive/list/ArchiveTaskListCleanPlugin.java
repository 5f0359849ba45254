/*
 * Restricts the archive task list to tasks whose tasktype is the DATACLEAN key, adding an "in"
 * filter holding that single value to the list's query filters.
 */
package kd.bos.cbs.plugin.archive.list;

import java.util.HashSet;
import java.util.Set;

import kd.bos.archive.enums.ArchiveTaskTypeEnum;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.orm.query.QFilter;

/**
 * <p> archive_task 清理任务列表
 */
public class ArchiveTaskListCleanPlugin extends ArchiveTaskListPlugin {

	@Override
	public void setFilter(SetFilterEvent e) {
		Set filterValues = new HashSet();
		filterValues.add(ArchiveTaskTypeEnum.DATACLEAN.getKey());
		QFilter qFilter = new QFilter("tasktype", "in", filterValues);
		e.getQFilters().add(qFilter);
	}
}
