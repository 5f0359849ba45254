/*
 * Drives the dialog that adds a database sharding (archi) configuration for an entity that already
 * has enabled table sharding. Choosing an entity in entitynumber runs a fixed chain of checks in
 * propertyChanged. Each failing check clears the field and shows a message, and the chain ends
 * with validStrategyAndField. Pressing btn_ensure loads the entity's shard config and an optional
 * OEM template, then saves a new bos_cbs_shard_archi record. It then opens that record for editing
 * in a new tab, passing the entity details through the shardEntityInfoMap custom parameter. When
 * that tab closes, closedCallBack refreshes a parent list and closes this dialog, and
 * afterDoOperation writes the operation log.
 */
package kd.bos.cbs.plugin.sharding.edit;

import java.util.Arrays;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.cbs.plugin.sharding.common.util.FiPeriodUtil;
import kd.bos.cbs.plugin.sharding.common.util.ShardingStrategyFormUtils;
import kd.bos.cbs.plugin.sharding.list.ShardingConfigListPlugin;
import kd.bos.cbs.plugin.tools.OperateLogUtil;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.ICollectionProperty;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.IEntryType;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.resource.promptenum.MultiLangEnumBridge;
import kd.bos.db.DB;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.DateTimeProp;
import kd.bos.entity.property.FlexProp;
import kd.bos.form.CloseCallBack;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.xdb.enums.ShardConfigStatusEnum;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ShardingAddArchiConfigEditPlugin extends ShardingAddConfigEditPlugin implements BeforeF7SelectListener{

    //通过反射加载的类型
    private static Class<?> linkEntryType;
    /**
     * Both fields are used only by checkBasedataProp, for assignability tests against the runtime
     * classes of entry types and properties.
     */
    private static Class<?> mulBasedataPropType;

    private static Logger log = LoggerFactory.getLogger(ShardingAddArchiConfigEditPlugin.class);

    static{
        // The classes are resolved once, at class load. A ClassNotFoundException is only logged,
        // so the field whose class failed stays null.
        try {
            linkEntryType = Class.forName("kd.bos.entity.LinkEntryType");
            mulBasedataPropType = Class.forName("kd.bos.entity.property.MulBasedataProp");
        } catch (ClassNotFoundException e) {
            log.error("class forname error: " + e.getMessage(), e);
        }
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Registers this plugin as the F7 listener of the entity picker, so that beforeF7Select
        // can narrow the entities offered.
        BasedataEdit fieldEdit=this.getView().getControl("entitynumber");
        fieldEdit.addBeforeF7SelectListener(this);
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent event) {
        // 来源于官方分片管理，需要过滤
        if(ShardingConfigListPlugin.isOfficial_ShardArchi()) {
            // When the dialog is opened from the official shard management list, a join filter is
            // added to the picker's custom filters. It links the entity number to the entitynumber
            // of bos_cbs_shard_archi_tpl.
            List<QFilter> customQFilters = event.getCustomQFilters();
            QFilter qFilter = QFilter.join("entitynumber", "bos_cbs_shard_archi_tpl.entitynumber");
            customQFilters.add(qFilter);
        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        String property = e.getProperty().getName();
        // Only changes to the entity picker are handled. An empty map from
        // getSelectedEntityNumberAndNameMap, for example after the field is cleared, skips all
        // checks.
        if ("entitynumber".equals(property)) {
            Map<String, String> map = getSelectedEntityNumberAndNameMap();
            if(!map.isEmpty()) {
                IFormView view = this.getView();
                IDataModel model = this.getModel();
                String entityNumber = map.get("number");
                // 1.校验当前配置单据是否是相关表单
                if(formSet.contains(entityNumber)){
                    view.showMessage(ResManager.loadKDString("分片相关表单不可进行分库配置：%s。",
                        "ShardingAddArchiConfigEditPlugin_0", "bos-cbs-plugin",entityNumber));
                    // Clearing the value drops the rejected entity, and the return stops later
                    // checks from running against it. Every failing check below repeats this
                    // pattern.
                    model.setValue("entitynumber",null);
                    return;
                }
                try{
                    // 1.1 校验当前配置项是否配置了归档配置, 若已有归档配置拒绝新增
                    if (ORM.create().exists("bos_cbs_archi_config",new QFilter[]{new QFilter("entitynumber","=",entityNumber),new QFilter("movingtype","=","0")}) ||
                                ORM.create().exists("bos_cbs_archi_entity",new QFilter[]{new QFilter("entitynumber","=",entityNumber)})){
                        getView().showMessage(ResManager.loadKDString("该单据已配置数据归档，无法进行分库配置。",
                                "ShardingConfigEditPlugin_40", "bos-cbs-plugin", new Object[0]));
                        model.setValue("entitynumber",null);
                        return;
                    }
                    // 1.3 是否已存在分库配置
                    boolean exists = ORM.create().exists("bos_cbs_shard_archi", new QFilter[]{new QFilter("entitynumber", "=", entityNumber)});
                    if(exists){
                        view.showMessage(ResManager.loadKDString("已存在分库配置：%s。",
                                "ShardingAddArchiConfigEditPlugin_1", "bos-cbs-plugin",entityNumber));
                        model.setValue("entitynumber",null);
                        return;
                    }
                    // 1.4 分片配置状态
                    QFilter qFilter = new QFilter("entitynumber","=",entityNumber);
                    qFilter.and(new QFilter("configstatus","=",ShardConfigStatusEnum.ENABLE.getKey()));
                    exists = ORM.create().exists("bos_cbs_shard_config", new QFilter[]{qFilter});
                    if(!exists){
                        view.showMessage(ResManager.loadKDString("编号：%s，当前不是分片启用状态，请在分表配置页面查看配置状态。",
                                "ShardingAddArchiConfigEditPlugin_6", "bos-cbs-plugin",entityNumber));
                        model.setValue("entitynumber",null);
                        return;
                    }
                    // 1.5 分片策略、分片字段校验
                    boolean isValid = validStrategyAndField(entityNumber);
                    if(isValid) return;
                    else{
                        model.setValue("entitynumber",null);
                        return;
                    }
                }catch(Exception exception){
                    log.error("check archi config error: " + exception.getMessage(), exception);
                    model.setValue("entitynumber",null);
                    view.showMessage(ResManager.loadKDString("检查分库配置时发生错误：%s。",
                            "ShardingAddArchiConfigEditPlugin_2", "bos-cbs-plugin",exception.getMessage()));
                    return;
                }

            }
        }
    }

    @Override
    public void click(EventObject evt) {
        Control control = (Control)evt.getSource();
        String key = control.getKey();
        // Creation runs from the click handler. Separately, beforeDoOperation cancels the matching
        // operation when no entity is chosen.
        if("btn_ensure".equals(key)){
            Object entityObj = this.getModel().getValue("entitynumber");
            if (entityObj == null) {
                getView().showMessage(ResManager.loadKDString("请选择正确的实体。",
                        "ShardingAddConfigEditPlugin_6", "bos-cbs-plugin", new Object[0]));
                this.getModel().setValue("entitynumber", null);
                return;
            }
            IFormView view = getView();
            // entity number map
            Map<String, Object> entityNumberMap = getSelectedEntityNumberAndNameILocaleStringMap();
            // The whole map returned by getSelectedEntityNumberAndNameILocaleStringMap is later
            // copied into the custom parameters of the opened form.
            String entityNumber = (String) entityNumberMap.get("number");
            // entity config
            QFilter entityFilter = new QFilter("entitynumber", "=", entityNumber);
            // The dialog stays open after the config tab opens, so a second confirm is checked
            // against the config the first one saved.
            if (ORM.create().exists("bos_cbs_shard_archi", entityFilter.toArray())) {
                view.showMessage(ResManager.loadKDString("已存在分库配置：%s。",
                        "ShardingAddArchiConfigEditPlugin_1", "bos-cbs-plugin", entityNumber));
                this.getModel().setValue("entitynumber", null);
                return;
            }
            // entity archi oem config
            QFilter oemTemplateFilter = new QFilter("entitynumber", "=", entityNumber).and("isoem","=",true);
            String selectFields = "id, shardingfields, strategy, strategyparams";
            // Only a template marked isoem for this entity is loaded. When one exists, its
            // shardingfields value must be one of the shard config's comma-separated fields. For
            // example, a template field of billdate passes against "billdate,org" but fails
            // against "org".
            DynamicObject shardConfig = BusinessDataServiceHelper.loadSingle("bos_cbs_shard_config", selectFields,entityFilter.toArray());
            DynamicObject shardArchiOemTplConfig = BusinessDataServiceHelper.loadSingle("bos_cbs_shard_archi_tpl", "id,shardingfields",oemTemplateFilter.toArray());
            String shardConfigFields = (String)shardConfig.get("shardingfields");
            String[] split = shardConfigFields.split(",");
            if(shardArchiOemTplConfig != null && !Arrays.asList(split).contains(shardArchiOemTplConfig.get("shardingfields"))){
                getView().showMessage(ResManager.loadKDString("该单据的分片配置与分库模板不存在相同的属性字段，无法进行分库配置。",
                        "ShardingAddConfigEditPlugin_10", "bos-cbs-plugin", new Object[0]));
                this.getModel().setValue("entitynumber", null);
                return;
            }
            DynamicObject newDynamicObject = BusinessDataServiceHelper.newDynamicObject("bos_cbs_shard_archi");
            // A global id is generated first so that one value serves as the saved record's id,
            // the configid parameter and the pk of the opened form.
            long id = DB.genGlobalLongId();
            newDynamicObject.set("id", id);
            newDynamicObject.set("configid", shardConfig.get("id"));
            newDynamicObject.set("entitynumber", entityNumber);
            // A new record always starts with status "0", and it points back to the table sharding
            // config through configid.
            newDynamicObject.set("status", "0");
            if(shardArchiOemTplConfig != null)
                newDynamicObject.set("shardconfigtpl", shardArchiOemTplConfig.get("id"));
            // The record is saved before the form opens, because the form is shown in EDIT status
            // with setPkId(id) and needs an existing record to load.
            SaveServiceHelper.save(new DynamicObject[]{newDynamicObject});

            BillShowParameter fsp = new BillShowParameter();
            Map<String, Object> map = new HashMap<>();
            map.putAll(entityNumberMap);
            map.put("shardArchiTask", "true");
            map.put("configid", id);
            // When a template exists, its sharding field replaces the shard config's field list in
            // the parameters.
            if(shardArchiOemTplConfig != null)
                map.put("shardingfields", shardArchiOemTplConfig.get("shardingfields"));
            else
                map.put("shardingfields", shardConfig.get("shardingfields"));
            map.put("number", entityNumber);
            // The strategy and its parameters always come from the shard config, even when the
            // template supplies the sharding field.
            map.put("strategy", shardConfig.get("strategy"));
            map.put("strategyparams", shardConfig.get("strategyparams"));
            fsp.setCustomParam("shardEntityInfoMap", map);
            fsp.setFormId("bos_cbs_shard_archi");
            fsp.getOpenStyle().setShowType(ShowType.MainNewTabPage);
            fsp.setStatus(OperationStatus.EDIT);
            // The key CONFIG_FORM_CALL_BACK is matched in closedCallBack, which refreshes the list
            // and closes this dialog.
            fsp.setCloseCallBack(new CloseCallBack(this, "CONFIG_FORM_CALL_BACK"));
            fsp.setPkId(id);
            // 显式设置标题
            fsp.setCaption(ResManager.loadKDString("分库配置", "ShardingArchiListPlugin_3", "bos-cbs-plugin", new Object[0]));
            view.showForm(fsp);
        }
    }


    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        // Cancelling while no entity is selected keeps afterDoOperation from reading entitynumber
        // when it is null.
        Object entityObj = this.getModel().getValue("entitynumber");
        if (entityObj == null) {
            args.setCancel(true);
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs e) {
        String operateKey = e.getOperateKey();
        if("btn_ensure".equals(operateKey)){
            // 获取实体编码
            String entityNumber = ((DynamicObject)getView().getModel().getValue("entitynumber")).getString("number");
            // 日志描述
            ResManager.loadKDString("新增","ShardingAddConfigEditPlugin_4","bos-cbs-plugin",new Object[0]);
            // The entity number is put into the localized log description. MultiLangEnumBridge
            // carries the same template text and resource key alongside it.
            String opDesc = String.format(ResManager.loadKDString("编号：%s，新增分库配置成功。", "ShardingAddArchiConfigEditPlugin_5",
                    "bos-cbs-plugin",new Object[0]),entityNumber);
            MultiLangEnumBridge langEnumBridge = new MultiLangEnumBridge("编号：%s，新增分库配置成功。", "ShardingAddArchiConfigEditPlugin_5","bos-cbs-plugin");
            OperateLogUtil.insertSimpleOperateLog(getView(),
                    this.getModel().getDataEntityType().getName(),
                    operateKey,
                    opDesc,
                    RequestContext.get().getOrgId(),
                    entityNumber,
                    langEnumBridge,
                    entityNumber);
        }
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        String actionId = closedCallBackEvent.getActionId();
        switch (actionId){
            case("CONFIG_FORM_CALL_BACK"):
                IFormView view = getView();
                // Only a parent shown as bos_list is refreshed. This dialog is closed in every
                // case once the config form returns.
                String formId = view.getParentView().getFormShowParameter().getFormId();
                if("bos_list".equals(formId)) {
                    // 父视图为列表页面，刷新列表
                    view.getParentView().invokeOperation("refresh");
                }
                view.close();
                break;
                default:
                    break;
        }
    }

    /**
     * 校验分片字段和分片策略是否支持分库配置
     * @param entityNumber
     * @return
     */

    private boolean validStrategyAndField(String entityNumber) {
        // Re-reads the shard config and returns true only if two conditions hold. First, a
        // sharding field must be a date or fiscal period property. Second, the strategy must be
        // neither custom_strategy nor DateModStrategy, and fiscal period fields also require
        // MapStrategy. Each false result shows its message before returning.
        boolean hasDateProp = false;
        boolean hasFiPeriodid = false;
        QFilter entityFilter = new QFilter("entitynumber", "=", entityNumber);
        String selectFields = "id, shardingfields, strategy, strategyparams";
        DynamicObject shardConfig = BusinessDataServiceHelper.loadSingle("bos_cbs_shard_config", selectFields,entityFilter.toArray());
        String shardingFields = shardConfig.getString("shardingfields");
        String[] fields = shardingFields.split(",");
        // Fields are matched by name against the entity's shardable properties. For example,
        // shardingfields "org,bizdate" gives the set {org, bizdate}.
        Set<String> fieldsSet = Arrays.stream(fields).collect(Collectors.toSet());
        List<IDataEntityProperty> dps = ShardingStrategyFormUtils.getEntityPropertiesForSharding(entityNumber, false);
        for (IDataEntityProperty dp : dps) {
            // The loop stops at the first sharding field that is either a date or a fiscal period,
            // so at most one flag ends up true. Which flag is set depends on which matching
            // property comes first in dps.
            if(!fieldsSet.contains(dp.getName())) continue;
            else{
                if(dp instanceof DateTimeProp){
                    hasDateProp = true;
                    break;
                }
                if(FiPeriodUtil.isFiPeriodProperty(dp)){
                    hasFiPeriodid = true;
                    break;
                }
            }
        }
        if(!hasDateProp && !hasFiPeriodid){
            getView().showMessage(ResManager.loadKDString("缺少日期类型或财务期间的分片属性,无法进行水平分库配置。",
                    "ShardingConfigEditPlugin_39", "bos-cbs-plugin", new Object[0]));
            return false;
        }
        //校验分片策略
        String value = shardConfig.getString("strategy");
        if ("custom_strategy".equals(value)) {
            getView().showMessage(ResManager.loadKDString("所选分片策略不支持分库配置：自定义策略。",
                    "ShardingConfigEditPlugin_44", "bos-cbs-plugin", new Object[0]));
            return false;
        } else if("DateModStrategy".equals(value)) {
            String tip = ResManager.loadKDString("所选分片策略不支持分库配置：日期求模分片。",
                    "ShardingConfigEditPlugin_43", "bos-cbs-plugin", new Object[0]);
            getView().showMessage(tip);
            return false;
        }else if(hasFiPeriodid &&!"MapStrategy".equals(value) ){
            String tip = ResManager.loadKDString("财务期间分片属性只允许映射策略支持水平分库。",
                    "ShardingConfigEditPlugin_54", "bos-cbs-plugin", new Object[0]);
            getView().showMessage(tip);
            return false;
        }
        return true;
    }




    /**
     * 校验主数据、基础资料
     * @return
     */
    private boolean checkBasedataProp(IDataEntityType dt,String mainEntityRouteKey){
        // Walks the entity's properties and returns false at the first base data property, other
        // than a flex property, whose DB route key equals mainEntityRouteKey. It also returns
        // false at the first multi base data property with an aliased item type. Otherwise it
        // returns true.
        DataEntityPropertyCollection  dataEntityProperties = dt.getProperties();
        int n = dataEntityProperties.size();
        for(int i =0;i <n;i++){
            IDataEntityProperty dp = dataEntityProperties.get(i);
            if (dp instanceof BasedataProp && !(dp instanceof FlexProp)) {
               String dbRouteKey = ((BasedataProp)dp).getComplexType().getDBRouteKey();
               if(dbRouteKey.equals(mainEntityRouteKey))
                   return false;
               continue;
            }
            // 递归实体
            if(dp instanceof ICollectionProperty){
                // 获取动态对象类型
                IDataEntityType itemDT = ((ICollectionProperty)dp).getItemType();
                // 子表
                // LinkEntryType 为 kd.bos.entity包下面的 使用反射判断
                if(IEntryType.class.isAssignableFrom(itemDT.getClass())
                        && itemDT.getAlias() != null
                        && itemDT.getAlias().trim().length() > 0){
                    // Entry types with a non-blank alias are checked recursively, except link
                    // entries, which are detected through the reflectively loaded linkEntryType. A
                    // false from any nested level is returned at once.
                    Class<?> cls = itemDT.getClass();
                    // 非关联子实体时递归校验
                    if(!linkEntryType.isAssignableFrom(cls)){
                        boolean checkEntryBasedata = checkBasedataProp(itemDT,mainEntityRouteKey);
                        // 子实体校验为false,则直接返回false
                        if(!checkEntryBasedata)
                            return false;
                    }
                }
                //多F7字段，并且多F7配置为存在字段
                if (mulBasedataPropType.isAssignableFrom(dp.getClass()) // 多基础资料
                        && itemDT.getAlias() != null
                        && itemDT.getAlias().trim().length() > 0) {
                    // A multi base data field whose item type has a non-blank alias fails the
                    // check whatever its route key is.
                    return false;
                }
            }
        }
        return true;
    }
}
