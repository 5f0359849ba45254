/*
 * Backs the list page for table-sharding configurations. It opens the add and edit forms and
 * refreshes the list when the edit page closes. It blocks deletes of configurations that are still
 * in effect and clears their related records. It checks that shard table structures match, opens
 * the runtime-info list, and shows each strategy code as a localized name. Static helpers decide
 * an official-product flag by reading a product type reflectively and caching it per tenant and
 * account. beforeDoOperation makes the go/no-go decisions before an operation runs, while
 * afterDoOperation cleans up only after a delete succeeds.
 */
package kd.bos.cbs.plugin.sharding.list;

import java.lang.reflect.Method;
import java.sql.SQLException;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicBoolean;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.cbs.plugin.sharding.common.constant.Const;
import kd.bos.cbs.plugin.sharding.common.util.TableManagerUtil;
import kd.bos.context.RequestContext;
import kd.bos.data.BusinessDataWriter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.datamodel.ListField;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeCreateListDataProviderArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.BillList;
import kd.bos.list.ListShowParameter;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mvc.list.ListDataProvider;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.util.StringUtils;
import kd.bos.xdb.XDBConfig;
import kd.bos.xdb.entity.ShardConfigEntity;
import kd.bos.xdb.entity.ShardDetailUpgradUtil;
import kd.bos.xdb.enums.ShardConfigStatusEnum;
import kd.bos.xdb.repository.ShardArchiRepository;
import kd.bos.xdb.repository.ShardConfigRepository;
import kd.bos.xdb.repository.ShardDetailRepository;
import kd.bos.xdb.sharding.config.ShardingConfig;
import kd.bos.xdb.sharding.config.ShardingConfigProvider;
import kd.bos.xdb.tablemanager.TableManager;

/**
 * @description 分表配置列表界面插件
 */
public class ShardingConfigListPlugin extends AbstractListPlugin implements Const {

    /**
     * 日志对象
     */
    private static final Log logger = LogFactory.getLog(ShardingConfigListPlugin.class);

    /**
     * Assigned inside validateTableDDL's callback each time a validation runs; being static, it is
     * shared by every instance of this plugin.
     */
    static TableManager tm;

    /**
     * Resolved once at class load and used later by isOfficialProduct to call a static method
     * reflectively.
     */
    private static Class<?> aClass;

    static {
        try {
            // If the class cannot be found, the wrapped RuntimeException aborts static
            // initialization, so this plugin class cannot be used at all.
            aClass = Class.forName("kd.bos.servicehelper.license.LicenseServiceHelper");
        } catch (ClassNotFoundException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * 注册事件监听
     */
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Item clicks are subscribed on the control keyed "_toolbar_".
        this.addItemClickListeners(new String[]{"_toolbar_"});
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        evt.getItemKey();
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        // Only the edit page opened from the hyperlink registers this action id, so only closing
        // that page triggers a refresh here.
        switch (closedCallBackEvent.getActionId()) {
            case "CONFIG_LIST_CALL_BACK":
                IFormView view = this.getView();
                // Redraws the list so changes saved on the edit page show up without a manual
                // reload.
                view.updateView();
                break;
            default:
                break;
        }
    }

    /**
     * 列表超链接单击事件
     */
    public void billListHyperLinkClick(final HyperLinkClickArgs hyperEvt) {
        // 列表添加超链接，点击对应的超链接打开编辑页面
        String fieldName = hyperEvt.getFieldName();
        // Only the entity-number column is handled; links in any other column keep their default
        // behaviour.
        if ("entitynumber_name".equals(fieldName)) {
            // Cancelling stops the framework's default link handling, so only the form built below
            // opens.
            hyperEvt.setCancel(true);
            ListSelectedRow row = ((BillList) hyperEvt.getHyperLinkClickEvent().getSource()).getCurrentSelectedRowInfo();
            BillShowParameter fsp = new BillShowParameter();
            fsp.setFormId("bos_cbs_shard_config");
            fsp.getOpenStyle().setShowType(ShowType.MainNewTabPage);
            fsp.setStatus(OperationStatus.EDIT);
            fsp.setCloseCallBack(new CloseCallBack(this, "CONFIG_LIST_CALL_BACK"));
            fsp.setCaption(ResManager.loadKDString("分表配置", "ShardingConfigEditPlugin_49", "bos-cbs-plugin"));
            // The clicked row's primary key is passed as the page's pkId, so the edit page loads
            // that exact configuration.
            fsp.setPkId(row.getPrimaryKeyValue());
            this.getView().showForm(fsp);
        }
    }



    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs e) {
        // 获取当前执行的操作
        FormOperate op = (FormOperate) e.getSource();
        String operateKey = op.getOperateKey();
        IFormView view = this.getView();
        // Instead of the standard new-bill form, a modal add form is shown.
        if ("tb_new".equals(operateKey)) {
            FormShowParameter fsp = new FormShowParameter();
            fsp.setFormId("bos_cbs_add_config");
            fsp.getOpenStyle().setShowType(ShowType.Modal);
            fsp.setCaption(ResManager.loadKDString("新增分表配置", "ShardingConfigEditPlugin_50", "bos-cbs-plugin"));
            fsp.setCloseCallBack(new CloseCallBack(this, "ADD_FORM_CALL_BACK"));
            this.getView().showForm(fsp);
        } else if ("delete".equals(operateKey)) {
            // Each selected row is checked in turn. A row whose status is anything other than
            // DISABLE cancels the whole delete and stops the loop; the related records are cleaned
            // in afterDoOperation, once the delete has succeeded.
            List<ListSelectedRow> listSelectedData = e.getListSelectedData();
            for (ListSelectedRow row : listSelectedData) {
                Object primaryKeyValue = row.getPrimaryKeyValue();
                String number = row.getNumber();
                if(isEffective(primaryKeyValue)){
                    //禁用状态的才可删除
                    view.showTipNotification(ResManager.loadKDString("所选记录分片生效中，不允许删除：%s。", "ShardingConfigListPlugin_0", "bos-cbs-plugin", number), 2000);
                    e.setCancel(true);
                    return;
                }
            }
        }else if("table_validate".equals(operateKey)){
            // Only the first selected row is validated, and its number doubles as the entity name
            // looked up through ORM.
            String number = e.getListSelectedData().get(0).getNumber();
            IDataEntityType dt = ORM.create().getDataEntityType(number);
            // The runtime sharding config is found by the entity's table alias. A null result
            // means the table is not sharded at runtime, which leads to the not-enabled tip below.
            ShardingConfig config = XDBConfig.getShardingConfigProvider().getConfig(dt.getAlias());
            if (logger.isInfoEnabled()) {
                ShardingConfigProvider shardingConfigProvider = XDBConfig.getShardingConfigProvider();
                logger.info("ShardingConfigListPlugin shardingConfigProvider:" + shardingConfigProvider.toString() + "@shardingConfig:" + config + "@tableName:" + dt.getAlias());
            }
            if (null != config) {
                ShardConfigEntity loadConfig = ShardConfigRepository.get().loadConfig(number);
                // Validation goes ahead only when the stored status is ENABLE or DISANLING. Any
                // other status shows the not-enabled tip and returns.
                if (loadConfig.getConfigstatus()!=ShardConfigStatusEnum.ENABLE && loadConfig.getConfigstatus()!=ShardConfigStatusEnum.DISANLING){
                    view.showTipNotification(ResManager.loadKDString("分片未启用，无需校验表结构。", "ShardingConfigListPlugin_2", "bos-cbs-plugin"), 2000);
                    return;
                }
                List<ShardingConfig> shardingConfigs = loadConfig.toShardingConfigs();
                // Filled during validation. Whatever it still holds afterwards decides the result,
                // and it is handed to the fix form.
                Map<String,Set<String>> inconsistentTableMap = new HashMap<>(1);
                Boolean validateTableDDL = validateTableDDL(shardingConfigs,inconsistentTableMap,DBRoute.of(dt.getDBRouteKey()));
                // A null result means validation threw and the error has already been shown, so no
                // further message or form is wanted.
                if (null==validateTableDDL) {
                    return;
                }
                if (validateTableDDL) {
                    view.showTipNotification(ResManager.loadKDString("所有分片表结构一致。", "ShardingConfigListPlugin_1", "bos-cbs-plugin"), 2000);
                } else {
                    // When tables differ, a modal fix form opens with the inconsistent-table map
                    // and the route key it needs to work on the same database.
                    FormShowParameter fsp = new FormShowParameter();
                    fsp.setFormId("bos_cbs_shard_table_fix");
                    fsp.getCustomParams().put("inconsistentTableMap",inconsistentTableMap);
                    fsp.getCustomParams().put("dbRouteKey",dt.getDBRouteKey());
                    fsp.getOpenStyle().setShowType(ShowType.Modal);
                    view.showForm(fsp);
                }
            }else{
                view.showTipNotification(ResManager.loadKDString("分片未启用，无需校验表结构。", "ShardingConfigListPlugin_2", "bos-cbs-plugin"), 2000);
            }
        } else if ("view_runtime_info".equals(operateKey)){

            BillList billList = this.getControl("billlistap");
            ListSelectedRow currentSelectedRowInfo = billList.getCurrentSelectedRowInfo();
            Object primaryKeyValue = currentSelectedRowInfo.getPrimaryKeyValue();
            // Runtime info is offered only for exactly ENABLE status. This is stricter than the
            // delete check, which blocks every status except DISABLE.
            if(!isEnable(primaryKeyValue)){
                //启用状态的才可查看
                view.showTipNotification(ResManager.loadKDString("分片未启用，无需查看运行时信息", "ShardingConfigListPlugin_4", "bos-cbs-plugin"), 2000);
                e.setCancel(true);
                return;
            }
            // The list is opened on the shared tree-list template with the runtime bill as its
            // content, and the entity number is passed as a custom parameter.
            ListShowParameter listShowParameter = new ListShowParameter();
            listShowParameter.setBillFormId("bos_cbs_shard_runtime");
            listShowParameter.setFormId("bos_templatetreelist");
            listShowParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
            String number = e.getListSelectedData().get(0).getNumber();
            listShowParameter.setCustomParam("number", number);
            listShowParameter.setCaption(ResManager.loadKDString("运行时信息：%s", "ShardingConfigListPlugin_5", "bos-cbs-plugin",number));
            this.getView().showForm(listShowParameter);
        }
    }

    /**
     * Gives a three-way result: true when no table is recorded as inconsistent, false when some
     * are, and null when the routed call itself throws, or a table's check throws and no table is
     * recorded. For example, a config with two tables where only the second differs ends up with
     * one map entry and returns false.
     */
    private Boolean validateTableDDL(List<ShardingConfig> shardingConfigs, Map<String, Set<String>> inconsistentTables,DBRoute dbRoute) {
        boolean ret = false;
        AtomicBoolean failed = new AtomicBoolean();
        try {
            // The table checks run inside a context set up for this route, so they reach the
            // database the entity is stored in.
            DB.__setupExtContextForUsingXdbTableManager(dbRoute, false, () -> {
                tm = XDBConfig.getTableManager();
                shardingConfigs.forEach(sc -> {
                    String table = sc.getTable();
                    try {
                        // An SQLException for one table shows an error but does not stop the loop.
                        // The remaining tables are still checked and the method can still return
                        // false, but not true.
                        TableManagerUtil.validate(table,inconsistentTables);
                    } catch (SQLException e1) {
                        logger.error("ShardingTableDDLValidateError",e1.getMessage(),e1);
                        this.getView().showErrMessage(ResManager.loadKDString("比较查询分片表失败，ShardingTableDDLValidateError。", "ShardingConfigListPlugin_3", "bos-cbs-plugin"),e1.getMessage());
                        failed.set(true);
                    }
                });
                return null;
            });
        } catch (Exception e) {
            logger.error("ShardingTableDDLValidateError",e.getMessage(),e);
            this.getView().showErrMessage(ResManager.loadKDString("比较查询分片表失败，ShardingTableDDLValidateError。", "ShardingConfigListPlugin_3", "bos-cbs-plugin"),e.getMessage());
            return null;
        }
        if (failed.get() && inconsistentTables.isEmpty()) {
            return null;
        }
        // An empty map after every table has been checked means all shards agree.
        if (inconsistentTables.isEmpty()){
            ret=true;
        }
        return ret;
    }

    /**
     * True for every status other than DISABLE. Intermediate states such as DISANLING therefore
     * also count as effective and block deletion.
     */
    private boolean isEffective(Object primaryKeyValue) {
        DynamicObject configLoad = BusinessDataServiceHelper.loadSingle(primaryKeyValue, "bos_cbs_shard_config");
        String configStatus = configLoad.getString("configstatus");
        return !configStatus.equals(ShardConfigStatusEnum.DISABLE.getKey());
    }

    /**
     * True only when the stored status equals the ENABLE key exactly.
     */
    private boolean isEnable(Object primaryKeyValue) {
        DynamicObject configLoad = BusinessDataServiceHelper.loadSingle(primaryKeyValue, "bos_cbs_shard_config");
        String configStatus = configLoad.getString("configstatus");
        return configStatus.equals(ShardConfigStatusEnum.ENABLE.getKey());
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs ae) {
        String operateKey = ae.getOperateKey();
        // A missing operation result counts as failure, so cleanup happens only after a confirmed
        // successful delete.
        boolean success = ae.getOperationResult() != null && ae.getOperationResult().isSuccess();
        if ("delete".equals(operateKey) && success) {
            // Cleanup covers every deleted row, the same selection checked in beforeDoOperation.
            for (ListSelectedRow row : ((FormOperate) ae.getSource()).getListSelectedData()) {
                Object primaryKeyValue = row.getPrimaryKeyValue();
                QFilter qf = new QFilter("config", "=", primaryKeyValue);
                // Task and fast-index records are removed only after the delete succeeds, and the
                // archi entry under the row's number is cleared.
                BusinessDataWriter.delete("bos_cbs_shard_task", qf.toArray());
                BusinessDataWriter.delete("bos_cbs_shard_fast_index", qf.toArray());
                String entityNumber = row.getNumber();
                ShardArchiRepository.get().clearArchi(entityNumber);
                // Detail records are deleted by entity number only when the detail storage reports
                // it has been upgraded.
                if(ShardDetailUpgradUtil.isUpgraded()) {
                    ShardDetailRepository.get().deleteDetail(entityNumber);
                }
            }
        }
    }

    @Override
    public void beforeCreateListDataProvider(BeforeCreateListDataProviderArgs args) {
        // Swaps in the provider below so every page of list data passes through the strategy
        // translation.
        args.setListDataProvider(new ShardConfigDataProvider());
    }


    /**
     * Makes sure the strategy column is loaded and adds a display value for it. setListFields adds
     * the field to the query, and getData then reads it back row by row.
     */
    static class ShardConfigDataProvider extends ListDataProvider {

        @Override
        public void setListFields(List<ListField> listFields) {
            // The field is added even when the page layout does not include the column, so the raw
            // strategy code is always read with each row.
            ListField listField = new ListField();
            listField.setListFieldKey("strategy");
            listField.setEntityName("bos_cbs_shard_config");
            listField.setKey("strategy");
            listField.setFieldName("strategy");
            DynamicProperty dynamicProperty = new DynamicProperty();
            dynamicProperty.setName("strategy");
            listField.setFieldProp(dynamicProperty);
            listFields.add(listField);
            super.setListFields(listFields);
        }


        @Override
        public DynamicObjectCollection getData(int startRowIndex, int pageSize) {
            DynamicObjectCollection rows = super.getData(startRowIndex, pageSize);
            if (rows.isEmpty()) {
                return rows;
            }
            // 只有在列表主实体上有字段才处理
            if (!rows.get(0).getDataEntityType().getProperties().containsKey("strategy")) {
                return rows;
            }

            // 将策略编码转换为多语言名称
            for (DynamicObject row : rows) {
                String strategy = row.getString("strategy");
                // Rows with an empty strategy are skipped, leaving their strategyzh_cn value
                // untouched.
                if (StringUtils.isEmpty(strategy)){
                    continue;
                }
                String localizedStrategy;
                switch (strategy) {
                    case "IDSequenceStrategy":
                        localizedStrategy = ResManager.loadKDString("ID时序策略", "ShardingChooseStrategyEditPlugin_19", "bos-cbs-plugin");
                        break;
                    case "HashModStrategy":
                        localizedStrategy = ResManager.loadKDString("哈希取模", "ShardingChooseStrategyEditPlugin_21", "bos-cbs-plugin");
                        break;
                    case "DateDayStrategy":
                        localizedStrategy = ResManager.loadKDString("按日分片", "ShardingChooseStrategyEditPlugin_3", "bos-cbs-plugin");
                        break;
                    case "DateMonthStrategy":
                        localizedStrategy = ResManager.loadKDString("按月分片", "ShardingChooseStrategyEditPlugin_7", "bos-cbs-plugin");
                        break;
                    case "DateYearStrategy":
                        localizedStrategy = ResManager.loadKDString("按年分片", "ShardingChooseStrategyEditPlugin_10", "bos-cbs-plugin");
                        break;
                    case "DateModStrategy":
                        localizedStrategy = ResManager.loadKDString("日期求模分片", "ShardingChooseStrategyEditPlugin_13", "bos-cbs-plugin");
                        break;
                    case "MapStrategy":
                        localizedStrategy = ResManager.loadKDString("映射策略", "ShardingChooseStrategyEditPlugin_26", "bos-cbs-plugin");
                        break;
                    case "custom_strategy":
                        localizedStrategy = ResManager.loadKDString("自定义策略", "ShardingChooseStrategyEditPlugin_23", "bos-cbs-plugin");
                        break;
                    // Unknown codes are written as an empty string, so stale text never stays in
                    // the display column.
                    default:
                        localizedStrategy = "";
                        break;
                }
                // Writes to strategyzh_cn, while the raw code stays in strategy.
                row.set("strategyzh_cn", localizedStrategy);
            }
            return rows;
        }
    }

    public static boolean isOfficial_ShardArchi() {
        // The skip property defaults to "true", so this check returns false unless the property is
        // explicitly set to false.
        String skip = System.getProperty("shardarchi.official.check.skip.enable", "true");
        return !Boolean.parseBoolean(skip) && isOfficialProduct();
    }

    public static boolean isOfficial_Shard() {
        // Unlike the archi check, the skip property here defaults to "false", so the product check
        // runs unless it is turned off.
        String skip = System.getProperty("shard.official.check.skip.enable", "false");
        return !Boolean.parseBoolean(skip) && isOfficialProduct();
    }

    private static boolean isOfficialProduct() {
        RequestContext rc = RequestContext.get();
        // The cache key joins tenant and account ids, for example tenant "t1" and account "a2"
        // give "t1_a2", so each account is looked up separately.
        String key = rc.getTenantId() + "_" + rc.getAccountId();
        if (!productTypeMap.containsKey(key)) {
            try {
                // getProductInfos is invoked as a static method with no arguments, and only the
                // first returned entry is examined.
                Method getProductInfos = aClass.getDeclaredMethod("getProductInfos");
                @SuppressWarnings("unchecked")
                List<Map<String, String>> productInfos = (List<Map<String, String>>) getProductInfos.invoke(null);
                if (null != productInfos && !productInfos.isEmpty()) {
                    Map<String, String> productInfo = productInfos.get(0);
                    if (null != productInfo && productInfo.containsKey("type")) {
                        // Only a found "type" is cached. An empty list, a missing key or an
                        // exception leaves the key absent, so the lookup is retried on the next
                        // call.
                        productTypeMap.put(key, productInfo.get("type"));
                    }
                }
            } catch (Exception e) {
                logger.warn("get prodInstCode error:", e);
            }
        }

        // True only when the cached type equals "1". An absent entry gives null, which yields
        // false.
        return "1".equals(productTypeMap.get(key));
    }

    /**
     * A concurrent map keeps the cache consistent when requests check the flag at the same time.
     * This field is initialized after the static block above, and the methods that use it run only
     * after class loading finishes.
     */
    private static Map<String, String> productTypeMap = new ConcurrentHashMap<>();
}
