/*
 * Provides the dialog where a user picks an entity and creates a new, disabled shard configuration
 * record for it. The F7 picker on entitynumber can be limited to entities found in the template
 * table, and each new selection is checked by propertyChanged, which clears the field for forms it
 * rejects. Clicking btn_ensure builds a bos_cbs_shard_config object, copies matching template
 * values into it, saves it, and opens it for editing in a new tab. When that tab closes,
 * closedCallBack refreshes the parent list and closes this dialog. beforeDoOperation blocks
 * operations while no entity is chosen, and afterDoOperation writes the operation log.
 */
package kd.bos.cbs.plugin.sharding.edit;

import com.alibaba.fastjson.JSONObject;

import java.util.Date;
import java.util.EventObject;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.archive.ArchiveReflectUtil;
import kd.bos.archive.task.service.elasticsearch.config.ESConfig;
import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.cbs.plugin.sharding.list.ShardingConfigListPlugin;
import kd.bos.cbs.plugin.tools.OperateLogUtil;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.resource.promptenum.MultiLangEnumBridge;
import kd.bos.db.DB;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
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
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.util.DisCardUtil;
import kd.bos.util.StringUtils;
import kd.bos.xdb.XDBConfig;
import kd.bos.xdb.enums.ShardConfigStatusEnum;
import kd.bos.xdb.sharding.config.ShardingConfig;

/**
 * 新增分片对象
 */
public class ShardingAddConfigEditPlugin extends ShardingCommonPlugin implements BeforeF7SelectListener {

    /**
     * Form numbers of the sharding management forms themselves, which propertyChanged refuses as
     * sharding targets. The static block fills the set once, and all instances share it.
     */
    protected static Set<String> formSet = new HashSet<>(9);

    private static final Log logger = LogFactory.getLog(ShardingAddConfigEditPlugin.class);

    static {
        formSet.add("bos_cbs_shard_config");
        formSet.add("bos_cbs_shard_task");
        formSet.add("bos_cbs_shard_fields");
        formSet.add("bos_cbs_shard_strategy");
        formSet.add("bos_cbs_add_config");
        formSet.add("bos_cbs_shard_params");
        formSet.add("bos_cbs_shard_log");
        formSet.add("bos_cbs_shard_name_map");
        formSet.add("bos_cbs_shard_cluster");
    }

    @Override
    public void registerListener(EventObject e) {
        // Both registrations are needed: the click listener routes btn_ensure to click, and the F7
        // listener makes beforeF7Select run before the entitynumber picker opens.
        this.addClickListeners("btn_ensure");
        BasedataEdit fieldEdit = this.getView().getControl("entitynumber");
        fieldEdit.addBeforeF7SelectListener(this);
    }

    public void beforeF7Select(BeforeF7SelectEvent event) {
        // Only when the official-shard flag is set is the picker limited to template entities;
        // otherwise the picker's own filters apply unchanged.
        if(ShardingConfigListPlugin.isOfficial_Shard()) {
            List<QFilter> customQFilters = event.getCustomQFilters();
            // 查找模板中存在的单据
            Set<String> entityNumbers = new HashSet<>(8);
            int count = 0;
            // Try-with-resources closes the DataSet even if reading a row throws.
            try(DataSet ds = ORM.create().queryDataSet("bos_cbs_add_config", "bos_cbs_shard_config_tpl",
                    "entitynumber", null)) {
                // The post-increment stops the loop after 2000 rows, so at most 2000 numbers reach
                // the "in" filter; duplicate numbers collapse in the set. With no template rows
                // the "in" list is empty.
                while (ds.hasNext() && count++ < 2000) {
                    entityNumbers.add((String) ds.next().get("entitynumber"));
                }
            }
            QFilter qFilter = new QFilter("number", "in", entityNumbers);
            customQFilters.add(qFilter);
        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        String property = e.getProperty().getName();
        if ("entitynumber".equals(property)) {
            //选中实体发生变化时，校验所选实体是否可分片
            Map<String, String> map = this.getSelectedEntityNumberAndNameMap();
            if (!map.isEmpty()) {
                IFormView view = this.getView();
                IDataModel model = this.getModel();
                String entityNumber = map.get("number");
                // The field is cleared and the method returns, so no check below runs with the
                // rejected number.
                if (formSet.contains(entityNumber)) {
                    view.showMessage(ResManager.loadKDString("分片相关表单不可分片：%s", "ShardingAddConfigEditPlugin_0",
                            "bos-cbs-plugin", new Object[] { entityNumber }));
                    model.setValue("entitynumber", null);
                    return;
                }
                try {
                    QFilter qFilter = new QFilter("entitynumber", "=", entityNumber);
                    // An existing configuration only produces a message and an early return;
                    // unlike the other checks, the selection is kept.
                    boolean isExist = ORM.create().exists("bos_cbs_shard_config", qFilter.toArray());
                    if (isExist) {
                        view.showMessage(ResManager.loadKDString("已存在分片配置：%s", "ShardingAddConfigEditPlugin_1",
                                "bos-cbs-plugin", new Object[] { entityNumber }));
                        return;
                    }

                    // Only under XDB is the provider asked for a config keyed by the lower-cased
                    // table alias. If that config carries a different name, another entity already
                    // shards the same table, so the selection is cleared.
                    if (DB.isXDBEnable()) {
                        IDataEntityType dt = ORM.create().getDataEntityType(entityNumber);
                        // get shardConfig
                        ShardingConfig config = XDBConfig.getShardingConfigProvider()
                                .getConfig(dt.getAlias().toLowerCase());
                        // 检查是否有重名的分片表
                        if (null != config && !config.getName().equalsIgnoreCase(entityNumber)) {
                            view.showMessage(ResManager.loadKDString("已存在同表分片配置：%s",
                                    "ShardingAddConfigEditPlugin_3",
                                    "bos-cbs-plugin",
                                    new Object[] { dt.getAlias().toLowerCase() }));
                            model.setValue("entitynumber", null);
                            return;
                        }
                    }

                    boolean isLogEntity = ArchiveReflectUtil.isLogEntity(entityNumber);
                    // A log entity is refused only when ES log storage is enabled as well.
                    if (isLogEntity && ESConfig.getDcESServer().isEslogEnable()) {
                        view.showMessage(ResManager.loadKDString("当前日志表单已开启ES存储，不可进行分表配置：%s", "ShardingAddConfigEditPlugin_9", "bos-cbs-plugin", new Object[] { entityNumber }));
                        model.setValue("entitynumber", null);
                        return;
                    }
                } catch (Exception exception) {
                    // Any exception from the checks above is shown to the user as a message; the
                    // selection is not cleared in that case.
                    view.showMessage(ResManager.loadKDString("检查是否已存在分片配置错误：%s", "ShardingAddConfigEditPlugin_2",
                            "bos-cbs-plugin", new Object[] { exception.getMessage() }));
                }
                // This second try runs even after the first block failed, and its own errors are
                // only logged, never shown.
                try {
                    IDataEntityType dt = ORM.create().getDataEntityType(entityNumber);

                    String noTableMsg = "";
                    if (StringUtils.isEmpty(dt.getAlias())) {
                        noTableMsg = ResManager.loadKDString("该单据未配置表名。", "ShardingAddConfigEditPlugin_7",
                                "bos-cbs-plugin");
                    }
                    // This returns whenever the alias is present. Only an entity without a table
                    // alias gets the message and has its field cleared.
                    if (!StringUtils.isNotEmpty(noTableMsg)) {
                        return;
                    }
                    view.showMessage(noTableMsg);
                    model.setValue("entitynumber", null);
                } catch (Exception ex) {
                    logger.error("ShardingCommonPlugin ERROR: ", ex);
                }
            }
        }
    }

    @Override
    public void click(EventObject evt) {
        Control control = (Control) evt.getSource();
        String key = control.getKey();
        if ("btn_ensure".equals(key)) {
            IFormView view = getView();
            Object entityObj = this.getModel().getValue("entitynumber");
            if (entityObj == null) {
                view.showMessage(ResManager.loadKDString("请选择正确的实体。", "ShardingAddConfigEditPlugin_6",
                        "bos-cbs-plugin"));
                this.getModel().setValue("entitynumber", null);
                return;
            }
            // The ILocaleString variant of the map keeps the multilingual name, so the record
            // stores every language of it.
            Map<String, Object> entityNumberMap = this.getSelectedEntityNumberAndNameILocaleStringMap();
            String entityNumber = (String) entityNumberMap.get("number");
            ILocaleString name =  (ILocaleString) entityNumberMap.get("name");
            DynamicObject dynamicObject = BusinessDataServiceHelper.newDynamicObject("bos_cbs_shard_config");
            dynamicObject.set("entitynumber", entityNumber);
            dynamicObject.set("number", entityNumber);
            dynamicObject.set("name", name);
            // New configurations always start as DISABLE. The id is generated up front so the same
            // value is saved and then handed to setPkId to open that record.
            dynamicObject.set("configstatus", ShardConfigStatusEnum.DISABLE.getKey());
            dynamicObject.set("createtime", new Date());
            long id = DB.genGlobalLongId();
            dynamicObject.set("id", id);
            QFilter qFilter = new QFilter("entitynumber", "=", entityNumber);
            boolean isExist = ORM.create().exists("bos_cbs_shard_config", qFilter.toArray());
            // Everything below runs only when no configuration exists for the entity; otherwise
            // the click ends here without a message.
            if(!isExist) {
                // The template row is matched with the same entitynumber filter; if none exists,
                // the record is saved without sharding fields or strategy.
                DynamicObject configTemp = BusinessDataServiceHelper.loadSingle("bos_cbs_shard_config_tpl", "shardingfields,strategy,strategyzh_cn,strategyparams,id", qFilter.toArray());
                if(null != configTemp) {
                    dynamicObject.set("shardconfigtpl", configTemp.get("id"));
                    dynamicObject.set("shardingfields", configTemp.getString("shardingfields"));
                    dynamicObject.set("strategy", configTemp.getString("strategy"));
                    dynamicObject.set("strategyzh_cn", configTemp.getString("strategyzh_cn"));
                    // The template's strategyparams may be JSON wrapping an inner strategyparams
                    // key, which is unwrapped here. If parsing or reading throws, the raw template
                    // text is stored instead.
                    String params = configTemp.getString("strategyparams");
                    try {
                        JSONObject jsonObject = JSONObject.parseObject(params);
                        params = jsonObject.getString("strategyparams");
                    } catch (Exception e) {
                        DisCardUtil.discard();
                    }
                    dynamicObject.set("strategyparams", params);
                }
                // 保存另开一个标签页
                SaveServiceHelper.save(new DynamicObject[]{dynamicObject});
                BillShowParameter fsp = new BillShowParameter();
                fsp.setFormId("bos_cbs_shard_config");
                fsp.getOpenStyle().setShowType(ShowType.MainNewTabPage);
                fsp.getCustomParams().put("shardEntityInfoMap", entityNumberMap);
                fsp.setStatus(OperationStatus.EDIT);
                // The action id must match the case in closedCallBack for the refresh-and-close
                // step to run.
                fsp.setCloseCallBack(new CloseCallBack(this, "CONFIG_FORM_CALL_BACK"));
                fsp.setPkId(id);
                view.showForm(fsp);
            }
        }
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        // Only the config form's callback is handled; any other action id is ignored.
        switch (closedCallBackEvent.getActionId()){
            case "CONFIG_FORM_CALL_BACK":
                IFormView view = getView();
                // 分片对象列表页刷新列表数据
                if ("bos_list".equals(view.getParentView().getFormShowParameter().getFormId())) {
                    view.getParentView().invokeOperation("refresh");
                }
                view.close();
                break;
            default:
                break;
        }
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        Object entityObj = this.getModel().getValue("entitynumber");
        // Cancelling here stops every operation on this form while the entity field is empty.
        if (entityObj == null) {
            args.setCancel(true);
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs e) {
        String operateKey = e.getOperateKey();
        if ("btn_ensure".equals(operateKey)) {
            // The entitynumber value is a basedata DynamicObject, so its number property gives the
            // entity number for the log.
            String entityNumber = ((DynamicObject) (this.getView().getModel().getValue("entitynumber")))
                    .getString("number");
            //某某实体新增分片配置成功
            ResManager.loadKDString("新增", "ShardingAddConfigEditPlugin_4", "bos-cbs-plugin");
            String opDesc = String.format(
                    ResManager.loadKDString("编号：%s，新增分片配置成功。", "ShardingAddConfigEditPlugin_5",
                            "bos-cbs-plugin"), entityNumber);
            // The same resource key is passed as a MultiLangEnumBridge, which gives the log entry
            // a multilingual form of the description besides the formatted text.
            MultiLangEnumBridge langEnumBridge = new MultiLangEnumBridge(
                    "编号：%s，新增分片配置成功。", "ShardingAddConfigEditPlugin_5", "bos-cbs-plugin");
            OperateLogUtil.insertSimpleOperateLog(getView(),
                    this.getModel().getDataEntityType().getName(), operateKey,
                    opDesc, RequestContext.get().getOrgId(), entityNumber,
                    langEnumBridge, entityNumber);
        }
    }
}
