/*
 * Backs the edit form of a sharding configuration record. Toolbar items open related views, and
 * toolbar operations enable sharding, reset it, clear caches or set up fast indexes, each first
 * checking that horizontal sharding (XDB) is on. A "bar_enable" or "bar_reset" operation submits a
 * change task and asks for confirmation. A Yes answer in confirmCallBack invokes the "enable" or
 * "reset" operation. That operation's beforeDoOperation branch checks locks and status and writes
 * the operation log, the target config status and the read/write mark into the model. Its
 * afterDoOperation branch then saves a shard task row and opens it, publishing the short log entry
 * that beforeDoOperation left in the page cache.
 */
package kd.bos.cbs.plugin.sharding.edit;

import com.alibaba.fastjson.JSONObject;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.Properties;

import kd.bos.archive.ArchiveReflectUtil;
import kd.bos.archive.task.service.elasticsearch.config.ESConfig;
import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.cbs.plugin.sharding.common.entity.ShardingConfigEntity;
import kd.bos.cbs.plugin.sharding.common.util.ShardingStrategyFormUtils;
import kd.bos.cbs.plugin.sharding.list.ShardingConfigListPlugin;
import kd.bos.cbs.plugin.sharding.service.ShardingConfigService;
import kd.bos.cbs.plugin.tools.OperateLogUtil;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.resource.promptenum.MultiLangEnumBridge;
import kd.bos.db.DB;
import kd.bos.db.sharding.ShardingManager;
import kd.bos.dlock.DLock;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.FieldEdit;
import kd.bos.form.operate.FormOperate;
import kd.bos.instance.Instance;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.ORM;
import kd.bos.orm.impl.ORMConfiguration;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.util.NetAddressUtils;
import kd.bos.util.StringUtils;
import kd.bos.xdb.XDBConfig;
import kd.bos.xdb.entity.ShardConfigEntity;
import kd.bos.xdb.entity.ShardDetailUpgradUtil;
import kd.bos.xdb.entity.ShardFastIndexConfigEntity;
import kd.bos.xdb.enums.ShardConfigStatusEnum;
import kd.bos.xdb.enums.ShardFastIndexStatusEnum;
import kd.bos.xdb.enums.ShardTaskNodeEnum;
import kd.bos.xdb.enums.ShardTaskStatusEnum;
import kd.bos.xdb.enums.ShardTaskTypeEnum;
import kd.bos.xdb.enums.ShardTaskWarningStatusEnum;
import kd.bos.xdb.mq.ShardLogPublish;
import kd.bos.xdb.repository.ShardDetailRepository;
import kd.bos.xdb.repository.ShardFastIndexConfigRepository;
import kd.bos.xdb.service.ShardTaskService;
import kd.bos.xdb.sharding.config.ShardingConfig;
import kd.bos.xdb.sharding.strategy.cache.ShardingStrategyCacheCleaner;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Inherits getSelectedEntityNumberAndNameMap and the base confirmCallBack from
 * ShardingConfigBasePlugin. Every form event below reads the entity number either from that map or
 * from the model's "number" field.
 */
public final class ShardingConfigEditPlugin extends ShardingConfigBasePlugin {
    /**
     * Filled by name in the static initializer. It stays null when the class cannot be loaded,
     * because the ClassNotFoundException is only logged and never rethrown.
     */
    private static Class<?> linkEntryType = null;
    private static Class<?> mulBasedataPropType = null;
    private static Logger log = LoggerFactory.getLogger(ShardingConfigEditPlugin.class);

    static {
        // Both lookups share one try block, so if the first class is missing the second lookup is
        // never attempted and both fields stay null.
        try {
            linkEntryType = Class.forName("kd.bos.entity.LinkEntryType");
            mulBasedataPropType = Class.forName("kd.bos.entity.property.MulBasedataProp");
        } catch (ClassNotFoundException ex) {
            log.error("class forname error: " + ex.getMessage(), ex);
        }
    }

    /**
     * When ShardingConfigListPlugin.isOfficial_Shard() reports true, the sharding field and the
     * strategy display field are disabled before the form is shown, so neither can be edited.
     */
    @Override
    public void initialize() {
        if (ShardingConfigListPlugin.isOfficial_Shard()) {
            getView().setEnable(false, new String[] { "shardingfields" });
            getView().setEnable(false, new String[] { "strategyzh_cn" });
        }
    }

    /**
     * Handles toolbar items that only open other views and never change this record; the exception
     * is "bar_close", which closes the form.
     */
    public void itemClick(ItemClickEvent evt) {
        String itemKey = evt.getItemKey();
        IFormView view = getView();
        IDataModel model = getModel();
        if ("bar_close".equals(itemKey)) {
            // Marking the model unchanged before invoking "close" means pending edits are not
            // treated as unsaved changes when the form closes.
            model.setDataChanged(false);
            view.invokeOperation("close");
        } else if ("bar_view".equals(itemKey)) {
            // The config's "number" is the target entity's form id, so it opens that entity's data
            // list in a new main tab.
            String entityNumber = (String) model.getValue("number");
            ListShowParameter lsp = new ListShowParameter();
            lsp.setBillFormId(entityNumber);
            lsp.getOpenStyle().setShowType(ShowType.MainNewTabPage);
            view.showForm(lsp);
        } else if ("bar_alias".equals(itemKey)) {
            // The alias, calc and runtime items each repeat this XDB check and stop with the same
            // message when horizontal sharding is off.
            if (!DB.isXDBEnable()) {
                view.showMessage(ResManager.loadKDString("请先开启水平分表配置。", "ShardingConfigEditPlugin_2",
                                                         "bos-cbs-plugin"));
                return;
            }

            // 查看分表别名
            String entityNumber = (String) model.getValue("number");
            FormShowParameter fsp = new FormShowParameter();
            fsp.setFormId("bos_cbs_shard_show_alias");

            fsp.setCustomParam("number", entityNumber);
            fsp.getOpenStyle().setShowType(ShowType.Modal);
            view.showForm(fsp);
        } else if ("bar_calc".equals(itemKey)) {
            if (!DB.isXDBEnable()) {
                view.showMessage(ResManager.loadKDString("请先开启水平分表配置。", "ShardingConfigEditPlugin_2",
                                                         "bos-cbs-plugin"));
                return;
            }

            // 打开索引计算界面
            String entityNumber = (String) model.getValue("number");
            // Passes the current field values, including any unsaved edits, so the index
            // calculation form works from what is on screen rather than what is stored.
            String shardFields = (String) model.getValue("shardingfields");
            String shardStrategy = (String) model.getValue("strategy");
            FormShowParameter fsp = new FormShowParameter();
            fsp.setFormId("bos_cbs_shard_calc_index");

            fsp.setCustomParam("number", entityNumber);
            fsp.setCustomParam("shardingfields", shardFields);
            fsp.setCustomParam("strategy", shardStrategy);
            fsp.getOpenStyle().setShowType(ShowType.Modal);
            view.showForm(fsp);
        } else if ("bar_runtime_info".equals(itemKey)) {
            if (!DB.isXDBEnable()) {
                view.showMessage(ResManager.loadKDString("请先开启水平分表配置。", "ShardingConfigEditPlugin_2",
                                                         "bos-cbs-plugin"));
                return;
            }

            String entityNumber = (String) model.getValue("number");
            ListShowParameter listShowParameter = new ListShowParameter();
            listShowParameter.setFormId("bos_cbs_shard_runtime");
            listShowParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
            listShowParameter.setCustomParam("number", entityNumber);
            // Passes both the strategy key and its display text to the runtime list, along with
            // the entity number as a custom parameter.
            listShowParameter.setCustomParam("strategy", model.getValue("strategy"));
            listShowParameter.setCustomParam("strategyzh_cn", model.getValue("strategyzh_cn"));
            this.getView().showForm(listShowParameter);
        }
    }

    /**
     * Makes sure a single fast-index record exists for this config and entity, creates it when
     * missing, and opens it for editing. It is called only from the "bar_fast_index" branch while
     * a per-entity distributed lock is held.
     */
    private void dispatchFastIndexConfig() {
        IDataModel model = getModel();
        IFormView view = getView();
        BillShowParameter fsp = new BillShowParameter();
        fsp.setFormId("bos_cbs_shard_fast_index");

        Map<String, Object> map = new HashMap<>();
        // Parses the strategy parameters text as Properties and takes its "indices" entry. When
        // that entry is absent, the map carries no "indices" key and the new record's index fields
        // stay unset.
        Properties properties = ShardingStrategyFormUtils.convertString2Properties(
                (String) model.getValue("strategyparams"));
        String indices = properties.getProperty("indices");

        DynamicObject newDynamicObject = BusinessDataServiceHelper.newDynamicObject("bos_cbs_shard_fast_index");
        if (indices != null) {
            map.put("indices", indices);
            newDynamicObject.set("fastindex", indices);
            newDynamicObject.set("lastfastindex", indices);
        }

        Object configPK = model.getDataEntity().getPkValue();
        String shardFields = (String) model.getValue("shardingfields");
        String entityNumber = (String) model.getValue("number");
        // The map handed to the fast-index form identifies the owning config by primary key
        // together with its sharding fields and entity number.
        map.put("config", configPK);
        map.put("shardingfields", shardFields);
        map.put("number", entityNumber);

        map.put("indexMoveTask", "true");

        fsp.setCustomParam("shardEntityInfoMap", map);

        // 查询快速索引配置是否存在
        QFilter qFilter = new QFilter("config", "=", configPK).and("entitynumber", "=", entityNumber);
        String selectFields = "id,createtime,modifytime,fastindex,lastfastindex,rwmark,operationlog";
        DynamicObject fastIndexConfig =
                BusinessDataServiceHelper.loadSingle("bos_cbs_shard_fast_index", selectFields, qFilter.toArray());
        if (fastIndexConfig != null) {
            // 分片在快速索引配置修改后重新启用过，则重置快速索引配置
            if (hasReactivateShard(fastIndexConfig, (Long) configPK)) {
                fastIndexConfig.set("fastindex", indices);
                fastIndexConfig.set("lastfastindex", indices);
                fastIndexConfig.set("rwmark", "");
                SaveServiceHelper.save(new DynamicObject[] { fastIndexConfig });
            }
            fsp.setPkId(fastIndexConfig.get("id"));
        } else {
            // The id comes from DB.genGlobalLongId and is set explicitly, so the same value can be
            // passed to setPkId without reading back the save result. New records start with
            // status "0".
            long id = DB.genGlobalLongId();
            newDynamicObject.set("id", id);
            newDynamicObject.set("config", configPK);
            newDynamicObject.set("entitynumber", entityNumber);
            newDynamicObject.set("status", "0");
            SaveServiceHelper.save(new DynamicObject[] { newDynamicObject });
            fsp.setPkId(id);
        }

        // Both the existing and the newly created record open in EDIT status, keyed by the primary
        // key set just above.
        fsp.setStatus(OperationStatus.EDIT);
        fsp.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        view.showForm(fsp);
    }

    /**
     * 当前配置是否有重启分片的动作
     *
     * @param fastOrArchiConfig 快速索引配置
     * @param configPK          当前配置的id
     * @return 最新一条成功的启用分片任务是否在配置修改之后创建
     */
    private boolean hasReactivateShard(DynamicObject fastOrArchiConfig, Long configPK) {
        Date modifytime = (Date) fastOrArchiConfig.get("modifytime");
        // 最新一条重新分片任务
        QFilter filter =
                new QFilter("tasktype", "=", "shardenable").and("config", "=", configPK)
                        .and("taskstatus", "=", ShardTaskStatusEnum.SUCCESS.getKey());
        DynamicObjectCollection taskCollection =
                QueryServiceHelper.query("bos_cbs_shard_task", "id, createtime", filter.toArray(), "createtime desc");
        // Without such a task, or a modify time to compare with, there is no restart to follow.
        if (taskCollection.isEmpty() || modifytime == null) {
            return false;
        }
        DynamicObject task = taskCollection.get(0);
        Date taskCreatetime = (Date) task.get("createtime");

        return taskCreatetime.after(modifytime);
    }

    /**
     * The base handler runs first. Then, only on Yes, the callback ids set in beforeDoOperation
     * pick the action: "enableSharding" must pass validateShardingConfig before "enable" runs,
     * "resetSharding" invokes "reset" directly, and "clearCache" clears node caches. A No answer
     * does nothing here.
     */
    public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
        super.confirmCallBack(messageBoxClosedEvent);
        if (MessageBoxResult.Yes == messageBoxClosedEvent.getResult()) {
            if (messageBoxClosedEvent.getCallBackId().equals("enableSharding")) {
                if (validateShardingConfig()) {
                    getView().invokeOperation("enable");
                }
            } else if (messageBoxClosedEvent.getCallBackId().equals("resetSharding")) {
                getView().invokeOperation("reset");
            } else if (messageBoxClosedEvent.getCallBackId().equals("clearCache")) {
                clearAllNodeCache();
            }
        }
    }

    /**
     * Builds a ShardConfigEntity from the current model values and lets toShardingConfigs check
     * it. Any exception becomes an "Incorrect config" message and returns false, so "enable" is
     * not invoked. When ShardDetailUpgradUtil.isUpgraded() is true, the stored detail for the
     * entity is deleted before this check runs.
     */
    private boolean validateShardingConfig() {
        try {
            String entityNumber = getSelectedEntityNumberAndNameMap().get("number");
            if (ShardDetailUpgradUtil.isUpgraded()) {
                ShardDetailRepository.get().deleteDetail(entityNumber);
            }

            IDataModel model = getModel();
            ShardConfigEntity se = new ShardConfigEntity();
            se.setEntitynumber(entityNumber);
            se.setShardingfields((String) model.getValue("shardingfields"));

            se.setStrategy((String) model.getValue("strategy"));
            se.setStrategyparams((String) model.getValue("strategyparams"));

            // Splits the sharding fields on commas, so "a,b" gives two properties. A null field
            // value throws inside the try and is reported as an incorrect config.
            se.setShardingProperties(se.getShardingfields().split(","));
            se.toShardingConfigs();

            return true;
        } catch (Exception e) {
            getView().showMessage("Incorrect config: " + e.getMessage());
            return false;
        }
    }

    // 清理所有应用节点缓存
    private void clearAllNodeCache() {
        String number = (String) getModel().getValue("number");
        // The cache is cleared by the entity type's alias, looked up through ORM, not by the
        // config number.
        IDataEntityType dt = ORM.create().getDataEntityType(number);
        boolean ret = ShardingStrategyCacheCleaner.clearStrategyCache(dt.getAlias());
        if (ret) {
            getView().showMessage(ResManager.loadKDString("清理成功。", "ShardingConfigEditPlugin_15",
                                                          "bos-cbs-plugin"));
        } else {
            getView().showMessage(ResManager.loadKDString("清理失败。", "ShardingConfigEditPlugin_16",
                                                          "bos-cbs-plugin"));
        }

        // The operation log is written whether or not clearing succeeded. The outcome appears only
        // in resultStr as the success or failure text.
        String opName = "bar_clear_cache";

        ResManager.loadKDString("清除缓存", "ShardingConfigEditPlugin_22", "bos-cbs-plugin");
        String resultStr = ret ? ResManager.loadKDString("成功", "ShardingConfigEditPlugin_24", "bos-cbs-plugin")
                : ResManager.loadKDString("失败", "ShardingConfigEditPlugin_25", "bos-cbs-plugin");

        // Falls back to an empty string, so a missing "number" entry still produces a log row with
        // an empty entity number.
        String entityNumber = getSelectedEntityNumberAndNameMap().getOrDefault("number", "");

        String opDesc = String.format(
                ResManager.loadKDString("编号%1$s，清除缓存%2$s。", "ShardingConfigEditPlugin_23", "bos-cbs-plugin"),
                entityNumber, resultStr);
        // Built from the same pattern and resource key as opDesc, so the log receives both the
        // formatted text and the localizable form of the same message.
        MultiLangEnumBridge langEnumBridge =
                new MultiLangEnumBridge("编号%1$s，清除缓存%2$s。", "ShardingConfigEditPlugin_23", "bos-cbs-plugin");

        OperateLogUtil.insertSimpleOperateLog(this.getView(), this.getModel().getDataEntityType().getName(), opName,
                                              opDesc, RequestContext.get().getOrgId(), entityNumber, langEnumBridge,
                                              entityNumber, resultStr);
    }

    /**
     * For log entities, the sharding field is forced to "opdate" and disabled before data is
     * bound, so these configs always shard on that field.
     */
    public void beforeBindData(EventObject e) {
        Map<String, String> map = getSelectedEntityNumberAndNameMap();
        String entityNumber = map.get("number");
        if (ArchiveReflectUtil.isLogEntity(entityNumber)) {
            getView().setEnable(false, new String[] { "shardingfields" });
            getModel().setValue("shardingfields", "opdate");
        }
    }

    /**
     * Runs before every form operation and dispatches on the operation key. The confirmed
     * "enable"/"reset" operations validate the config and prepare the model values the save will
     * persist. The "bar_*" operations only check XDB and raise confirmations. Setting the cancel
     * flag stops the operation.
     */
    public void beforeDoOperation(BeforeDoOperationEventArgs e) {
        FormOperate op = (FormOperate) e.getSource();
        String operateKey = op.getOperateKey();
        IFormView view = getView();
        IDataModel model = getModel();
        // Reached only through confirmCallBack after the user confirms. toEnable stays false for
        // "reset", which drives the status text and the target status below.
        if ("enable".equals(operateKey) || "reset".equals(operateKey)) {
            boolean toEnable = false;
            Map<String, String> map = getSelectedEntityNumberAndNameMap();
            String entityNumber = map.get("number");
            if ("enable".equals(operateKey)) {
                // Enabling is refused for a log entity when ES log storage is switched on.
                if (ArchiveReflectUtil.isLogEntity(entityNumber) &&
                    ESConfig.getDcESServer().isEslogEnable()) {
                    view.showMessage(ResManager.loadKDString("当前日志表单已开启ES存储，不可进行分表配置：%s",
                                                             "ShardingAddConfigEditPlugin_9", "bos-cbs-plugin",
                                                             new Object[] { entityNumber }));
                    e.setCancel(true);
                    return;
                }

                String shardingFields = (String) model.getValue("shardingfields");
                // A value counts as blank when it is null, empty, or exactly one space.
                if (shardingFields == null || " ".equals(shardingFields) || shardingFields.length() == 0) {
                    getView().showMessage(ResManager.loadKDString("请选择分片字段。", "ShardingConfigEditPlugin_6",
                                                                  "bos-cbs-plugin"));
                    e.setCancel(true);
                    return;
                }

                toEnable = true;
            }
            // A reset is refused while the entity's fast-index configuration is in ENABLING
            // status. A missing fast-index config does not block it.
            if ("reset".equals(operateKey)) {
                ShardFastIndexConfigEntity fastIndexConfigEntity =
                        ShardFastIndexConfigRepository.get().loadFastIndexConfig(entityNumber);
                if (fastIndexConfigEntity != null) {
                    ShardFastIndexStatusEnum shardFastIndexStatus = fastIndexConfigEntity.getShardFastIndexStatus();
                    if (ShardFastIndexStatusEnum.ENABLING == shardFastIndexStatus) {
                        getView().showMessage(ResManager.loadKDString("快速索引配置中，不能还原分片。",
                                                                      "ShardingConfigEditPlugin_17", "bos-cbs-plugin"));
                        e.setCancel(true);
                        return;
                    }
                }
            }
            // Only an explicit false cancels the operation; a null result lets it continue. The
            // lock is released in the finally below, however the rest of this branch ends.
            Boolean lockValid = ShardingStrategyFormUtils.shardingLock("config", entityNumber);
            if (lockValid != null && !lockValid) {
                getView().showMessage(ResManager.loadKDString("配置已被操作，请先检查配置的正确性。",
                                                              "ShardingConfigEditPlugin_7", "bos-cbs-plugin"));

                e.setCancel(true);
                return;
            }

            try {
                // Changes are allowed only when the stored status is null, ENABLE or DISABLE. Any
                // other status, such as a data move still running, cancels the operation and shows
                // that status's display value.
                ShardingConfigEntity shardingConfigEntity =
                        ShardingConfigService.get().queryShardingConfigByEntityName(entityNumber);
                String configStatus = shardingConfigEntity.getConfigStatus();
                if (configStatus != null && !configStatus.equals(ShardConfigStatusEnum.ENABLE.getKey()) &&
                    !configStatus.equals(ShardConfigStatusEnum.DISABLE.getKey())) {
                    getView().showMessage(ResManager.loadKDString("数据尚未迁移完成，不允许更改：%s。",
                                                                  "ShardingConfigEditPlugin_8", "bos-cbs-plugin",
                                                                  new Object[] { ShardConfigStatusEnum.from(configStatus)
                                                                          .getValue() }));
                    e.setCancel(true);
                    return;
                }

                String ip = NetAddressUtils.getLocalIpAddress();
                RequestContext rc = RequestContext.get();
                SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

                // Produces one line with the current time, the target status name (DISABLE's value for
                // a reset), instance id and IP, entity, account and tenant.
                String operationLog =
                        String.format(ResManager.loadKDString(
                                              "%1$s -> set shard status : %2$s, instance=%3$s@%4$s，entity=%5$s，account=%6$s，tenant=%7$s.",
                                              "ShardingConfigEditPlugin_9", "bos-cbs-plugin", new Object[0]),
                                      sdf.format(new Date()),
                                      toEnable ?
                                              ShardConfigStatusEnum.ENABLE.getValue() :
                                              ShardConfigStatusEnum.DISABLE.getValue(), Instance.getInstanceId(), ip,
                                      entityNumber, rc.getAccountId(), rc.getTenantId());

                // The short entry is cached for afterDoOperation to publish. The model's
                // "operationlog" gets that entry spliced onto the history already stored on the
                // config.
                getPageCache().put("simpleoperationlog", operationLog);
                operationLog = ShardingStrategyFormUtils.getSpliceOperationLog(
                        shardingConfigEntity.getOperationLog(), operationLog);
                model.setValue("operationlog", operationLog);

                // Picks the target status. Enabling a log entity gives ENABLING_LOG with rw true,
                // other enables give ENABLING, and a reset gives DISANLING. rw is passed to
                // notifyLimitTableRW under the "datamove" tag, and the returned mark is stored in
                // "rwmark".
                boolean rw = false;
                ShardConfigStatusEnum configStatusEnum;
                if (toEnable) {
                    if (ArchiveReflectUtil.isLogEntity(entityNumber)) {
                        configStatusEnum = ShardConfigStatusEnum.ENABLING_LOG;
                        rw = true;
                    } else {
                        configStatusEnum = ShardConfigStatusEnum.ENABLING;
                    }
                } else {
                    configStatusEnum = ShardConfigStatusEnum.DISANLING;
                }

                model.setValue("configstatus", configStatusEnum.getKey());
                // The table alias comes from the entity number stored on the loaded config, resolved
                // through ORMConfiguration rather than the model.
                String tableRW = ShardingManager.get().notifyLimitTableRW(
                        ORMConfiguration.innerGetDataEntityType(shardingConfigEntity.getEntityNumber(), null).getAlias(),
                        rw, "datamove");

                model.setValue("rwmark", tableRW);
            } finally {
                ShardingStrategyFormUtils.releaseShardingConfigLock();
            }
        } else if ("bar_enable".equals(operateKey) || "bar_reset".equals(operateKey)) {
            // The change task is submitted before the duplicate check below. A confirmation is
            // shown only when no sharding config under another name already exists for the same
            // lowercased table alias.
            if (DB.isXDBEnable()) {
                // 提交分表信息更新任务
                String entityNumber = (String) model.getValue("number");
                ShardTaskService.get().submitChangeTask(entityNumber);

                IDataEntityType dt = ORM.create().getDataEntityType(entityNumber);
                ShardingConfig config =
                        XDBConfig.getShardingConfigProvider().getConfig(dt.getAlias().toLowerCase());
                // The provider is queried by lowercased alias and the names are compared ignoring
                // case. A hit under a different entity name means another entity maps to the same
                // table.
                if (null != config && !config.getName().equalsIgnoreCase(entityNumber)) {
                    view.showMessage(ResManager.loadKDString("已存在同表分片配置：%s",
                                                              "ShardingAddConfigEditPlugin_3", "bos-cbs-plugin",
                                                              new Object[] { dt.getAlias().toLowerCase() }));
                    return;
                }

                if ("bar_enable".equals(operateKey)) {
                    // The confirmation text differs for log entities, which get the
                    // update-and-delete lock wording instead of the full read/write lock wording.
                    String confirmTip = ArchiveReflectUtil.isLogEntity(entityNumber) ?
                            ResManager.loadKDString("启用过程中表单更新及删除操作会被锁定，业务将无法进行更新及删除操作，是否确认？",
                                                    "ShardingConfigEditPlugin_57", "bos-cbs-plugin") :
                            ResManager.loadKDString("启用过程中表单读写操作会被锁定，业务将无法进行操作，是否确认？",
                                                    "ShardingConfigEditPlugin_0", "bos-cbs-plugin");

                    ConfirmCallBackListener confirmCallBackListener =
                            new ConfirmCallBackListener("enableSharding");
                    view.showConfirm(confirmTip, MessageBoxOptions.YesNo, ConfirmTypes.Default,
                                     confirmCallBackListener);
                } else if ("bar_reset".equals(operateKey)) {
                    String confirmTip = ResManager.loadKDString("还原过程中表单读写操作会被锁定，业务将无法进行操作，是否确认？",
                                                                "ShardingConfigEditPlugin_1", "bos-cbs-plugin");
                    ConfirmCallBackListener confirmCallBackListener =
                            new ConfirmCallBackListener("resetSharding");
                    view.showConfirm(confirmTip, MessageBoxOptions.YesNo, ConfirmTypes.Default,
                                     confirmCallBackListener);
                }
            } else {
                view.showMessage(ResManager.loadKDString("请先开启水平分表配置。", "ShardingConfigEditPlugin_2",
                                                         "bos-cbs-plugin"));
            }

        } else if ("bar_clear_cache".equals(operateKey)) {
            // This only asks for confirmation. The actual clearing happens in clearAllNodeCache
            // once the "clearCache" callback returns Yes.
            if (DB.isXDBEnable()) {
                String confirmTip =
                        ResManager.loadKDString("清除该配置所有节点本地缓存，是否确认？", "ShardingConfigEditPlugin_14",
                                                "bos-cbs-plugin");

                ConfirmCallBackListener confirmCallBackListener = new ConfirmCallBackListener("clearCache");
                view.showConfirm(confirmTip, MessageBoxOptions.YesNo, ConfirmTypes.Default,
                                 confirmCallBackListener);
            } else {
                view.showMessage(ResManager.loadKDString("请先开启水平分表配置。", "ShardingConfigEditPlugin_2",
                                                         "bos-cbs-plugin"));
            }

        } else if ("bar_fast_index".equals(operateKey)) {
            if (DB.isXDBEnable()) {
                String entityNumber = (String) model.getValue("number");
                // The lock path is unique per entity, so two users cannot create duplicate
                // fast-index records at once. try-with-resources closes the lock. If tryLock
                // fails, nothing opens and no message is shown.
                try (DLock dLock = DLock.create("/xdbsharding/fastIndexConfig_dispatch/" + entityNumber)) {
                    if (dLock.tryLock()) {
                        dispatchFastIndexConfig();
                    }
                }

            } else {
                view.showMessage(ResManager.loadKDString("请先开启水平分表配置。", "ShardingConfigEditPlugin_2",
                                                         "bos-cbs-plugin"));
            }
        }
    }

    /**
     * For "enable"/"reset", a task is created only when both the model status and the freshly
     * loaded stored status are transitional. If beforeDoOperation returned early, configstatus
     * still holds the old ENABLE or DISABLE value, so the first check returns with no task.
     */
    public void afterDoOperation(AfterDoOperationEventArgs e) {
        String operateKey = e.getOperateKey();
        if ("enable".equals(operateKey) || "reset".equals(operateKey)) {
            IDataModel model = getModel();
            IFormView view = getView();
            String configStatus = (String) model.getValue("configstatus");
            if ((configStatus.equals(ShardConfigStatusEnum.DISABLE.getKey())) ||
                (configStatus.equals(ShardConfigStatusEnum.ENABLE.getKey()))) {
                return;
            }

            Object pkValue = model.getDataEntity().getPkValue();
            // Reloading from the database confirms the transitional status was actually persisted
            // by the operation, not just set in the model.
            DynamicObject configLoaded = BusinessDataServiceHelper.loadSingle(pkValue, "bos_cbs_shard_config");
            String configStatusLoaded = configLoaded.getString("configstatus");

            if ((configStatusLoaded.equals(ShardConfigStatusEnum.DISABLE.getKey())) ||
                (configStatusLoaded.equals(ShardConfigStatusEnum.ENABLE.getKey()))) {
                return;
            }

            boolean toEnable = false;
            if ("enable".equals(operateKey)) {
                toEnable = true;
            }
            // The new task starts at CLUSTERTBLOCK with status UNEXECUTED and warning status
            // NORMAL. Its type is SHARDENABLE_LOG, SHARDENABLE or SHARDDISABLE, following the same
            // log-entity and enable split as the status choice in beforeDoOperation.
            DynamicObject dynamicObject = BusinessDataServiceHelper.newDynamicObject("bos_cbs_shard_task");
            dynamicObject.set("config", model.getDataEntity().getPkValue());

            String entityNumber = getSelectedEntityNumberAndNameMap().get("number");

            String taskType;
            if (toEnable) {
                if (ArchiveReflectUtil.isLogEntity(entityNumber)) {
                    taskType = ShardTaskTypeEnum.SHARDENABLE_LOG.getKey();
                } else {
                    taskType = ShardTaskTypeEnum.SHARDENABLE.getKey();
                }
            } else {
                taskType = ShardTaskTypeEnum.SHARDDISABLE.getKey();
            }

            dynamicObject.set("tasktype", taskType);
            dynamicObject.set("tasknode", ShardTaskNodeEnum.CLUSTERTBLOCK.getKey());
            dynamicObject.set("taskstatus", ShardTaskStatusEnum.UNEXECUTED.getKey());
            dynamicObject.set("warningstatus", ShardTaskWarningStatusEnum.NORMAL.getKey());
            dynamicObject.set("entitynumber", getSelectedEntityNumberAndNameMap().get("number"));
            dynamicObject.set("shardingfields", model.getValue("shardingfields"));
            dynamicObject.set("strategyparams", model.getValue("strategyparams"));
            dynamicObject.set("strategyzh_cn", model.getValue("strategy"));
            dynamicObject.set("createtime", new Date());
            // Task rows are written with version 2. In dev mode the local IP is also recorded as
            // the task's host.
            dynamicObject.set("version", 2);

            if (XDBConfig.get().isDevMode()) {
                String ip = NetAddressUtils.getLocalIpAddress();
                dynamicObject.set("host", ip);
            }
            Object[] savedTasks = SaveServiceHelper.save(new DynamicObject[] { dynamicObject });
            // Refreshing reloads the config so the form shows the saved transitional status before
            // the task form opens.
            view.invokeOperation("refresh");

            // The task form opens in a new tab with close callback "TASK_FORM_CALL_BACK". The
            // cached short log is published under the task's primary key, which is cast to Long.
            if (savedTasks.length > 0) {
                Object taskPkValue = ((DynamicObject) savedTasks[0]).getPkValue();
                BillShowParameter bsp = new BillShowParameter();
                bsp.setStatus(OperationStatus.EDIT);
                bsp.setFormId("bos_cbs_shard_task");
                bsp.getOpenStyle().setShowType(ShowType.MainNewTabPage);
                bsp.setPkId(taskPkValue);
                bsp.setCloseCallBack(new CloseCallBack(this, "TASK_FORM_CALL_BACK"));

                ShardLogPublish.get().publishOperationLog((Long) taskPkValue,
                                                          dynamicObject.getString("entitynumber"),
                                                          getPageCache().get("simpleoperationlog"),
                                                          "SET SHARD STATUS");
                view.showForm(bsp);
            }

            String opName = "";
            String opDesc = "";
            // Defaults to the enable-success message and is replaced with the reset message when
            // the key is "reset", keeping it in step with opDesc.
            MultiLangEnumBridge langEnumBridge =
                    new MultiLangEnumBridge("编号%s，启用分片成功。", "ShardingConfigEditPlugin_19", "bos-cbs-plugin");
            if ("enable".equals(operateKey)) {
                opName = "bar_enable";
                opDesc = String.format(ResManager.loadKDString("编号%s，启用分片成功。", "ShardingConfigEditPlugin_19",
                                                               "bos-cbs-plugin"), entityNumber);
            }
            if ("reset".equals(operateKey)) {
                opName = "bar_reset";
                opDesc = String.format(ResManager.loadKDString("编号%s，还原分片成功。", "ShardingConfigEditPlugin_21",
                                                               "bos-cbs-plugin"), entityNumber);
                langEnumBridge =
                        new MultiLangEnumBridge("编号%s，还原分片成功。", "ShardingConfigEditPlugin_21", "bos-cbs-plugin");
            }
            // Reached whenever a task was attempted, so the success log is written even if the
            // save returned no rows.
            OperateLogUtil.insertSimpleOperateLog(this.getView(), this.getModel().getDataEntityType().getName(),
                                                  opName, opDesc, RequestContext.get().getOrgId(), entityNumber,
                                                  langEnumBridge, entityNumber);
        } else if ("bar_fast_index".equals(operateKey)) {
            // Logs fast-index success after the operation completes, using the same entity number
            // fallback to an empty string as the cache log.
            String entityNumber = getSelectedEntityNumberAndNameMap().getOrDefault("number", "");
            String opName = "bar_fast_index";
            String opDesc = String.format(ResManager.loadKDString("编号%s，快速索引配置成功。",
                                                                  "ShardingConfigEditPlugin_27", "bos-cbs-plugin"),
                                          entityNumber);
            MultiLangEnumBridge langEnumBridge =
                    new MultiLangEnumBridge("编号%s，快速索引配置成功。", "ShardingConfigEditPlugin_27", "bos-cbs-plugin");

            OperateLogUtil.insertSimpleOperateLog(this.getView(), this.getModel().getDataEntityType().getName(),
                                                  opName, opDesc, RequestContext.get().getOrgId(), entityNumber,
                                                  langEnumBridge, entityNumber);

        }
    }

    /**
     * The form must be opened with a "shardEntityInfoMap" custom parameter read as a JSONObject.
     * Without it the user is told to add a config first and the form closes. With it, a non-empty
     * number is copied into "entitynumber".
     */
    public void afterCreateNewData(EventObject e) {
        IFormView view = getView();
        IDataModel model = getModel();
        JSONObject shardEntityInfoMap =
                (JSONObject) view.getFormShowParameter().getCustomParam("shardEntityInfoMap");
        if (Objects.nonNull(shardEntityInfoMap)) {
            String entityNumber = shardEntityInfoMap.getString("number");
            if (StringUtils.isNotEmpty(entityNumber)) {
                model.setValue("entitynumber", entityNumber);
            }
        } else {
            view.showMessage(ResManager.loadKDString("先新增配置。", "ShardingConfigEditPlugin_13",
                                                      "bos-cbs-plugin"));
            view.close();
        }
    }

    /**
     * When the strategy display field changes, strategy parameters become optional for the day,
     * month and year date strategies and required for every other strategy, or none. The check
     * reads the "strategy" field, not the changed one.
     */
    public void propertyChanged(PropertyChangedArgs e) {
        IDataModel model = getModel();
        String property = e.getProperty().getName();
        if ("strategyzh_cn".equals(property)) {
            String strategy = (String) model.getValue("strategy");
            FieldEdit control = getControl("strategyparams");
            switch (strategy == null ? "" : strategy) {
                case "DateDayStrategy":
                case "DateMonthStrategy":
                case "DateYearStrategy":
                    control.setMustInput(false);
                    break;
                default:
                    control.setMustInput(true);
            }
        }
    }
}
