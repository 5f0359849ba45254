/*
 * Form plugin for editing an entity sync config. When an entity is loaded or picked, it fills the
 * target-route dropdown from the account's database instances, leaving out the entity's own route,
 * and rebuilds the table entry from EntitySyncConfigUtil.getTables using the current table type.
 * Picking a new entity also writes the source route. Changing only the table type rebuilds only
 * the table entry. Saving is cancelled when the table entry ends up empty.
 */
package kd.bos.cbs.plugin.entitysync.edit;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.cbs.plugin.entitysync.EntitySyncConfigConstant;
import kd.bos.cbs.plugin.entitysync.EntitySyncConfigUtil;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.lang.Lang;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

/**
 * 业务实体同步表 插件
 * 
 */
public class EntitySyncConfigEditPlugin extends AbstractFormPlugin {
    private static final Log logger = LogFactory.getLog(EntitySyncConfigEditPlugin.class);

    /**
     * Fills the dropdown and table rows before binding when the record already has an entity. The
     * source route is not rewritten here, so the stored value is kept. The entity field holds a
     * basedata object, and its "id" is passed on as the entity number.
     */
    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
        IDataModel dataModel = getModel();
        Object entityNumberValue = dataModel.getValue(EntitySyncConfigConstant.ENTITYNUMBER_FIELD);
        if (entityNumberValue != null) {
            MainEntityType mainEntityType = EntityMetadataCache.getDataEntityType(((DynamicObject)entityNumberValue).getString("id"));
            this.setTargetRouteCombo(mainEntityType, false);
            Object tableType = dataModel.getValue(EntitySyncConfigConstant.TABLETYPE_FIELD);
            setTableInfo(mainEntityType, (String)tableType);
        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        String propertyName = e.getProperty().getName();
        IDataModel model = this.getModel();
        Object entityNumberValue = model.getValue(EntitySyncConfigConstant.ENTITYNUMBER_FIELD);
        if (entityNumberValue != null && ((DynamicObject)entityNumberValue).getString("id") != null) {
            if (EntitySyncConfigConstant.ENTITYNUMBER_FIELD.equals(propertyName)) {
                MainEntityType mainEntityType = EntityMetadataCache.getDataEntityType(((DynamicObject)entityNumberValue).getString("id"));
                this.setTargetRouteCombo(mainEntityType, false);
                Object tableType = model.getValue(EntitySyncConfigConstant.TABLETYPE_FIELD);
                setTableInfo(mainEntityType, (String)tableType);
                // The source route is set after the rows are rebuilt. The dropdown built just
                // above already excludes this route.
                model.setValue(EntitySyncConfigConstant.SOURCEROUTE_FIELD, mainEntityType.getDBRouteKey());
            } else if (EntitySyncConfigConstant.TABLETYPE_FIELD.equals(propertyName)) {
                MainEntityType mainEntityType = EntityMetadataCache.getDataEntityType(((DynamicObject)entityNumberValue).getString("id"));
                Object tableType = model.getValue(EntitySyncConfigConstant.TABLETYPE_FIELD);
                setTableInfo(mainEntityType, (String)tableType);
            }
        }

    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        FormOperate source = (FormOperate)args.getSource();
        String operateKey = source.getOperateKey();
        // Only the "save" operation is checked. The entry is empty when getTables found no table,
        // for example when the entity has a blank alias.
        if ("save".equals(operateKey)) {
            DynamicObjectCollection entry = getModel().getDataEntity().getDynamicObjectCollection("tableentry");
            if (entry == null || entry.size() == 0) {
                this.getView().showTipNotification(ResManager.loadKDString("该实体没有数据库表，无法进行同步。",
                    "EntitySyncConfigEditPlugin_5", "bos-cbs-plugin", new Object[] {}));
                args.setCancel(true);
            }
        }
    }

    /**
     * Calls getDbInstanceList directly, which reaches the remote API on every call and bypasses
     * the cache in getDbInstanceMap. A failed lookup leaves the dropdown empty. Each item's label
     * is the route number in every language except zh_CN, which shows the route name.
     */
    private void setTargetRouteCombo(MainEntityType mainEntityType, boolean cleanCache) {
        ComboEdit targetRouteCombo = getControl(EntitySyncConfigConstant.TARGETROUTE_FIELD);
        List<ComboItem> items = new ArrayList<>();
        JSONArray dbInstanceList = EntitySyncConfigUtil.getDbInstanceList();
        if (!dbInstanceList.isEmpty()) {
            Set<String> routeSet = new HashSet<>(10);
            for (Object instance : dbInstanceList) {
                // 路由：number:name
                JSONObject json = (JSONObject)instance;
                String number = (String)json.get("number");
                String name = (String)json.get("name");
                // Repeated route numbers are dropped, so the first instance listed wins. The
                // entity's own route is left out below so that source and target cannot be the
                // same.
                if (routeSet.add(number)) {
                    Map<String, String> map = new HashMap<>(16);
                    for (Lang value : Lang.values()) {
                        map.put(value.toString(), number);
                    }
                    map.put(Lang.zh_CN.toString(), name);
                    LocaleString localeString = LocaleString.fromMap(map);
                    ComboItem item = new ComboItem(localeString, number);
                    if (!number.equals(mainEntityType.getDBRouteKey())) {
                        items.add(item);
                    }
                }
            }
        }
        targetRouteCombo.setComboItems(items);
    }

    /**
     * The entry is cleared first, so rows from the previous entity or table type never remain,
     * even when no tables are found. One row is then created per table, and names are written by
     * row index in getTables order.
     */
    private void setTableInfo(DynamicObjectType dynamicObjectType, String tabletype) {
        IDataModel dataModel = this.getModel();
        dataModel.deleteEntryData(EntitySyncConfigConstant.TABLEENTRY_FIELD);
        Set<String> tables = EntitySyncConfigUtil.getTables(dynamicObjectType, tabletype);
        if (tables == null || tables.size() == 0) {
            return;
        }
        dataModel.batchCreateNewEntryRow(EntitySyncConfigConstant.TABLEENTRY_FIELD, tables.size());
        List<String> tableList = new ArrayList<>(tables);
        for (int i = 0; i < tableList.size(); i++) {
            dataModel.setValue(EntitySyncConfigConstant.TABLEENTRY_TABLE_FIELD, tableList.get(i), i);
        }
    }
}
