/*
 * Drives the sharding restore kanban form: it filters the embedded task list to the current entity
 * and archive config, rebuilds the kanban's route detail rows from the entity's route table, and
 * runs the restore flow. Restore takes two operations: archidisable validates the selected shard
 * rows, submits a change task and asks for confirmation, and on Yes the confirm callback invokes
 * doarchidisable. Before doarchidisable runs, the config lock is taken, statuses are checked and a
 * new rwmark is written; the rwmark and an operation log text are passed on through the page
 * cache. After it runs, a restore task and one route row per selected shard are saved, the config
 * and archive statuses are advanced, and the task form is opened. The page cache flag
 * needClickRefresh forces a manual refresh between two restores.
 */
package kd.bos.cbs.plugin.sharding.edit;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.EventObject;
import java.util.List;
import java.util.Objects;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.cbs.plugin.sharding.common.util.ShardingStrategyFormUtils;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.sharding.ShardingManager;
import kd.bos.db.sharding.tablerw.DBTableRWListener;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.IFormView;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.operate.FormOperate;
import kd.bos.id.ID;
import kd.bos.instance.Instance;
import kd.bos.list.BillList;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.ORM;
import kd.bos.orm.impl.ORMConfiguration;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.util.NetAddressUtils;
import kd.bos.util.StringUtils;
import kd.bos.xdb.XDBConfig;
import kd.bos.xdb.entity.ShardArchiKanbanDetailEntity;
import kd.bos.xdb.entity.ShardArchiKanbanEntity;
import kd.bos.xdb.entity.ShardConfigEntity;
import kd.bos.xdb.enums.ShardArchiStatusEnum;
import kd.bos.xdb.enums.ShardConfigStatusEnum;
import kd.bos.xdb.enums.ShardFastIndexStatusEnum;
import kd.bos.xdb.enums.ShardTaskNodeEnum;
import kd.bos.xdb.enums.ShardTaskStatusEnum;
import kd.bos.xdb.enums.ShardTaskTypeEnum;
import kd.bos.xdb.enums.ShardTaskWarningStatusEnum;
import kd.bos.xdb.mq.ShardLogPublish;
import kd.bos.xdb.repository.ShardArchiKanbanRepository;
import kd.bos.xdb.repository.ShardArchiRepository;
import kd.bos.xdb.repository.ShardConfigRepository;
import kd.bos.xdb.service.ShardTaskService;
import kd.bos.xdb.tablemanager.TableName;

/**
 * description:分库看板编辑
 *
 */
public class ShardingArchiKanbanEditPlugin extends ShardingCommonPlugin {

    private final static Log log = LogFactory.getLog(ShardingArchiKanbanEditPlugin.class);

    /**
     * Page cache key holding "true" after a restore has been submitted and "false" after a
     * refresh; an absent value reads as false, so a freshly opened page can restore without
     * refreshing first.
     */
    private final String NEED_CLICK_REFRESH = "needClickRefresh";

    /**
     * 绑定数据前，设置分库配置记录
     *
     * @param e
     */
    @Override
    public void beforeBindData(EventObject e) {
        // Only tasks whose entitynumber and config match this kanban's entity and archive config
        // are listed.
        BillList taskList = this.getView().getControl("config_billlistap");

        IDataModel model = getModel();
        QFilter qFilter = new QFilter("entitynumber", "=", model.getValue("entitynumber"))
                .and(new QFilter("config", "=", getModel().getValue("archiconfig_id")));
        taskList.setFilter(qFilter);
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        FormOperate op = (FormOperate) args.getSource();
        String operateKey = op.getOperateKey();
        IDataModel model = getModel();
        long kanbanId = (Long) model.getDataEntity().getPkValue();
        Object archiConfigId = this.getModel().getValue("archiconfig_id");
        String entityNumber = (String) model.getValue("entitynumber");
        // Every operation first checks by primary key that the kanban record still exists; if it
        // is gone, the operation is cancelled and the user is told to reopen the page.
        if (!QueryServiceHelper.exists("bos_cbs_shard_archikanban", kanbanId)) {
            this.getView().showMessage(ResManager.loadKDString("数据可能已不存在，请重新打开页面。", "ShardingArchiEditPlugin_1", "bos-cbs-plugin"));
            args.setCancel(true);
            return;
        }
        if ("refresh".equals(operateKey)) {
            // Clearing the flag re-enables archidisable; afterDoOperation invokes this refresh
            // itself and then sets the flag back to true.
            this.getPageCache().put(NEED_CLICK_REFRESH, "false");
            this.reinitShardArchiRoute((String) model.getValue("entitynumber"), kanbanId);
        } else if ("archidisable".equals(operateKey)) {
            // Restore is only offered when XDB is enabled; otherwise a message is shown and args
            // is left uncancelled.
            if (DB.isXDBEnable()) {
                EntryGrid entryentity = this.getView().getControl("entryentity");
                String msg = checkBeforeArchiDisable(this.getPageCache().get(NEED_CLICK_REFRESH), entryentity.getSelectRows());
                if (StringUtils.isNotEmpty(msg)) {
                    this.getView().showMessage(msg);
                    args.setCancel(true);
                    return;
                }
                //新建即时分库任务
                ShardTaskService.get().submitChangeTask(entityNumber);

                String confirmTip = ResManager.loadKDString("还原过程中表单读写操作会被锁定，业务将无法进行操作，是否确认？", "ShardingArchiKanbanEditPlugin_1", "bos-cbs-plugin");
                ConfirmCallBackListener confirmCallBackListener = new ConfirmCallBackListener("archidisable");
                // The callback id archidisable is matched in confirmCallBack, which invokes
                // doarchidisable only when the answer is Yes.
                this.getView().showConfirm(confirmTip, MessageBoxOptions.YesNo, ConfirmTypes.Default, confirmCallBackListener);
            } else {
                this.getView().showMessage(ResManager.loadKDString("请先开启水平分表配置。", "ShardingConfigEditPlugin_2", "bos-cbs-plugin"));
            }
        } else if ("doarchidisable".equals(operateKey)) {
            // Checks the index-move status and takes the sharding config lock; on failure it
            // cancels args and shows a message, and the restore stops here.
            this.checkBeforeArchive(args, entityNumber);
            if (args.isCancel()) {
                return;
            }

            Object shardConfigId = this.getModel().getValue("configid_id");
            DynamicObject archiConfig = BusinessDataServiceHelper.loadSingle("bos_cbs_shard_archi",
                    "status,rwmark",
                    new QFilter("id", "=", archiConfigId).and("entitynumber", "=", entityNumber).toArray());
            if (archiConfig != null) {
                // Blocks restore while the archive config or its fast index config is still being
                // enabled.
                String msg = this.checkConfigStatus((String) archiConfig.get("status"), entityNumber, shardConfigId);
                if (StringUtils.isNotEmpty(msg)) {
                    this.getView().showMessage(msg);
                    ShardingStrategyFormUtils.releaseShardingConfigLock();
                    args.setCancel(true);
                    return;
                }

                //保存操作日志
                this.getPageCache().put("simpleoperationlog", this.buildLog(entityNumber));

                //计算RW标记
                String rwMark = DBTableRWListener.currentKey(ORMConfiguration.innerGetDataEntityType(entityNumber, null).getAlias(), false, false, "unarchivemove");
                // 更新RW标记
                archiConfig.set("rwmark", rwMark);
                this.getPageCache().put("rwmark", rwMark);
                SaveServiceHelper.update(archiConfig);
            }
            // Releases the lock that shardingLock took in checkBeforeArchive, after the archive
            // config has been updated.
            ShardingStrategyFormUtils.releaseShardingConfigLock();
        }
        super.beforeDoOperation(args);
    }

    /**
     * Returns the first blocking message, or null. A pending refresh is reported before an empty
     * selection, and Boolean.parseBoolean reads a null cache value as false, so an unset flag does
     * not block.
     */
    private String checkBeforeArchiDisable(String needRefresh, int[] selectRows) {
        if (Boolean.parseBoolean(needRefresh)) {
            return ResManager.loadKDString("数据已变更，请刷新页面。", "ShardingArchiKanbanEditPlugin_6", "bos-cbs-plugin");
        }
        if (selectRows == null || selectRows.length == 0) {
            return ResManager.loadKDString("请选择要还原的分表。", "ShardingArchiKanbanEditPlugin_4", "bos-cbs-plugin");
        }
        return null;
    }

    /**
     * 单据主动触发事件
     *
     * @param afterDoOperationEventArgs
     */
    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        String operateKey = afterDoOperationEventArgs.getOperateKey();
        // Opens, in a new main tab for editing, the task of the row currently selected in the
        // embedded list, and registers the close callback id TASK_FORM_CALL_BACK.
        if ("showdetail".equals(operateKey)) {
            BillList billList = this.getView().getControl("config_billlistap");
            Object primaryKeyValue = billList.getCurrentSelectedRowInfo().getPrimaryKeyValue();
            BillShowParameter bsp = new BillShowParameter();
            bsp.setStatus(OperationStatus.EDIT);
            bsp.setFormId("bos_cbs_shard_task");
            bsp.getOpenStyle().setShowType(ShowType.MainNewTabPage);
            bsp.setCaption(ResManager.loadKDString("分库还原任务", "ShardingArchiKanbanEditPlugin_5", "bos-cbs-plugin"));
            bsp.setPkId(primaryKeyValue);
            bsp.setCloseCallBack(new CloseCallBack(this, "TASK_FORM_CALL_BACK"));
            this.getView().showForm(bsp);
        } else if ("doarchidisable".equals(operateKey)) {
            //新增还原任务  还原的时候要修改表的rwmark
            String entityNumber = (String) this.getModel().getValue("entitynumber");
            // The task gets its id when it is built, so its primary key can be written onto the
            // route rows built next, even though the task itself is saved afterwards.
            DynamicObject task = this.buildArchiDisableTask(entityNumber, (Long) this.getModel().getValue("archiconfig_id"));
            buildUnArchiRoute(entityNumber, (Long) task.getPkValue());
            // In dev mode the task's host field is set to this machine's IP address.
            if (XDBConfig.get().isDevMode()) {
                task.set("host", NetAddressUtils.getLocalIpAddress());
            }
            Object[] savedTasks = SaveServiceHelper.save(new DynamicObject[]{task});
            long shardConfigId = (Long) this.getModel().getValue("configid_id");
            //设置rwmark为现在的值 设置为正在还原分表
            ShardConfigRepository.get().setConfigRWmark(shardConfigId, this.getPageCache().get("rwmark"), ShardConfigStatusEnum.ENABLE);
            // Each status change passes the expected current status: the shard config goes from
            // ENABLE to UNARCHIVEMOVE and the archive config from CONFIGURABLE to ENABLING; after
            // that the sharding config is reloaded for the entity.
            ShardConfigRepository.get().setConfigstatus(shardConfigId, ShardConfigStatusEnum.ENABLE, ShardConfigStatusEnum.UNARCHIVEMOVE);
            ShardArchiRepository.get().setShardArchiStatus((Long) this.getModel().getValue("archiconfig_id"), ShardArchiStatusEnum.CONFIGURABLE, ShardArchiStatusEnum.ENABLING);
            ShardingManager.get().notifyReloadShardingConfig(entityNumber);
            // invokeOperation runs the refresh branch of beforeDoOperation, which sets the flag to
            // false; writing true afterwards makes the user click refresh again before the next
            // restore.
            this.getView().invokeOperation("refresh");
            this.getPageCache().put(NEED_CLICK_REFRESH, "true");
            // The task form is opened and the operation log published only when save returned the
            // saved task.
            if (savedTasks.length > 0) {
                Object taskPkValue = ((DynamicObject) savedTasks[0]).getPkValue();
                BillShowParameter bsp = new BillShowParameter();
                bsp.setStatus(OperationStatus.EDIT);
                bsp.setFormId("bos_cbs_shard_task");
                bsp.getOpenStyle().setShowType(ShowType.MainNewTabPage);
                bsp.setPkId(taskPkValue);
                bsp.setCloseCallBack(new CloseCallBack(this, "TASK_FORM_CALL_BACK"));
                bsp.setCaption(ResManager.loadKDString("分库还原任务", "ShardingArchiKanbanEditPlugin_5", "bos-cbs-plugin"));
                ShardLogPublish.get().publishOperationLog((Long) taskPkValue, entityNumber,
                        this.getPageCache().get("simpleoperationlog"), "SET SHARD STATUS");
                this.getView().showForm(bsp);
            }
        }
    }

    /**
     * Rebuilds the kanban's route detail rows from the route table: every findex and froute pair
     * becomes a detail with shard table, route and tabletype 0. A failed query is logged and leaves
     * the old details as they are. Details are cleared under the id of the kanban loaded by entity
     * number and inserted under fid.
     */
    private void reinitShardArchiRoute(String entityNumber, long fid) {
        // query route from route table
        IDataEntityType entityType = ORM.create().getDataEntityType(entityNumber);
        String dbRouteKey = entityType.getDBRouteKey();
        String alias = entityType.getAlias();
        String rtTable = TableName.of(alias).getRTTable();
        // The route table name is derived from the entity's table alias through TableName, and the
        // query runs on the entity's own DB route.
        String queryRTTable = "select findex, froute from " + rtTable;

        List<ShardArchiKanbanDetailEntity> detailEntities = new ArrayList<>();
        try {
            DB.query(DBRoute.of(dbRouteKey), queryRTTable, null, rs -> {
                while (rs.next()) {
                    ShardArchiKanbanDetailEntity entity = new ShardArchiKanbanDetailEntity();
                    entity.setShardtable(rs.getString("findex"));
                    entity.setRoute(rs.getString("froute"));
                    entity.setTabletype("0");
                    detailEntities.add(entity);
                }
                return null;
            });
        } catch (Exception e) {
            log.error("route table query error.", e);
            return;
        }
        ShardArchiKanbanRepository kanbanRepository = ShardArchiKanbanRepository.get();
        ShardArchiKanbanEntity kanbanEntity = kanbanRepository.loadShardArchiKanban(entityNumber);
        kanbanRepository.clearShardArchiKanbanRouteDetail(kanbanEntity.getId());
        kanbanRepository.insertShardArchiKanbanRouteDetail(detailEntities, fid);
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
        super.confirmCallBack(messageBoxClosedEvent);
        // 还原
        if (messageBoxClosedEvent.getResult() == MessageBoxResult.Yes && messageBoxClosedEvent.getCallBackId().equals("archidisable")) {
            this.getView().invokeOperation("doarchidisable");
        }
    }

    /**
     * Cancels args when the entity's shard config is moving indexes, or when the config lock
     * cannot be obtained because shardingLock returns null or false. In the index-move case it
     * returns before asking for the lock, so no lock is taken.
     */
    private void checkBeforeArchive(BeforeDoOperationEventArgs args, String entityNumber) {
        IFormView view = this.getView();

        ShardConfigEntity shardConfigEntity = ShardConfigRepository.get().loadConfig(entityNumber);
        if (shardConfigEntity != null) {
            ShardConfigStatusEnum configStatus = shardConfigEntity.getConfigstatus();
            if (ShardConfigStatusEnum.MOVEINDEX == configStatus) {
                view.showMessage(ResManager.loadKDString("索引迁移中，请检查分片配置或索引迁移记录。", "ShardingFastIndexEditPlugin_4", "bos-cbs-plugin"));
                args.setCancel(true);
                return;
            }
        }

        Boolean shardingLock = ShardingStrategyFormUtils.shardingLock("config", entityNumber);
        if (shardingLock == null || !shardingLock) {
            view.showMessage(ResManager.loadKDString("配置已被操作，请先检查配置的正确性。",
                    "ShardingConfigEditPlugin_7",
                    "bos-cbs-plugin"));
            args.setCancel(true);
        }
    }

    /**
     * Builds an unsaved restore task for the archive config with type SHARDUNARCHIVE, node
     * CLUSTERTBLOCK, status UNEXECUTED, warning NORMAL, version 0 and a newly generated id.
     */
    private DynamicObject buildArchiDisableTask(String entityNumber, Long archiConfigId) {
        DynamicObject dynamicObject = BusinessDataServiceHelper.newDynamicObject("bos_cbs_shard_task");
        dynamicObject.set("config", archiConfigId);
        dynamicObject.set("tasktype", ShardTaskTypeEnum.SHARDUNARCHIVE.getKey());
        dynamicObject.set("tasknode", ShardTaskNodeEnum.CLUSTERTBLOCK.getKey());
        dynamicObject.set("taskstatus", ShardTaskStatusEnum.UNEXECUTED.getKey());
        dynamicObject.set("warningstatus", ShardTaskWarningStatusEnum.NORMAL.getKey());
        dynamicObject.set("entitynumber", entityNumber);
        dynamicObject.set("createtime", new Date());
        dynamicObject.set("version", 0);
        dynamicObject.set("id", ID.genLongId());
        return dynamicObject;
    }


    /**
     * Creates one bos_cbs_shard_archirt row per row selected in the entry grid, reading shardtable
     * and route from the model's entry collection at the selected index. All rows are saved in one
     * batch; with no selection nothing is saved.
     */
    private void buildUnArchiRoute(String entityNumber, Long taskId) {
        List<DynamicObject> list = new ArrayList<>(4);
        EntryGrid entryentity = this.getView().getControl("entryentity");
        int[] selectRows = entryentity.getSelectRows();
        DynamicObjectCollection entryentityCollection = this.getModel().getDataEntity(true).getDynamicObjectCollection("entryentity");
        for (int i : selectRows) {
            String shardtable = entryentityCollection.get(i).getString("shardtable");
            String route = entryentityCollection.get(i).getString("route");
            DynamicObject archiRoute = buildArchiRoute(taskId, entityNumber, shardtable, route);
            list.add(archiRoute);
        }
        if (!list.isEmpty()) {
            SaveServiceHelper.save(EntityMetadataCache.getDataEntityType("bos_cbs_shard_archirt"),
                    list.toArray());
        }
    }

    /**
     * Returns a message when the archive status equals the ENABLING key of
     * ShardFastIndexStatusEnum, or when the fast index config for the same shard config and entity
     * has that status. A null result lets restore go on, and a missing fast index config is not an
     * error.
     */
    private String checkConfigStatus(String archiStatus, String entityNumber, Object shardConfigId) {
        if (Objects.nonNull(archiStatus)
                && ShardFastIndexStatusEnum.ENABLING.getKey().equals(archiStatus)) {
            return ResManager.loadKDString("水平分库启用中，请等待迁移完成。", "ShardingConfigEditPlugin_46", "bos-cbs-plugin");
        }
        // 快速索引
        DynamicObject fastIndexConfig = BusinessDataServiceHelper.loadSingle("bos_cbs_shard_fast_index",
                "fastindex,lastfastindex,operationlog,status",
                new QFilter("config", "=", shardConfigId).and("entitynumber", "=", entityNumber).toArray());

        if (fastIndexConfig != null) {
            String fastIndexStatus = (String) fastIndexConfig.get("status");
            if (Objects.nonNull(fastIndexStatus)
                    && ShardFastIndexStatusEnum.ENABLING.getKey().equals(fastIndexStatus)
            ) {
                return ResManager.loadKDString("快速索引配置启用中，请等待迁移完成。", "ShardingFastIndexEditPlugin_2", "bos-cbs-plugin");
            }
        }
        return null;
    }


    /**
     * Builds the operation log line from the current time as yyyy-MM-dd HH:mm:ss, the instance id,
     * the local IP, the entity number, and the current request's account and tenant, filled into
     * the localized template.
     */
    private String buildLog(String entityNumber) {
        String ip = NetAddressUtils.getLocalIpAddress();
        RequestContext rc = RequestContext.get();
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        return String.format(
                ResManager.loadKDString("%1$s -> shard archi disable, instance=%2$s@%3$s，entity=%4$s，account=%5$s，tenant=%6$s.",
                        "ShardingArchiKanbanEditPlugin_2", "bos-cbs-plugin"),
                sdf.format(new Date()), Instance.getInstanceId(), ip, entityNumber, rc.getAccountId(), rc.getTenantId());
    }

    /**
     * Describes moving one shard table back. The source route is the row's route, the target is
     * the entity's own DB route key, and archiconfigid receives the task id passed in.
     */
    private DynamicObject buildArchiRoute(Long taskID, String entityNumber, String shardTableSuffix, String route) {
        String mainTableName = ORMConfiguration.innerGetDataEntityType(entityNumber, null).getAlias();
        String originDBRoute = EntityMetadataCache.getDataEntityType(entityNumber).getDBRouteKey();
        DynamicObject archiRouteDetail = BusinessDataServiceHelper.newDynamicObject("bos_cbs_shard_archirt");
        long id = ID.genLongId();
        archiRouteDetail.set("id", id);
        archiRouteDetail.set("createtime", new Date());
        archiRouteDetail.set("modifytime", new Date());
        archiRouteDetail.set("entitynumber", entityNumber);
        // The shard table name is the main table alias, a dollar sign and the suffix, so alias
        // t_demo with suffix 2 gives t_demo$2.
        archiRouteDetail.set("shardtable", mainTableName + "$" + shardTableSuffix);
        archiRouteDetail.set("archiconfigid", taskID);
        archiRouteDetail.set("version", 0);
        archiRouteDetail.set("index", shardTableSuffix);
        archiRouteDetail.set("originalroute", route);
        archiRouteDetail.set("targetroute", originDBRoute);
        archiRouteDetail.set("originaltable", mainTableName);
        return archiRouteDetail;
    }
}
