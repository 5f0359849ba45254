/*
 * Modal dialog that edits one clean condition for the entity passed in by the clean configuration
 * form. The filter type from the custom params decides which panel shows: a filter grid limited to
 * selectable fields for "bill" or "es", or a plugin class name for "custom". afterCreateNewData
 * copies the filter type into the page cache, and afterBindData and the OK click read it from
 * there. OK checks the input and returns {filterType: value} as a JSON string to the parent, then
 * closes.
 */
package kd.bos.cbs.plugin.archive.edit;

import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import kd.bos.archive.ArchiveReflectUtil;
import kd.bos.archive.framework.plugin.ArchivePlugin;
import kd.bos.cbs.plugin.archive.common.constant.ArchiveConstant;
import kd.bos.cbs.plugin.archive.common.util.ArchiveFormUtils;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.filter.CompareTypeEnum;
import kd.bos.entity.filter.FilterCondition;
import kd.bos.entity.filter.FilterValue;
import kd.bos.entity.filter.SimpleFilterRow;
import kd.bos.entity.property.BasedataProp;
import kd.bos.form.IFormView;
import kd.bos.form.control.Control;
import kd.bos.form.control.FilterGrid;
import kd.bos.form.plugin.AbstractFormPlugin;

/**
 * 归档条件设置
 *
 */
public class ArchiveConditionEditPlugin extends AbstractFormPlugin
    implements ArchiveConstant {

    @Override
    public void registerListener(EventObject e) {
        this.addClickListeners("btn_ok");
    }

    @Override
    public void beforeBindData(EventObject e) {
        IFormView view = this.getView();
        // conditionParams holds the entity number and name taken from the parent form.
        JSONObject conditionParams = (JSONObject)view.getFormShowParameter().getCustomParam("conditionParams");
        String filterType = (String)view.getFormShowParameter().getCustomParam("filtertype");
        if ("custom".equals(filterType)) {
            view.setVisible(false, "flexfilter");
            view.setVisible(true, "flexcustom");
        }else {
            view.setVisible(true, "flexfilter");
            view.setVisible(false, "flexcustom");

            if(!conditionParams.isEmpty()) {
                // 设置可选的过滤字段
                String entityNumber = conditionParams.getString("number");
                FilterGrid filterGrid = getView().getControl("filtergridap");
                filterGrid.setEntityNumber(entityNumber);

                List<String> keys = new ArrayList<>();
                List<IDataEntityProperty> dps = ArchiveFormUtils.getEntityPropertiesForChoose(entityNumber, false);
                // For "es" or log entities only opdate can be filtered, which matches the opdate
                // range the parent requires when saving log entities.
                if ("es".equals(filterType) || ArchiveReflectUtil.isLogEntity(entityNumber)) {
                    keys.add("opdate");
                } else {
                    dps.forEach(dp -> {
                        String alias = dp.getAlias();
                        // Only properties with a non-empty alias are offered; a basedata property
                        // is offered through its number field, e.g. "creator.number".
                        if (Objects.nonNull(alias) && StringUtils.isNotEmpty(alias)){
                            if (dp instanceof BasedataProp){
                                keys.add(dp.getName() + "." + ((BasedataProp) dp).getNumberProp());
                            }else {
                                keys.add(dp.getName());
                            }
                        }
                    });
                }
                filterGrid.setFilterFieldKeys(keys);
            }
        }
    }

    @Override
    public void afterBindData(EventObject e) {
        String filterType = getPageCache().get("filtertype");
        if (!"custom".equals(filterType)) {
            FilterGrid filterGrid = getView().getControl("filtergridap");
            String filter = loadFilter();
            // The stored filter is a serialized FilterCondition; with none stored, a grid whose
            // fields include bizdate or biztime gets one empty BETWEEN row, using bizdate if both
            // are present.
            FilterCondition filterCondition = filter == null? null : SerializationUtils.fromJsonString(filter, FilterCondition.class);
            if (filterCondition != null) {
                filterGrid.SetValue(filterCondition);
            }else {
                List<String> filterFieldKeys = filterGrid.getFilterFieldKeys();
                if (filterFieldKeys.contains("bizdate") || filterFieldKeys.contains("biztime")) {
                    filterCondition = filterGrid.getFilterGridState().getFilterCondition();
                    List<SimpleFilterRow> filterRow = filterCondition.getFilterRow();
                    List<FilterValue> filterValues = new ArrayList<>(2);
                    filterRow.add(new SimpleFilterRow("", CompareTypeEnum.BETWEEN.getId(), filterFieldKeys.contains("bizdate") ? "bizdate" : "biztime", "","0", filterValues));
                    filterGrid.SetValue(filterCondition);
                }
            }
        }
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        String filterType = (String)this.getView().getFormShowParameter().getCustomParam("filtertype");
        // 设置filtertype
        getPageCache().put("filtertype",filterType);
        // For "custom" the stored value is the plugin class name, shown in the archiveplugin
        // field.
        if ("custom".equals(filterType)) {
            this.getModel().setValue("archiveplugin",loadFilter());
        }
    }

    @Override
    public void click(EventObject evt) {
        Control source = (Control)evt.getSource();
        if (StringUtils.equals(source.getKey(), "btn_ok")) {
            String filterType = getPageCache().get("filtertype");
            Map<String,Object> map = new HashMap<>(2);
            String filter;
            if ("custom".equals(filterType)) {
                // 校验 类 是否存在
                filter = (String)this.getModel().getValue("archiveplugin");
                // The class must load and be assignable to ArchivePlugin but not be ArchivePlugin
                // itself or a supertype; an empty name skips this check and is returned as it is.
                if (StringUtils.isNotEmpty(filter)) {
                    try {
                        Class<?> archivePluginClazz = Class.forName(filter);
                        if (!ArchivePlugin.class.isAssignableFrom(archivePluginClazz) || archivePluginClazz.isAssignableFrom(ArchivePlugin.class)) {
                            this.getView().showTipNotification(String.format(ResManager.loadKDString("%s需要实现ArchivePlugin类",
                                "ArchiveConfigEditPlugin_7", "bos-cbs-plugin", new Object[0]),filter));
                            return;
                        }
                    }catch (ClassNotFoundException ex) {
                        this.getView().showTipNotification(String.format(ResManager.loadKDString("未找到插件类：%s",
                            "ArchiveConfigEditPlugin_8", "bos-cbs-plugin", new Object[0]),filter));
                        return;
                    }
                }
            }else {
                FilterCondition filterCondition = getFilter();
                // An empty grid gives "", which the parent treats as no condition.
                filter = saveFilter(filterCondition);
            }

            map.put(filterType,filter);
            JSONObject jsonObject = new JSONObject(map);
            this.getView().returnDataToParent(jsonObject.toString());
            this.getView().close();
        }
    }

    private FilterCondition getFilter() {
        FilterGrid filterGrid = getView().getControl("filtergridap");
        FilterGrid.FilterGridState filterGridState = filterGrid.getFilterGridState();
        return filterGridState.getFilterCondition();
    }

    /**
     * Returns null when no condition was passed in; otherwise the entry for the cached filter
     * type, or null if that type has no entry.
     */
    private String loadFilter() {
        String condition = (String)this.getView().getFormShowParameter().getCustomParam("condition");
        if (StringUtils.isBlank(condition)) {
            return null;
        }
        HashMap<String, String> map = ArchiveFormUtils.parseCondition(condition);
        String filterType = getPageCache().get("filtertype");
        return map.get(filterType);
    }

    private String saveFilter(FilterCondition filterCondition) {
        String filter = "";
        if (filterCondition != null && !filterCondition.getFilterRow().isEmpty()) {
            filter = SerializationUtils.toJsonString(filterCondition);
        }
        return filter;
    }
}
