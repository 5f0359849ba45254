/*
 * The archive task list: shows the tasks of archiving, unarchiving and data sync (the clean task
 * list narrows this to data clean). Its toolbar item bar_baktable opens the list of the backup
 * ("intermediate") tables that the selected task left, which needs that task's id.
 */
package kd.bos.cbs.plugin.archive.list;

import java.util.EventObject;
import java.util.HashSet;
import java.util.Set;

import kd.bos.archive.enums.ArchiveTaskTypeEnum;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.form.ShowType;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.list.BillList;
import kd.bos.list.ListShowParameter;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.orm.query.QFilter;

/**
 * <p> archive_task 归档任务列表
 */
public class ArchiveTaskListPlugin extends AbstractListPlugin {

    @Override
    public void setFilter(SetFilterEvent e) {
        Set<String> filterValues = new HashSet<>();
        filterValues.add(ArchiveTaskTypeEnum.ARCHIVE.getKey());
        filterValues.add(ArchiveTaskTypeEnum.UNARCHIVE.getKey());
        filterValues.add(ArchiveTaskTypeEnum.DATASYNC.getKey());
        e.getQFilters().add(new QFilter("tasktype", "in", filterValues));
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        this.addItemClickListeners("_toolbar_");
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        if (!"bar_baktable".equals(evt.getItemKey())) {
            return;
        }
        BillList billList = this.getControl("billlistap");
        ListSelectedRow task = billList.getCurrentSelectedRowInfo();
        if (task == null) {
            this.getView().showTipNotification(ResManager.loadKDString("请选择一个任务。", "ArchiveTaskListPlugin_0", "bos-cbs-plugin"));
            return;
        }
        // 打开任务的中间表列表
        ListShowParameter parameter = new ListShowParameter();
        parameter.setBillFormId("bos_cbs_archi_tbbak");
        parameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        parameter.setCustomParam("taskid", task.getPrimaryKeyValue());
        this.getView().showForm(parameter);
    }
}
