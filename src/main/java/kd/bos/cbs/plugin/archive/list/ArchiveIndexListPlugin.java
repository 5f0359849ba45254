/*
 * Serves the archive index list, whose rows are `bos_cbs_archi_index` records keyed by an entity
 * number. Opening is gated by the `CBS_ARCHIVE` license check. Editing and running operations are
 * refused while archiving is off. Delete is refused when any selected entity already has its
 * archive index table.
 */
package kd.bos.cbs.plugin.archive.list;

import java.util.EventObject;
import java.util.Objects;

import kd.bos.archive.config.AccountEnable;
import kd.bos.cbs.plugin.archive.common.constant.ArchiveConstant;
import kd.bos.cbs.plugin.archive.common.util.ArchiveBillConfigUtils;
import kd.bos.cbs.plugin.tools.LicenseUtils;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.IFormView;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * 归档索引列表插件
 **/
public class ArchiveIndexListPlugin extends AbstractListPlugin implements ArchiveConstant {

    @Override
    public void preOpenForm(PreOpenFormEventArgs e) {
        super.preOpenForm(e);
        LicenseUtils.checkPerformGroup(e, "CBS_ARCHIVE");
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        // The parent handler runs before the checks, unlike the batch list, which calls it last.
        super.beforeDoOperation(args);
        FormOperate formOperate = (FormOperate) args.getSource();
        IFormView view = getView();
        String operateKey = formOperate.getOperateKey();
        // The same disabled-archive tip cancels modify, new, disable, enable and execute, but not
        // delete.
        if (("modify".equals(operateKey) || "new".equals(operateKey) || "disable".equals(operateKey) || "enable".equals(operateKey) ||
                "execute".equals(operateKey)) && !AccountEnable.isEnable()) {
            getView().showTipNotification(ResManager.loadKDString("归档功能未启用。",
                    "ArchiveDataBaseTreeListPlugin_6", "bos-cbs-plugin"));
            args.setCancel(true);
            return;
        }
        // 列表删除验证
        if (Objects.equals("delete", formOperate.getOperateKey())){
            ListSelectedRowCollection selectedRowList = args.getListSelectedData();
            // Each selected row is loaded in full from `bos_cbs_archi_index`, and its `number`
            // field gives the entity checked for an index table.
            for (ListSelectedRow selectedRow : selectedRowList) {
                Object selectedPkId = selectedRow.getPrimaryKeyValue();
                DynamicObject curBill = BusinessDataServiceHelper.loadSingle(selectedPkId, "bos_cbs_archi_index");
                String entityNumber = curBill.getString("number");
                boolean existsAPKTable = ArchiveBillConfigUtils.existsApkTable(entityNumber);
                // The first entity found with an index table cancels the whole delete and stops
                // the loop, so rows after it are not checked.
                if (existsAPKTable) {
                    view.showMessage(ResManager.loadKDString("单据[%s]已存在归档索引表，不能删除。",
                            "ArchiveIndexListPlugin_0", "bos-cbs-plugin", entityNumber));
                    args.setCancel(true);
                    break;
                }
            }
        }
    }
}
