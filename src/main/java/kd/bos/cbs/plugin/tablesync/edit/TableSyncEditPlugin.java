/*
 * Edit form for one table copy configuration. It keeps a route drop-down filled with database
 * instances other than the chosen source. Before saving it checks the form: the save is rejected
 * with a tip when a route or the table is blank, when source and target are the same, when the
 * table is missing from the source database, or when the target route is already the source route
 * of a saved configuration. After a successful save it reads the saved values from the data
 * entity and hands them to the sync handler as a bill in PREPARE status.
 */
package kd.bos.cbs.plugin.tablesync.edit;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.cbs.plugin.entitysync.EntitySyncConfigUtil;
import kd.bos.cbs.plugin.tablesync.TableSyncConfigConstant;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entitysync.common.SyncStatusEnum;
import kd.bos.entitysync.service.Hanlder;
import kd.bos.entitysync.service.HanlderFactory;
import kd.bos.entitysync.task.entity.TableSyncBill;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.lang.Lang;

/**
 * @description 复制表配置编辑界面插件
 */
public class TableSyncEditPlugin extends AbstractFormPlugin {

    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
        IDataModel dataModel = this.getModel();
        String sourceRouteValue = (String)dataModel.getValue(TableSyncConfigConstant.SOURCEROUTE_FIELD);
        // Fills the source combo with every instance, so it holds its own value too. Once a source
        // is chosen, the target combo lists every instance but that source.
        this.setRouteCombo(null,TableSyncConfigConstant.SOURCEROUTE_FIELD,false);
        if (sourceRouteValue != null && sourceRouteValue.trim().length() > 0) {
            this.setRouteCombo(sourceRouteValue,TableSyncConfigConstant.TARGETROUTE_FIELD,false);
        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        String propertyName = e.getProperty().getName();
        IDataModel model = this.getModel();
        String sourceRoute = (String) model.getValue(TableSyncConfigConstant.SOURCEROUTE_FIELD);
        // Only a change of the source route rebuilds the target options, and the rebuilt list
        // leaves out the newly chosen route.
        if (TableSyncConfigConstant.SOURCEROUTE_FIELD.equals(propertyName)) {
            this.setRouteCombo(sourceRoute,TableSyncConfigConstant.TARGETROUTE_FIELD,false);
        }
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        IDataModel model = this.getModel();
        FormOperate form = (FormOperate)args.getSource();
        String operateKey = form.getOperateKey();
        // Checks run only for the save operation and stop at the first failure: each one shows a
        // tip, cancels and returns, so later checks can rely on earlier values being non-blank.
        if (TableSyncConfigConstant.SAVE_BUTTON.equals(operateKey)) {
            //判断源库是否为空
            String sourceRoute = (String) model.getValue(TableSyncConfigConstant.SOURCEROUTE_FIELD);
            if (sourceRoute == null || sourceRoute.trim().length() == 0) {
                this.getView().showTipNotification(ResManager.loadKDString("源库不能为空。", "TableSyncEditPlugin_1", "bos-cbs-plugin", new Object[0]));
                args.setCancel(true);
                return;
            }
            //判断目标库是否为空
            String targetRoute = (String) model.getValue(TableSyncConfigConstant.TARGETROUTE_FIELD);
            if (targetRoute == null || targetRoute.trim().length() == 0) {
                this.getView().showTipNotification(ResManager.loadKDString("目标库不能为空。", "TableSyncEditPlugin_2", "bos-cbs-plugin", new Object[0]));
                args.setCancel(true);
                return;
            }
            // 判断源库与目标是否相同
            if (sourceRoute.trim().toLowerCase(Locale.ENGLISH).equals(targetRoute.trim().toLowerCase(Locale.ENGLISH))) {
                this.getView().showTipNotification(ResManager.loadKDString("源库与目标不能相同。", "TableSyncEditPlugin_3", "bos-cbs-plugin", new Object[0]));
                args.setCancel(true);
                return;
            }
            // 判断表名称是否有效
            String table = (String)model.getValue(TableSyncConfigConstant.TABLE_FIELD);
            if (table == null || table.trim().length() == 0) {
                this.getView().showTipNotification(ResManager.loadKDString("表名不能为空。", "TableSyncEditPlugin_4", "bos-cbs-plugin", new Object[0]));
                args.setCancel(true);
                return;
            }
            // 判断源库中是否有该表
            boolean exists = DB.exitsTable(DBRoute.of(sourceRoute), table.trim());
            if (!exists) {
                this.getView().showTipNotification(ResManager.loadKDString("表\"%1$s\"在\"%2$s\"库中不存在。", "TableSyncEditPlugin_5", "bos-cbs-plugin", new Object[]{table,sourceRoute}));
                args.setCancel(true);
                return;
            }
            // 目标库不能已被用作其他配置的源库
            try (DataSet dataSet = DB.queryDataSet(
                    "TableSyncController.checkParam", DBRoute.basedata,
                    "select fsourceroute from t_cbs_tablesyncconfig where fsourceroute = ?",
                    new Object[] { targetRoute.trim()})) {
                if (!dataSet.isEmpty()) {
                    this.getView().showTipNotification(ResManager.loadKDString("该目标库已经被当做源库(其他表所在库)被监听使用，暂不支持反向同步到该库。", "TableSyncConfigListPlugin_6", "bos-cbs-plugin", new Object[0]));
                    args.setCancel(true);
                    return;
                }
            }
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        DynamicObject dataEntity = getModel().getDataEntity();
        FormOperate form = (FormOperate)args.getSource();
        String operateKey = form.getOperateKey();
        // Only a save that succeeded is handed to the sync handler.
        if (TableSyncConfigConstant.SAVE_BUTTON.equals(operateKey) && args.getOperationResult().isSuccess()) {
            // Values come from the data entity after the operation, not from the model values
            // checked before it, and the id is the record's key.
            String sourceRoute = dataEntity.getString(TableSyncConfigConstant.SOURCEROUTE_FIELD);
            String targetRoute = dataEntity.getString(TableSyncConfigConstant.TARGETROUTE_FIELD);
            // 保存后以准备状态提交同步处理
            Hanlder handler = HanlderFactory.getHandler();
            TableSyncBill bill = new TableSyncBill();
            bill.setId(dataEntity.getLong("id"));
            bill.setSyncStatus(SyncStatusEnum.PREPARE.getStatus());
            bill.setTable(dataEntity.getString(TableSyncConfigConstant.TABLE_FIELD));
            bill.setSourceRoute(sourceRoute);
            bill.setTargetRoute(targetRoute);
            // The handler receives the bill with null extra parameters.
            handler.handleNormal(bill,null);
        }
    }

    /**
     * Rebuilds the options of the combo named by routeField from the database instance list,
     * keeping the first entry for each number. Each caption shows the number in every language
     * except zh_CN, which shows the instance name. The instance whose number equals
     * sourceRouteValue exactly is left out, and a null or blank source keeps them all; e.g.
     * instances A, B, A with source B give the single item A. An empty instance list empties the
     * combo.
     */
    private void setRouteCombo(String sourceRouteValue,String routeField, final boolean cleanCache) {
        // 根据源库重新计算下拉库选项
        // 所有库
        ComboEdit routeCombo = getControl(routeField);
        ArrayList<ComboItem> items = new ArrayList<ComboItem>();
        JSONArray dbInstanceList = EntitySyncConfigUtil.getDbInstanceList();
        // 待选择的库不是源库
        if (!dbInstanceList.isEmpty()) {
            Set<String> routeSet = new HashSet<>(10);
            for (Object object : dbInstanceList) {
                JSONObject json = (JSONObject)object;
                String number = (String)json.get("number");
                String name = (String)json.get("name");
                // add returns false for a number already seen, so repeated instances are skipped.
                if (routeSet.add(number)) {
                    Map<String, String> map = new HashMap<String, String>(16);
                    for (Lang value : Lang.values()) {
                        map.put(value.toString(), number);
                    }
                    // Overwrites the zh_CN entry set by the loop above, so only that language
                    // shows the name.
                    map.put(Lang.zh_CN.toString(), name);
                    LocaleString localeString = LocaleString.fromMap(map);
                    ComboItem item = new ComboItem(localeString, number);
                    if (sourceRouteValue == null || sourceRouteValue.trim().length() <= 0) {
                        items.add(item);
                    } else if (!number.equals(sourceRouteValue)) {
                        items.add(item);
                    }
                }
            }
        }
        routeCombo.setComboItems(items);
    }
}
