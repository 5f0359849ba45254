/*
 * Lets a user edit an archive configuration for a sharded entity and then start moving its shard
 * tables to other database routes. Each entry row pairs a date or fiscal-period condition with a
 * target archive route. A condition is picked in a modal form and written back into the row whose
 * index was cached on row click. Saving or enabling raises the version and writes a route-change
 * record for every shard table whose route would change. Enabling then checks status and takes a
 * lock, sets a read/write mark, creates a shard task, switches the shard config status and opens
 * the task. State moves between events through page-cache keys such as rowIndex,
 * shardingFieldsSet, init, restoreArchive, archiveFieldBak and simpleoperationlog.
 */
package kd.bos.cbs.plugin.sharding.edit;

import com.alibaba.fastjson.JSONObject;

import java.sql.SQLException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Comparator;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.TreeSet;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.cbs.plugin.sharding.common.constant.Const;
import kd.bos.cbs.plugin.sharding.common.entity.ComboDate;
import kd.bos.cbs.plugin.sharding.common.util.FiPeriodUtil;
import kd.bos.cbs.plugin.sharding.common.util.ShardingStrategyFormUtils;
import kd.bos.cbs.plugin.sharding.list.ShardingConfigListPlugin;
import kd.bos.cbs.plugin.tools.LicenseUtils;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.db.HugeInConfig4DB;
import kd.bos.db.archive.ArchiveInfo;
import kd.bos.db.archive.MCArchive;
import kd.bos.db.archive.RouteInfo;
import kd.bos.db.sharding.ShardingManager;
import kd.bos.db.sharding.tablerw.DBTableRWListener;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.PackageDataEvent;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.property.DateTimeProp;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.RowClickEvent;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.form.field.TextEdit;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.id.ID;
import kd.bos.instance.Instance;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.list.plugin.IListPlugin;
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
import kd.bos.xdb.entity.ShardConfigEntity;
import kd.bos.xdb.enums.ShardConfigStatusEnum;
import kd.bos.xdb.enums.ShardFastIndexStatusEnum;
import kd.bos.xdb.enums.ShardTaskNodeEnum;
import kd.bos.xdb.enums.ShardTaskStatusEnum;
import kd.bos.xdb.enums.ShardTaskTypeEnum;
import kd.bos.xdb.enums.ShardTaskWarningStatusEnum;
import kd.bos.xdb.mq.ShardLogPublish;
import kd.bos.xdb.mservice.ShardingMetadataService;
import kd.bos.xdb.repository.ShardConfigRepository;
import kd.bos.xdb.service.ShardTaskService;
import kd.bos.xdb.sharding.config.MainTableConfig;
import kd.bos.xdb.sharding.config.ShardingConfig;
import kd.bos.xdb.tablemanager.TableManager;
import kd.bos.xdb.tablemanager.TableName;
import kd.bos.xdb.util.ArrayUtil;

/**
 * Implements RowClickEventListener so the grid can report the clicked row, which the condition
 * click and the condition callback depend on.
 */
public class ShardingArchiEditPlugin extends AbstractFormPlugin implements Const, RowClickEventListener, IListPlugin {
    private static final Log logger = LogFactory.getLog(ShardingArchiEditPlugin.class);
    final String sharding_table_deli = "$";
    final String sharding_fields_split = ",";

    public ShardingArchiEditPlugin() {
    }

    @Override
    public void initialize() {
        // Condition descriptions in the grid are rebuilt from each row's stored condition JSON
        // each time the rows are packaged, not taken from the stored text.
        EntryGrid entryGrid = this.getView().getControl("entryentity");
        entryGrid.addPackageDataListener(new ShardArchiPackageDataListener()::packageData);
        // When isOfficial_ShardArchi() is true the archive field stays read-only, so the existing
        // entry rows cannot be reset through a field change.
        if(ShardingConfigListPlugin.isOfficial_ShardArchi()){
            this.getView().setEnable(false, new String[]{"archivefield"});
        }
        super.initialize();
    }

    @Override
    public void registerListener(EventObject e) {
        this.addItemClickListeners("toolbarap");
        this.addClickListeners("archicondidesc");
        this.addClickListeners("archivefield");
        this.addClickListeners("targetdatabase");
        this.addClickListeners("targetroute2");
        EntryGrid entryGrid = this.getControl("entryentity");
        // The row-click listener must be registered, or entryRowClick never caches rowIndex and
        // clicking archicondidesc does nothing.
        entryGrid.addRowClickListener(this);
    }

    @Override
    public void preOpenForm(PreOpenFormEventArgs e) {
        super.preOpenForm(e);
        // Checks the CBS_ARCHIVE license group before the form opens; the event argument is passed
        // so the check can act on the opening.
        LicenseUtils.checkPerformGroup(e,"CBS_ARCHIVE");
    }

    @Override
    public void afterBindData(EventObject e) {
        String entityNumber = (String)this.getModel().getValue("entitynumber");
        List<IDataEntityProperty> dps = ShardingStrategyFormUtils.getEntityPropertiesForSharding(entityNumber,false);
        // This custom param is read without a null check here; afterCreateNewData closes the form
        // when it is missing.
        JSONObject shardEntityInfoMap = this.getView().getFormShowParameter().getCustomParam("shardEntityInfoMap");
        String shardingFields = shardEntityInfoMap.getString("shardingfields");
        // Splits a comma-joined list, e.g. "bizdate,period" becomes the set {bizdate, period}.
        String[] fields = shardingFields.split(",");
        Set<String> shardingFieldsSet = new HashSet(Arrays.asList(fields));
        List<ComboItem> fieldsComboList = new ArrayList();

        // Offers as archive fields only the entity properties that are sharding fields and are
        // either DateTimeProp or a fiscal-period property; labels read "name (display name)".
        for (IDataEntityProperty dp : dps) {
            if (shardingFieldsSet.contains(dp.getName())) {
                if (dp instanceof DateTimeProp) {
                    LocaleString displayName = dp.getDisplayName();
                    ComboItem item = new ComboItem(new LocaleString(dp.getName() + " (" + displayName.toString() + ")"), dp.getName());
                    fieldsComboList.add(item);
                }
                if(FiPeriodUtil.isFiPeriodProperty(dp)){
                    LocaleString displayName = dp.getDisplayName();
                    ComboItem item = new ComboItem(new LocaleString(dp.getName() + " (" + displayName.toString() + ")"), dp.getName());
                    fieldsComboList.add(item);
                }
            }
        }

        ComboEdit archiFieldComboEdit = this.getControl("archivefield");
        archiFieldComboEdit.setComboItems(fieldsComboList);
        IPageCache pageCache = this.getPageCache();
        // Caches the field set comma-joined so that checkParams can rebuild it during save and
        // enable.
        pageCache.put("shardingFieldsSet", String.join(",", shardingFieldsSet));
        pageCache.put("shardingfields", shardingFields);
        if("0".equals(this.getModel().getValue("status"))){
            this.getView().setEnable(true, new String[]{"enablearchiving"});
        }
        // With no archive field chosen, enabling is disabled. If exactly one candidate exists it
        // is auto-selected, and "init" is set first so that propertyChanged does not ask to reset
        // the rows for this programmatic change.
        if (StringUtils.isEmpty((String)this.getModel().getValue("archivefield"))) {
            this.getView().setEnable(false, new String[]{"enablearchiving"});
            if (fieldsComboList.size() == 1) {
                pageCache.put("init", "true");
                this.getModel().setValue("archivefield", (fieldsComboList.get(0)).getValue());
            }
        }
        String archiveField = (String) this.getModel().getValue("archivefield");
        // A stored archive field that is no longer a sharding field also keeps enablearchiving
        // disabled.
        if(!shardingFieldsSet.contains(archiveField)){
            this.getView().setEnable(false, new String[]{"enablearchiving"});
        }
        super.afterBindData(e);
    }

    @Override
    public void beforeBindData(EventObject e) {
        // Fills the targetroute2 combo with the entity's archive routes; when there are none, the
        // combo keeps its designed items.
        Set<ArchiveInfo> allArchiveInfoSet = this.getAllArchiveInfoSet();
        if (allArchiveInfoSet.isEmpty()) {
            return;
        }
        List<ComboItem> comboItems = new ArrayList<>();
        ComboEdit archiveRoute = this.getControl("targetroute2");
        for (ArchiveInfo archiveInfo : allArchiveInfoSet) {
            ComboItem item = new ComboItem(new LocaleString(archiveInfo.getName()), archiveInfo.getKey());
            comboItems.add(item);
        }
        archiveRoute.setComboItems(comboItems);
    }

    /**
     * The form only works for records opened from the sharding configuration. If
     * shardEntityInfoMap or its "config" entry is missing, a message is shown and the view is
     * closed.
     */
    public void afterCreateNewData(EventObject e){
        IFormView view = this.getView();
        JSONObject map = view.getFormShowParameter().getCustomParam("shardEntityInfoMap");
        if (map == null) {
            view.showMessage(ResManager.loadKDString("只有分表单据才可新增，请从分片配置进入。", "ShardingFastIndexEditPlugin_0", "bos-cbs-plugin", new Object[0]));
            view.close();
            return;
        }

        Object configPK = map.get("config");
        if(Objects.isNull(configPK)){
            view.showMessage(ResManager.loadKDString("只有分表单据才可新增，请从分片配置进入。", "ShardingFastIndexEditPlugin_0", "bos-cbs-plugin", new Object[0]));
            view.close();
        }
    }

    @Override
    public void click(EventObject evt) {
        Control evtSource = (Control)evt.getSource();
        String key = evtSource.getKey();
        IFormView view = this.getView();
        if ("archicondidesc".equals(key)) {
            // rowIndex comes from entryRowClick, so a click before any row was selected is
            // ignored.
            String rowIndexStr = this.getPageCache().get("rowIndex");
            if (StringUtils.isEmpty(rowIndexStr)) {
                return;
            }
            int rowIndex = Integer.parseInt(rowIndexStr);
            String archiField = (String) this.getModel().getValue("archivefield");
            String archicondijson = (String) this.getModel().getValue("archicondijson", rowIndex);
            if (StringUtils.isEmpty(archiField)) {
                this.getView().showTipNotification(ResManager.loadKDString("请先选择分库属性。", "ShardingConfigEditPlugin_31", "bos-cbs-plugin", new Object[0]));
                return;
            }
            DynamicObjectCollection entryEntity = this.getModel().getEntryEntity("entryentity");
            // The row's rangejudgecode is passed together with the whole entry collection to the
            // condition form, keyed by custom-param names that the form reads.
            Long rangeJudgeCode = (Long) entryEntity.get(rowIndex).get("rangejudgecode");
            FormShowParameter fsp = new FormShowParameter();
            fsp.setFormId("bos_cbs_shard_archicondi");
            fsp.getOpenStyle().setShowType(ShowType.Modal);
            fsp.getCustomParams().put("archivefield", archiField);
            fsp.getCustomParams().put("condiDate", archicondijson);
            fsp.getCustomParams().put("entryentity", entryEntity);
            fsp.getCustomParams().put("rangejudgecode", rangeJudgeCode);
            // The result comes back through closedCallBack under CONDITION_FORM_CALL_BACK and is
            // written into the row at the cached rowIndex.
            fsp.setCloseCallBack(new CloseCallBack(this, "CONDITION_FORM_CALL_BACK"));
            view.showForm(fsp);
        }
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs e){
        FormOperate op = (FormOperate)e.getSource();
        String operateKey = op.getOperateKey();
        IDataModel model = this.getModel();
        Long idObj = (Long)model.getValue("id");
        // Every operation needs a persisted record: an id that is null, 0 or no longer present in
        // bos_cbs_shard_archi cancels the operation with a reload hint.
        if(idObj == null || idObj == 0L || !QueryServiceHelper.exists("bos_cbs_shard_archi",idObj)){
            this.getView().showMessage(ResManager.loadKDString("数据可能已不存在，请重新打开页面。", "ShardingArchiEditPlugin_1", "bos-cbs-plugin", new Object[0]));
            e.setCancel(true);
            return;
        }
        IFormView view = this.getView();
        if("save".equals(operateKey)){

            // The version is incremented only after validation passes. The save then persists it,
            // and afterDoOperation writes route-change rows tagged with the new version.
            if(!this.checkParams()){
                e.setCancel(true);
                return;
            }
            Long version = (Long)this.getModel().getValue("version");
            version = version + 1;
            this.getModel().setValue("version", version);
        } else if ("newentry".equals(operateKey)) {
            // New condition rows need an archive field first, because each row copies it into
            // archivefield2.
            String archiField = (String) model.getValue("archivefield");
            if (StringUtils.isEmpty(archiField)) {
                this.getView().showTipNotification(ResManager.loadKDString("请先选择分库属性。", "ShardingConfigEditPlugin_31", "bos-cbs-plugin", new Object[0]));
                e.setCancel(true);
            }
        } else if("enablearchiving".equals(operateKey)){

            // With XDB enabled, a change task is submitted for the entity before any of the checks
            // below run.
            if(DB.isXDBEnable()) {
                String entityNumber = (String) model.getValue("entitynumber");
                ShardTaskService.get().submitChangeTask(entityNumber);
            }else{
                this.getView().showMessage(ResManager.loadKDString("请先开启水平分表配置。", "ShardingConfigEditPlugin_2", "bos-cbs-plugin", new Object[0]));
                return;
            }

            if(!checkParams()){
                e.setCancel(true);
                return;
            }
            // Raises the version and persists it directly, then records route changes under that
            // version; e.g. version 3 becomes 4, and only archirt rows with version 4 are counted
            // below.
            Long version = (Long)model.getValue("version");
            model.setValue("version", version = version + 1);
            SaveServiceHelper.update(model.getDataEntity());
            // A failure while writing route changes is only logged; the version query below then
            // finds no rows and cancels.
            try {
                this.saveRouteChangeDetail();
            } catch (Exception ex) {
                logger.error("saveRouteChangeDetail occur an error: " + ex.getMessage());
            }
            view.invokeOperation("refresh");
            String entityNumber = (String) model.getValue("entitynumber");
            QFilter archirtFilter = new QFilter("entitynumber.number", "=",entityNumber);
            archirtFilter.and(new QFilter("version","=",version));
            // No route-change rows for the new version means no shard table would move, so
            // enabling is cancelled with a tip.
            DynamicObjectCollection collection = QueryServiceHelper.query("bos_cbs_shard_archirt","id",archirtFilter.toArray());
            if(collection == null || collection.isEmpty()){
                this.getView().showTipNotification(ResManager.loadKDString("没有分片表发生路由变更，无需执行分库迁移任务。", "ShardingConfigEditPlugin_53", "bos-cbs-plugin", new Object[0]));
                e.setCancel(true);
                return;
            }
            String confirmTip = ResManager.loadKDString("启用过程中表单读写操作会被锁定，业务将无法进行操作，是否确认？", "ShardingConfigEditPlugin_0", "bos-cbs-plugin", new Object[0]);
            ConfirmCallBackListener confirmCallBackListener = new ConfirmCallBackListener("enablearchiving");
            // Choosing Yes in confirmCallBack invokes the "enable" operation, which does the
            // locking and task creation.
            view.showConfirm(confirmTip, MessageBoxOptions.YesNo, ConfirmTypes.Default, confirmCallBackListener);
        }else if("enable".equals(operateKey)){
            String entityNumber = (String)model.getValue("entitynumber");
            // checkBeforeArchive may cancel the event because of index migration or a failed
            // config lock, which ends this branch; the lock it takes is released before each
            // return below and at the end of this branch.
            checkBeforeArchive(e);
            if (e.isCancel()) {
                return;
            }
            Object shardConfigId = ((DynamicObject)model.getValue("configid")).getPkValue();
            Object id = model.getValue("id");
            String selectFields = "status,operationlog";
            // Reads status and operation log from the database rather than the form, so an
            // ENABLING state set elsewhere is seen.
            DynamicObject archiConfig = BusinessDataServiceHelper.loadSingle("bos_cbs_shard_archi",selectFields,
                    new QFilter("id", "=", id).and("entitynumber", "=", entityNumber).toArray());
            if(archiConfig!=null){
                String archiStatus = (String)archiConfig.get("status");
                if(Objects.nonNull(archiStatus) && ShardFastIndexStatusEnum.ENABLING.getKey().equals(archiStatus)) {
                    view.showMessage(ResManager.loadKDString("水平分库启用中，请等待迁移完成。", "ShardingConfigEditPlugin_46", "bos-cbs-plugin", new Object[0]));
                    ShardingStrategyFormUtils.releaseShardingConfigLock();
                    e.setCancel(true);
                    return;
                }
                // A fast-index configuration of the same shard config that is still ENABLING also
                // blocks archiving.
                DynamicObject fastIndexConfig = BusinessDataServiceHelper.loadSingle("bos_cbs_shard_fast_index", "fastindex,"
                        + "lastfastindex,operationlog,status", new QFilter("config","=",shardConfigId).and("entitynumber", "=", entityNumber).toArray());
                if(fastIndexConfig != null) {
                    String fastIndexStatus = (String) fastIndexConfig.get("status");
                    if (Objects.nonNull(fastIndexStatus) && ShardFastIndexStatusEnum.ENABLING.getKey().equals(fastIndexStatus)) {
                        view.showMessage(ResManager.loadKDString("快速索引配置启用中，请等待迁移完成。", "ShardingFastIndexEditPlugin_2", "bos-cbs-plugin", new Object[0]));
                        ShardingStrategyFormUtils.releaseShardingConfigLock();
                        e.setCancel(true);
                        return;
                    }
                }

                String ip = NetAddressUtils.getLocalIpAddress();
                RequestContext rc = RequestContext.get();
                SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                // Builds a one-line log entry with time, archive field, instance, host IP, entity,
                // account and tenant. The single line is cached for publishing after the task is
                // saved; the stored log gets the spliced history.
                String operationLog = String.format(ResManager.loadKDString("%1$s -> shard archi enable, archi field：【%2$s】, instance=%3$s@%4$s，entity=%5$s，account=%6$s，tenant=%7$s.", "ShardingAddArchiConfigEditPlugin_7", "bos-cbs-plugin", new Object[0]),
                        sdf.format(new Date()),model.getValue("archivefield"), Instance.getInstanceId(), ip, entityNumber, rc.getAccountId(), rc.getTenantId());
                this.getPageCache().put("simpleoperationlog", operationLog);
                String opLogLoad = archiConfig.getString("operationlog");
                operationLog = ShardingStrategyFormUtils.getSpliceOperationLog(opLogLoad,operationLog);
                model.setValue("operationlog",operationLog);

                // The read/write mark is derived from the entity table alias with the
                // "archivemove" tag. It is saved on this record and copied onto the shard config
                // in afterDoOperation.
                String alias = ORMConfiguration.innerGetDataEntityType(entityNumber,null).getAlias();
                String rwMark = DBTableRWListener.currentKey(alias,false, false, "archivemove");
                model.setValue("rwmark",rwMark);
                SaveServiceHelper.update(model.getDataEntity(true));
            }

            // Releases the sharding config lock taken in checkBeforeArchive once the record has
            // been updated.
            ShardingStrategyFormUtils.releaseShardingConfigLock();
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs e){
        super.afterDoOperation(e);
        FormOperate op = (FormOperate)e.getSource();
        String operateKey = op.getOperateKey();
        IDataModel model = this.getModel();
        IFormView view = this.getView();
        // Route changes are written after the save has persisted the raised version.
        // enablearchiving is re-enabled because every field edit disabled it.
        if("save".equals(operateKey)){
            try {
                this.saveRouteChangeDetail();
                this.getView().setEnable(true, new String[]{"enablearchiving"});
            } catch (SQLException | ParseException ex) {
                logger.error("error occured when saveRouteChangeDetail: " + ex.getMessage());
            }
            this.getView().invokeOperation("refresh");
        }else if ("enable".equals(operateKey)) {//点击启用按钮之后,下一个工作是创建分库任务
            String entityNumber = (String)model.getValue("entitynumber");
            DynamicObject shardTask = this.buildShardTask(entityNumber,
                    (Long)model.getDataEntity().getPkValue(),
                    (String)this.getModel().getValue("archivefield"),
                    this.getModel().getEntryEntity("entryentity"));
            // In dev mode the task's host is set to this machine's IP address.
            if(XDBConfig.get().isDevMode()){
                shardTask.set("host", NetAddressUtils.getLocalIpAddress());
            }
            Object[] savedTasks = SaveServiceHelper.save(new DynamicObject[]{shardTask});
            DynamicObject shardConfig = (DynamicObject)model.getValue("configid");
            long configId = (Long)shardConfig.getPkValue();
            // Copies the rwmark onto the shard config and updates its status with ENABLE and
            // ARCHIVEMOVE. ShardingManager is then told to reload the entity's sharding config.
            ShardConfigRepository.get().setConfigRWmark(configId, (String) model.getValue("rwmark"), ShardConfigStatusEnum.ENABLE);
            ShardConfigRepository.get().setConfigstatus(configId,ShardConfigStatusEnum.ENABLE,ShardConfigStatusEnum.ARCHIVEMOVE);
            ShardingManager.get().notifyReloadShardingConfig(entityNumber);
            view.invokeOperation("refresh");
            // Opens the saved task in a new main tab; closing it refreshes this form through
            // TASK_FORM_CALL_BACK. The cached single-line log is published against the task id.
            if(savedTasks.length > 0){
                Object taskPkValue = ((DynamicObject)savedTasks[0]).getPkValue();
                BillShowParameter bsp = new BillShowParameter();
                bsp.setStatus(OperationStatus.EDIT);
                bsp.setFormId("bos_cbs_shard_task");
                bsp.getOpenStyle().setShowType(ShowType.MainNewTabPage);
                bsp.setPkId(taskPkValue);
                bsp.setCloseCallBack(new CloseCallBack(this, "TASK_FORM_CALL_BACK"));
                bsp.setCaption(ResManager.loadKDString("分库任务", "ShardingConfigEditPlugin_51", "bos-cbs-plugin", new Object[0]));
                ShardLogPublish.get().publishOperationLog((Long) taskPkValue, shardTask.getString("entitynumber"), this.getPageCache().get("simpleoperationlog"), "SET SHARD STATUS");
                view.showForm(bsp);
            }
        }
    }

    /**
     * The task starts as an unexecuted SHARDARCHIVE task at node CLUSTERTBLOCK with normal warning
     * status and version 2. The config's archive field is copied onto it.
     */
    private DynamicObject buildShardTask(String entityNumber,Long configId,String archivefield,DynamicObjectCollection configEntry){
        DynamicObject dynamicObject = BusinessDataServiceHelper.newDynamicObject("bos_cbs_shard_task");
        dynamicObject.set("config", configId);
        dynamicObject.set("tasktype", ShardTaskTypeEnum.SHARDARCHIVE.getKey());
        dynamicObject.set("tasknode", ShardTaskNodeEnum.CLUSTERTBLOCK.getKey());
        dynamicObject.set("taskstatus", ShardTaskStatusEnum.UNEXECUTED.getKey());
        dynamicObject.set("warningstatus", ShardTaskWarningStatusEnum.NORMAL.getKey());
        dynamicObject.set("entitynumber", entityNumber);
        dynamicObject.set("createtime", new Date());
        dynamicObject.set("version",2);
        dynamicObject.set("archivefield",archivefield);
        List<DynamicObject> archiCondiEntry = new ArrayList(2);
        // Each configuration row becomes one task entry row: archicondijson goes to archicondi and
        // targetroute2 goes to targetroute3, in the same order.
        for (DynamicObject archiCondi : configEntry) {
            DynamicObject entryEntity = ORM.create().newDynamicObject("bos_cbs_shard_task.entryentity");
            entryEntity.set("archicondi",archiCondi.get("archicondijson"));
            entryEntity.set("targetroute3",archiCondi.get("targetroute2"));
            archiCondiEntry.add(entryEntity);
        }
        DynamicObjectCollection archiCondiCollection = dynamicObject.getDynamicObjectCollection("entryentity");
        archiCondiEntry.forEach(archiCondiCollection::add);
        return dynamicObject;
    }

    @Override
    public void entryRowClick(RowClickEvent evt) {
        int row = evt.getRow();
        // Only the last clicked row is remembered; click and the condition callback both act on
        // this index.
        this.getPageCache().put("rowIndex", String.valueOf(row));
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        String property = e.getProperty().getName();
        // Clearing the description also clears the stored JSON, so no hidden condition stays
        // behind a blank cell.
        if ("archicondidesc".equals(property)) {
            String value = (String)this.getModel().getValue("archicondidesc");
            if (StringUtils.isEmpty(value)) {
                this.getModel().setValue("archicondijson", "");
            }
        } else if ("archivefield".equals(property)) {
            DynamicObjectCollection archiCondiCollection = this.getModel().getEntryEntity("entryentity");
            // Every existing row mirrors the header archive field in archivefield2.
            for (int i = 0; i < archiCondiCollection.size(); i++) {
                this.getModel().setValue("archivefield2", this.getModel().getValue("archivefield"), i);
            }
            // For a user change, the old value is kept in archiveFieldBak and, if rows exist, the
            // user is asked to reset them. The prompt is skipped after the auto-selection in
            // afterBindData ("init") and during a rollback ("restoreArchive").
            if(!"true".equals(this.getPageCache().get("init")) && !"true".equals(this.getPageCache().get("restoreArchive"))) {
                this.getPageCache().put("archiveFieldBak", (String) e.getChangeSet()[0].getOldValue());
                DynamicObjectCollection entryentity = this.getModel().getEntryEntity("entryentity");
                if (entryentity != null && entryentity.size() > 0) {
                    String confirmTip = ResManager.loadKDString("更改分库属性，将重置分库配置，是否确认？", "ShardingArchiveEditPlugin_0", "bos-cbs-plugin", new Object[0]);
                    ConfirmCallBackListener confirmCallBackListener = new ConfirmCallBackListener("archiveFieldChange");
                    this.getView().showConfirm(confirmTip, MessageBoxOptions.YesNo, ConfirmTypes.Default, confirmCallBackListener);
                }
            }
            // Clears the rollback flag after every archive-field change, so only the one restoring
            // setValue skips the prompt.
            this.getPageCache().put("restoreArchive","false");
        }
        // Any field edit except status disables enablearchiving until a save re-enables it, so
        // enabling always runs on saved data.
        if (!"status".equals(property)) {
            this.getView().setEnable(false, new String[]{"enablearchiving"});
        }
    }

    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        IDataModel model = this.getModel();
        String actionId = closedCallBackEvent.getActionId();
        Object retData = closedCallBackEvent.getReturnData();
        // A child form closed without return data leaves the form unchanged for every callback id.
        if(retData == null){
            return ;
        }
        switch (actionId){
            case "TASK_FORM_CALL_BACK":{
                this.getView().invokeOperation("refresh");
                break;
            }
            case "FIELDS_FORM_CALL_BACK":{
                String rowIndexStr = this.getPageCache().get("rowIndex");
                if(StringUtils.isEmpty(rowIndexStr)){
                    return ;
                }
                break;
            }
            case "CONDITION_FORM_CALL_BACK":{
                ComboDate condiDate = null;
                Map<String,Object> retDataMap = null;
                try{
                    // The return data must be a map holding "condiDate" as a JSONObject and
                    // "archicondidesc" as text. An unparseable condition is logged and the row
                    // stays as it was.
                    retDataMap = (Map<String,Object>)retData;
                }catch (Exception e){
                    logger.error("retData cast to map error");
                }
                if(retDataMap == null){
                    return ;
                }
                try{
                    if(retDataMap.containsKey("condiDate")){
                        JSONObject jsonObject = (JSONObject)retDataMap.get("condiDate");
                        condiDate = JSONObject.parseObject(jsonObject.toJSONString(),ComboDate.class);
                    }
                }catch (Exception e){
                    logger.error("error occured when parse condidate: " + e.getMessage());
                }
                if(condiDate != null){
                    String indexStr = this.getPageCache().get("rowIndex");
                    if(StringUtils.isEmpty(indexStr)){
                        return ;
                    }
                    int index = Integer.parseInt(indexStr);
                    // Writes into the row cached by entryRowClick, which is the row whose
                    // description was clicked.
                    this.buildArchiCondiItem(index,condiDate,model,retDataMap);
                }
                break;
            }
            default:
                break;
        }
    }

    public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
        super.confirmCallBack(messageBoxClosedEvent);
        if (messageBoxClosedEvent.getResult() == MessageBoxResult.Yes) {
            // Yes on the enable prompt runs the "enable" operation. Yes on the field-change prompt
            // deletes all condition rows, since their conditions were built for the old field.
            if (messageBoxClosedEvent.getCallBackId().equals("enablearchiving")) {
                //点击的enablearchiving按钮,产生回调,消息弹窗Yes处理事件.
                this.getView().invokeOperation("enable");//点击启用按钮
            }else if(messageBoxClosedEvent.getCallBackId().equals("archiveFieldChange")){
                this.getModel().deleteEntryData("entryentity");
            }
        } else if(messageBoxClosedEvent.getCallBackId().equals("archiveFieldChange")){
            // No on the field-change prompt puts the previous field back. The restoreArchive flag
            // keeps that setValue from prompting again.
            this.getPageCache().put("restoreArchive","true");
            this.getModel().setValue("archivefield",this.getPageCache().get("archiveFieldBak"));
        }
    }

    private boolean checkParams(){
        String shardingFieldSetStr = this.getPageCache().get("shardingFieldsSet");
        // Rebuilds the set cached by afterBindData. An archive field outside it is cleared, which
        // then fails the completeness check below.
        Set<String> shardingFieldsSet = new HashSet(Arrays.asList(shardingFieldSetStr.split(",")));
        String archiveField = (String)this.getModel().getValue("archivefield");
        if (!shardingFieldsSet.contains(archiveField)) {
            this.getModel().setValue("archivefield", "");
        }
        DynamicObjectCollection entryentity = this.getModel().getEntryEntity("entryentity");
        if(entryentity.isEmpty()){
            this.getView().showMessage(ResManager.loadKDString("请配置分库条件。", "ShardingConfigEditPlugin_41", "bos-cbs-plugin", new Object[0]));
            return false;
        }
        boolean isIntact = true;
        // Every row needs both a condition description and a target route; the first incomplete
        // row stops the scan.
        for(DynamicObject dynamicObject : entryentity){
            String archiconditiondesc = (String)dynamicObject.get("archicondidesc");
            String targetRoute = (String)dynamicObject.get("targetroute2");
            if(StringUtils.isEmpty(archiconditiondesc) || StringUtils.isEmpty(targetRoute)){
                isIntact = false;
                break;
            }
        }
        if(StringUtils.isEmpty((String)this.getModel().getValue("archivefield"))){
            isIntact = false;
        }
        if(!isIntact){
            this.getView().showMessage(ResManager.loadKDString("请完整填写分库配置和分库属性。", "ShardingConfigEditPlugin_36", "bos-cbs-plugin", new Object[0]));
            return false;
        }
        return true;
    }

    private Set<ArchiveInfo> getAllArchiveInfoSet(){
        String entityNumber = (String)this.getModel().getValue("entitynumber");
        // The entity's own DB route key is looked up so that it can be left out of the target
        // choices.
        IDataEntityType dt = ORMConfiguration.innerGetDataEntityType(entityNumber, null);
        String dbRouteKey = dt.getDBRouteKey();
        RouteInfo routeInfo = MCArchive.get(dbRouteKey);
        List<ArchiveInfo> archiveInfo = routeInfo.getArchiveInfo();
        // The TreeSet orders routes by key and keeps one route per key, even if MCArchive lists a
        // key twice.
        Set<ArchiveInfo> archiveInfoSet = new TreeSet(Comparator.comparing(ArchiveInfo::getKey));
        for (ArchiveInfo info : archiveInfo) {
            if(dbRouteKey.equals(info.getKey())){
                continue;
            }
            archiveInfoSet.add(info);
        }
        return archiveInfoSet;
    }

    private void saveRouteChangeDetail() throws SQLException, ParseException {
        Long id = (Long)this.getModel().getValue("id");
        // Without an id there is no archive config to tie records to. Nothing is saved when no
        // shard route would change.
        if(id == null){
            return ;
        }
        DynamicObjectCollection archiCondiCollection = this.getModel().getEntryEntity("entryentity");
        DynamicObjectType dynamicObjectType = EntityMetadataCache.getDataEntityType("bos_cbs_shard_archirt");
        List<DynamicObject> routealterRecords = this.buildRouteChangeDetail(archiCondiCollection);
        if (routealterRecords.size() > 0) {
            SaveServiceHelper.save(dynamicObjectType, routealterRecords.toArray());
        }
    }

    private List<DynamicObject> buildRouteChangeDetail(DynamicObjectCollection archiCondiCollection) throws SQLException {
        String archiveField = (String)this.getModel().getValue("archivefield");
        String entityNumber = (String)this.getModel().getValue("entitynumber");
        MainEntityType dt = EntityMetadataCache.getDataEntityType(entityNumber);
        DataEntityPropertyCollection ps = dt.getProperties();
        IDataEntityProperty dp = ps.get(archiveField);
        // The archive field decides how shard tables are found: by fiscal-period ids or by a date
        // range.
        boolean isFiPeriodid = FiPeriodUtil.isFiPeriodProperty(dp);
        List<DynamicObject> archiRouteList = new ArrayList();
        Map<Long, Long> indexArchiCondiMap = new HashMap();
        Map<Long, String> indexTableMap = new HashMap();
        Map<Long, DynamicObject> archiCondiCollectionMap = new HashMap();
        for (DynamicObject archiCondi : archiCondiCollection) {
            // Rows are indexed by id so that each shard index can later find its row's target
            // route.
            archiCondiCollectionMap.put((Long)archiCondi.get("id"), archiCondi);
            String archiCondiJson = (String)archiCondi.get("archicondijson");
            ComboDate comboDate = JSONObject.parseObject(archiCondiJson, ComboDate.class);
            // Only has an effect for year-sharded entities; see toFirstDayOfYear.
            this.toFirstDayOfYear(comboDate,entityNumber);//按年分表时调整条件日期的月份
            List<String> shardingTableNames = new ArrayList(100);
            if(isFiPeriodid){
                List<Long> periodPkList = FiPeriodUtil.getFiPeriod(comboDate);
                // Period ids are queried in IN batches below the database IN threshold, capped at
                // 1000: a threshold of 500 gives batches of 499, a threshold of 2000 gives 1000.
                int batchSize = HugeInConfig4DB.inThreshold() > 1000 ? 1000 : HugeInConfig4DB.inThreshold() - 1;
                for (Object[] segpks : ArrayUtil.split(periodPkList.toArray(), batchSize)) {
                    Map<String, Object> params = new HashMap(2);
                    params.put(archiveField + "$in", segpks);
                    List<String> segShardingTableNames = ShardingMetadataService.getInstance().getShardingTableName(entityNumber, params);
                    shardingTableNames.addAll(segShardingTableNames);
                }
            }else{
                Map<String, Object> params = new HashMap(2);
                // Combo type "1" is a range and adds the lower bound ">= start"; every type uses
                // the upper bound "< end".
                if (comboDate.getComboType().equals("1")) {//1 范围
                    params.put(archiveField + "$>=", comboDate.getStartDate());
                }
                params.put(archiveField + "$<", comboDate.getEndDate());
                shardingTableNames = ShardingMetadataService.getInstance().getShardingTableName(entityNumber, params);
            }
            for (String shardingTableName : shardingTableNames) {
                String index = TableName.of(shardingTableName).getSuffix();
                // For date year, month or day strategies, the shard with suffix "0" is skipped for
                // date fields; fiscal-period fields keep it.
                if ("0".equals(index) && !isFiPeriodid) {
                    JSONObject shardEntityInfoMap = this.getView().getFormShowParameter().getCustomParam("shardEntityInfoMap");
                    String strategy = shardEntityInfoMap.getString("strategy");
                    if ("DateYearStrategy".equals(strategy) || "DateMonthStrategy".equals(strategy) || "DateDayStrategy".equals(strategy)) {
                        continue;
                    }
                }
                // A "_" suffix is skipped. Other suffixes are parsed as the numeric shard index,
                // e.g. suffix "2023" gives index 2023. If two rows match the same index, the later
                // row wins.
                if (!index.equals("_")) {
                    indexTableMap.put(Long.parseLong(index), shardingTableName);
                    indexArchiCondiMap.put(Long.parseLong(index), (Long)archiCondi.get("id"));
                }
            }
        }
        ShardConfigEntity shardConfigEntity = ShardConfigRepository.get().loadConfig(entityNumber);
        List<ShardingConfig> shardingConfigs = shardConfigEntity.toShardingConfigs();
        // The original table name comes from the first sharding config of the entity.
        ShardingConfig sc = shardingConfigs.get(0);
        String originalName = TableName.of(sc.getTable()).getOriginalName();
        Map<Long, String> indexOriginalRouteMap = this.queryOriginRouteMap(entityNumber, originalName);
        DynamicObjectType dynamicObjectType = EntityMetadataCache.getDataEntityType("bos_cbs_shard_archirt");
        // One detail per matched shard index; a null result means the route does not change and
        // nothing is recorded.
        for (Long index : indexArchiCondiMap.keySet()) {
            DynamicObject archiRouteDetail = this.buildArchiRouteDetail((Long)this.getModel().getValue("version"),
                    (String)this.getModel().getValue("archivefield"),(Long)this.getModel().getValue("id"),indexTableMap,
                    entityNumber,originalName,dynamicObjectType,indexOriginalRouteMap,archiCondiCollectionMap,
                    indexArchiCondiMap,index);
            if(archiRouteDetail != null){
                archiRouteList.add(archiRouteDetail);
            }
        }
        return archiRouteList;
    }

    private DynamicObject buildArchiRouteDetail(Long version,String archifield,Long archiId,Map<Long, String> indexTableMap,String entityNumber,String originalName,
                                                DynamicObjectType dynamicObjectType,
                                                Map<Long, String> indexOriginalRouteMap,
                                                Map<Long, DynamicObject> archiCondiCollectionMap,
                                                Map<Long, Long> indexArchiCondiMap,
                                                long index){
        String targetRoute;
        DynamicObject archiRouteDetail = new DynamicObject(dynamicObjectType);
        Long archiCondiId = indexArchiCondiMap.get(index);
        DynamicObject archiCondi = archiCondiCollectionMap.get(archiCondiId);
        // The target is the row's targetroute2; the original is the shard's configured route, or
        // "" if it has none.
        targetRoute = archiCondi == null ? "" : (String)archiCondi.get("targetroute2");
        String originalRoute = indexOriginalRouteMap.getOrDefault(index, "");
        // Equal routes mean no move. Both empty also counts as equal.
        if (originalRoute.equals(targetRoute)) {
            return null;
        }else{
            // A shard without its own route lives on the entity's default DB route, so that key is
            // recorded as the origin.
            if (StringUtils.isEmpty(originalRoute)) {
                originalRoute = EntityMetadataCache.getDataEntityType(entityNumber).getDBRouteKey();//从元数据中获取默认的配置
            }
            long id = ID.genLongId();
            archiRouteDetail.set("id", id);
            archiRouteDetail.set("createtime", new Date());
            archiRouteDetail.set("modifytime", new Date());
            archiRouteDetail.set("entitynumber", entityNumber);
            archiRouteDetail.set("shardtable", indexTableMap.get(index));
            archiRouteDetail.set("archicondiid", archiCondiId);
            archiRouteDetail.set("archiconfigid", archiId);
            archiRouteDetail.set("version", version);
            archiRouteDetail.set("index", index);
            archiRouteDetail.set("originalroute", originalRoute);
            archiRouteDetail.set("targetroute", targetRoute);
            archiRouteDetail.set("archivefield",archifield);
            archiRouteDetail.set("originaltable", originalName);
            return archiRouteDetail;
        }
    }

    /**
     * 从XDB配置中获取各分片表原有的路由
     */
    private Map<Long, String> queryOriginRouteMap(String entityNumber, String originalTable) throws SQLException {
        // With no archive routes configured the map is empty, and every shard is treated as on the
        // default route by buildArchiRouteDetail.
        Map<Long, String> indexOriginalRouteMap = new HashMap();
        MainTableConfig mainConfig = XDBConfig.getShardingConfigProvider().getConfigByEntity(entityNumber);
        Set<String> allArchiveRoutes = mainConfig.getOptions().getIndexRoute().getAllArchiveRoutes();
        if (allArchiveRoutes.isEmpty()) {
            return indexOriginalRouteMap;
        } else {
            TableManager tm = XDBConfig.getTableManager();
            // Walks every physical sharding table of the original table and keeps only those with
            // an explicit route, keyed by sharding index.
            String[] shardingTable = tm.getShardingTable(originalTable);
            for (String shardTable : shardingTable) {
                String shardRoute = mainConfig.getOptions().getIndexRoute().getRoute(shardTable);
                if (StringUtils.isNotEmpty(shardRoute)) {
                    indexOriginalRouteMap.put(TableName.of(shardTable).getShardingIndex(), shardRoute);
                }
            }
            return indexOriginalRouteMap;
        }
    }

    private void buildArchiCondiItem(int entryIndex,ComboDate comboDate,IDataModel model,Map<String,Object> retDataMap){
        // Stores the raw JSON returned by the condition form and gives the row a new
        // rangejudgecode on every edit.
        model.setValue("archicondijson", ((JSONObject)retDataMap.get("condiDate")).toJSONString(), entryIndex);
        model.setValue("rangejudgecode", ID.genLongId(), entryIndex);
        String condiDateDesc = (String)retDataMap.get("archicondidesc");
        model.setValue("archicondidesc", condiDateDesc, entryIndex);
        // conditioncode holds the combo type as an integer, e.g. "1" for a range.
        model.setValue("conditioncode", Integer.parseInt(comboDate.getComboType()), entryIndex);
        model.setValue("archivefield2", model.getValue("archivefield"), entryIndex);
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        // A condition without a start date shows a single space as the left value. The end date is
        // formatted without a null check.
        String startDateStr = comboDate.getStartDate() == null ? " " : dateFormat.format(comboDate.getStartDate());
        String endDateStr = dateFormat.format(comboDate.getEndDate());
        model.setValue("leftvalue", startDateStr, entryIndex);
        model.setValue("rightvalue", endDateStr, entryIndex);
    }
    /**
     * 点击启用按钮之前需要加锁
     * @param be 操作事件参数
     */
    private void checkBeforeArchive(BeforeDoOperationEventArgs be){
        IDataModel model = this.getModel();
        IFormView view = this.getView();
        /* 检查分表配置的状态 */
        String entityNumber = (String)model.getValue("entitynumber");
        // While the shard config is in MOVEINDEX status, enabling is cancelled so archiving and
        // index migration do not overlap.
        ShardConfigEntity shardConfigEntity = ShardConfigRepository.get().loadConfig(entityNumber);
        if(shardConfigEntity != null){
            ShardConfigStatusEnum configStatus = shardConfigEntity.getConfigstatus();
            if(ShardConfigStatusEnum.MOVEINDEX == configStatus){
                view.showMessage(ResManager.loadKDString("索引迁移中，请检查分片配置或索引迁移记录。", "ShardingFastIndexEditPlugin_4", "bos-cbs-plugin", new Object[0]));
                be.setCancel(true);
                return ;
            }
        }
        // A null or false lock result means another operation holds the config, so the operation
        // is cancelled.
        Boolean lockValid = ShardingStrategyFormUtils.shardingLock("config", entityNumber);
        if(lockValid == null || !lockValid){
            view.showMessage(ResManager.loadKDString("配置已被操作，请先检查配置的正确性。", "ShardingConfigEditPlugin_7", "bos-cbs-plugin", new Object[0]));
            be.setCancel(true);
            return ;
        }
    }

    /**
     * Only its packageData method is used, registered as a method reference on the entry grid in
     * initialize.
     */
    static class ShardArchiPackageDataListener extends AbstractListPlugin {
        public ShardArchiPackageDataListener() {
        }

        public void packageData(PackageDataEvent e) {
            if (e.getSource() instanceof TextEdit) {
                String fieldKey = ((TextEdit)e.getSource()).getFieldKey();
                // Only non-empty archicondidesc cells are reformatted; the displayed text is
                // ComboDate.toDesc() of the row's JSON.
                if ("archicondidesc".equals(fieldKey)&&!kd.bos.orm.util.StringUtils.isEmpty(e.getRowData().get("archicondidesc"))){
                    String archicondijson = (String)e.getRowData().get("archicondijson");
                    ComboDate comboDate = JSONObject.parseObject(archicondijson, ComboDate.class);
                    e.setFormatValue(comboDate.toDesc());
                }
            }
        }
    }

    /**
     * 如果是按年分表,则把结束时间的月份设为一月;
     * 范围条件下开始时间不在一月时,把开始时间调到下一年的一月
     * @param comboDate
     * @param entityNumber
     */
    private void toFirstDayOfYear(ComboDate comboDate, String entityNumber){
        // Matches a shard config of this entity whose strategy is DateYearStrategy, or whose
        // params contain "pattern=yyyy" but not "pattern=yyyy-", which excludes month and day
        // patterns.
        QFilter yearPattern = new QFilter("strategy", "=", "DateYearStrategy").or(new QFilter("strategyparams", "like", "%pattern=yyyy%")
                .and("strategyparams", "not like", "%pattern=yyyy-%"));
        if (QueryServiceHelper.exists("bos_cbs_shard_config", new QFilter("entitynumber", "=", entityNumber).and(yearPattern).toArray())) {
            Calendar c = Calendar.getInstance();
            // Only the month becomes January; day and time stay. For example 2024-06-15 becomes
            // 2024-01-15.
            c.setTime(comboDate.getEndDate());

            // 设置月份为1月
            c.set(Calendar.MONTH, 0);

            // The ComboDate is changed in place, so the adjusted dates are used for the
            // shard-table lookup in buildRouteChangeDetail.
            comboDate.setEndDate(c.getTime());
            // getMonth() is zero-based, so 0 is January. A range start outside January moves to
            // January of the next year, keeping day and time: 2022-03-10 becomes 2023-01-10.
            if (comboDate.getComboType().equals("1") && comboDate.getStartDate().getMonth() != 0) {
                // 再建一个日期对象,把开始时间的年份加1
                Calendar newStart = Calendar.getInstance();
                newStart.setTime(comboDate.getStartDate());
                newStart.add(Calendar.YEAR, 1);
                newStart.set(Calendar.MONTH, 0);
                comboDate.setStartDate(newStart.getTime());
            }
        }
    }
}
