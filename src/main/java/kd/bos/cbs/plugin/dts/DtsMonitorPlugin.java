/*
 * Runs a monitoring form for data synchronization and background consistency-check and repair
 * jobs. Each tab or toolbar item rebuilds one grid: sync configurations with destination
 * availability, per-config sync status, queue depth and consumers, exception records, check and
 * repair records, and sync logs. Each grid is built by a create method that fills a data entity
 * through a set method and then refreshes the view. Check and repair share the t_dts_check_record
 * table: the form inserts or resets a record, then doCheck or doRepair runs the work on a pool
 * thread under a lock and writes the outcome status back. Two class-level timers re-dispatch
 * records still in an in-progress state, on the master node only.
 */
package kd.bos.cbs.plugin.dts;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.io.IOException;
import java.io.StringReader;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import kd.bos.bundle.BosRes;
import kd.bos.bundle.Resources;
import kd.bos.cbs.plugin.dts.common.ConfigPicker;
import kd.bos.cbs.plugin.dts.common.DtsCheckInfo;
import kd.bos.cbs.plugin.dts.common.DtsConstants;
import kd.bos.cbs.plugin.dts.common.RabbitRestTool;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.dc.api.model.Account;
import kd.bos.dlock.DLock;
import kd.bos.dts.DtsUtils;
import kd.bos.dts.business.DtsBusinessTypeFactory;
import kd.bos.dts.check.address.DestinationCheckerFactory;
import kd.bos.dts.check.consistence.Checker;
import kd.bos.dts.define.DestinationRuleConfig;
import kd.bos.dts.enmu.DtsDestTypeEnum;
import kd.bos.dts.init.DtsSnapConfigDao;
import kd.bos.dts.log.DateUtil;
import kd.bos.dts.log.DtsStatusQuery;
import kd.bos.dts.log.query.PageInfo;
import kd.bos.dts.service.DtsMQueueDefManager;
import kd.bos.dts.service.DtsService;
import kd.bos.dts.syncconfig.DestinationRuleConfigHelper;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.BizDataEventArgs;
import kd.bos.entity.property.entryfilter.EntryFilterItemInfo;
import kd.bos.entity.property.entryfilter.EntryQueryParam;
import kd.bos.exception.BosErrorCode;
import kd.bos.exception.KDException;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.container.Tab;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.ItemClickListener;
import kd.bos.form.control.events.TabSelectEvent;
import kd.bos.form.control.events.TabSelectListener;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.form.field.DateRangeEdit;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.id.ID;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mq.support.QueueManager;
import kd.bos.orm.datasync.DtsAccountPower;
import kd.bos.orm.datasync.agent.UpgraderStatus;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.thread.ThreadLifeCycleManager;
import kd.bos.threads.ThreadPools;
import kd.bos.util.StringUtils;
import kd.bos.util.ThreadLocals;

/**
 * 数据同步监控界面插件
 *
 */
public class DtsMonitorPlugin extends AbstractFormPlugin implements HyperLinkClickListener, DtsConstants, TabSelectListener, ItemClickListener, ClickListener {

    private static final Log logger = LogFactory.getLog(DtsMonitorPlugin.class);
    private static final String PROJECT_NAME = "bos-cbs-plugin";

    /**
     * Static, so one executor serves every plugin instance. It is created and scheduled once when
     * the class loads, so the timers live as long as the class rather than any open form.
     */
    private static ScheduledExecutorService ses;
    /**
     * Default page size for exception queries. It is also the divisor for the page count once the
     * total reaches MAX_SIZE.
     */
    private static final int QUERY_SIZE = 100;

    /**
     * Upper bound on exception rows loaded into the grid, read from the dts.monitor.query.size
     * system property with a default of 3000. A non-numeric value makes Integer.parseInt throw
     * during class initialization.
     */
    private static final int MAX_SIZE;

    static {
        // Three threads back the two periodic tasks scheduled in init.
        ses = Executors.newScheduledThreadPool(3);
        // init only schedules work, and the first runs fire after 1 and 10 seconds, so MAX_SIZE is
        // assigned on the next line before any task can use it.
        init();
        MAX_SIZE = Integer.parseInt(System.getProperty("dts.monitor.query.size", "3000"));
    }

    /**
     * Schedules the check sweep every 600 seconds after a 1 second delay and the repair sweep
     * every 720 seconds after a 10 second delay. Each run is wrapped by ThreadLifeCycleManager.
     */
    private static void init() {
        // 无论dts是否启用，都会跑起定时器
        ses.scheduleAtFixedRate(ThreadLifeCycleManager.wrapRunnable(() -> {
            // Names the pool thread so each run shows under a recognisable name in thread dumps
            // and logs.
            Thread.currentThread().setName("DTSMonitor-CheckTask");
            // Both conditions are tested on every run, so enabling sync or a node becoming master
            // takes effect at the next tick without rescheduling.
            if (DtsUtils.dtsEnable()) {
                if (DtsService.isMaster()) {
                    checkTask();
                }
            }
            // Releases thread-local state left by the run, since the pool thread is reused for
            // later runs.
            ThreadLocals.release();
        }), 1, 600, TimeUnit.SECONDS);
        ses.scheduleAtFixedRate(ThreadLifeCycleManager.wrapRunnable(() -> {
            Thread.currentThread().setName("DTSMonitor-RepairTask");
            if (DtsUtils.dtsEnable()) {
                if (DtsService.isMaster()) {
                    repairTask();
                }
            }
            ThreadLocals.release();
        }), 10, 720, TimeUnit.SECONDS);
    }

    /**
     * For every account in the environment, reloads the check records in status 0 (check started)
     * or 1 (checking) and hands each to doCheck again. A record stays in those states when doCheck
     * could not take the check lock, so this sweep retries it every 600 seconds.
     */
    private static void checkTask() {
        List<Account> accounts = DtsUtils.getAllAccountsOfCurrentEnv();
        accounts.forEach(account -> {
            ThreadLifeCycleManager.start();
            // The new context carries this account and tenant, so the account checks and the query
            // below apply to this account.
            RequestContext context = RequestContext.create();
            context.setAccountId(account.getAccountId());
            context.setTenantId(account.getTenantId());
            // Skips the account while an upgrade is running or when sync is disabled for it.
            if (UpgraderStatus.status.isUpgradering()) {
                ThreadLifeCycleManager.end();
                return;
            }
            if (!DtsAccountPower.isAccountDtsEnable()) {
                ThreadLifeCycleManager.end();
                return;
            }
            try {
                // The left join plus the status filter keeps only configs that have a check record
                // in status 0 or 1. Each row's entity, business type, region and destination type
                // are turned back into the DestinationRuleConfig that doCheck needs.
                List<DtsCheckInfo> checkInfos = DB.query(DBRoute.base, "SELECT dd.fentitynumber,dd.fbusinesstype,dd.fdestinationtype,dd.fregion,dcr.fid from t_dts_datasyncconfig dd left join t_dts_check_record dcr on dd.fid = dcr" + ".fdts_config_id where dcr.fstatus = 0 or dcr.fstatus = 1", rs -> {
                    List<DtsCheckInfo> list = new ArrayList<>(4);
                    while (rs.next()) {
                        String entitynumber = rs.getString("fentitynumber");
                        String businesstype = rs.getString("fbusinesstype");
                        String regions = rs.getString("fregion");
                        String destinationtype = rs.getString("fdestinationtype");
                        DestinationRuleConfig destinationConfig = DestinationRuleConfigHelper.getDestinationConfig(businesstype, regions, destinationtype, entitynumber);
                        // fid in this result is the check record id (dcr.fid), not the config id,
                        // matching what doCheck updates.
                        long checkId = rs.getLong("fid");
                        DtsCheckInfo checkInfo = new DtsCheckInfo(checkId, destinationConfig);
                        list.add(checkInfo);
                    }
                    return list;
                });
                // doCheck only queues work and returns, so all records of an account are
                // dispatched without waiting for any check to finish.
                checkInfos.forEach(checkInfo -> doCheck(checkInfo.getId(), checkInfo.getDestinationRuleConfig()));
            } catch (Exception e) {
                // A failure for one account is logged, and the forEach moves on to the next
                // account.
                logger.error("DtsMonitor ConfigTask error: " + e.getMessage(), e);
            } finally {
                ThreadLifeCycleManager.end();
            }
        });
    }

    /**
     * Same structure as checkTask, but selects records in status 4 (repair started) or 5
     * (repairing) and hands them to doRepair. A record left at 4 because the repair lock was busy
     * is therefore retried every 720 seconds.
     */
    private static void repairTask() {
        List<Account> accounts = DtsUtils.getAllAccountsOfCurrentEnv();
        accounts.forEach(account -> {
            ThreadLifeCycleManager.start();
            RequestContext context = RequestContext.create();
            context.setAccountId(account.getAccountId());
            context.setTenantId(account.getTenantId());
            if (UpgraderStatus.status.isUpgradering()) {
                ThreadLifeCycleManager.end();
                return;
            }
            if (!DtsAccountPower.isAccountDtsEnable()) {
                ThreadLifeCycleManager.end();
                return;
            }
            try {
                // Same join and row mapping as in checkTask, filtered to the two repair states.
                List<DtsCheckInfo> checkInfos = DB.query(DBRoute.base, "SELECT dd.fentitynumber,dd.fbusinesstype,dd.fdestinationtype,dd.fregion,dcr.fid  from t_dts_datasyncconfig dd left join t_dts_check_record dcr on dd.fid = dcr" + ".fdts_config_id where dcr.fstatus = 4 or dcr.fstatus = 5", rs -> {
                    List<DtsCheckInfo> list = new ArrayList<>(4);
                    while (rs.next()) {
                        String entitynumber = rs.getString("fentitynumber");
                        String businesstype = rs.getString("fbusinesstype");
                        String regions = rs.getString("fregion");
                        String destinationtype = rs.getString("fdestinationtype");
                        DestinationRuleConfig destinationConfig = DestinationRuleConfigHelper.getDestinationConfig(businesstype, regions, destinationtype, entitynumber);
                        long checkId = rs.getLong("fid");
                        DtsCheckInfo checkInfo = new DtsCheckInfo(checkId, destinationConfig);
                        list.add(checkInfo);
                    }
                    return list;
                });
                // Each record becomes a separate doRepair task. The shared repair lock inside
                // doRepair lets only one of them do the work at a time.
                checkInfos.forEach(checkInfo -> doRepair(checkInfo.getId(), checkInfo.getDestinationRuleConfig()));
            } catch (Exception e) {
                logger.error("DtsMonitor RepairTask error: " + e.getMessage(), e);
            } finally {
                ThreadLifeCycleManager.end();
            }
        });
    }

    /**
     * Wires the tab control, the hyperlinks of the sync status grid and every toolbar to this
     * plugin, so tabSelected, hyperLinkClick and itemClick receive their events.
     */
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        Tab tab = this.getView().getControl("tabap");
        tab.addTabSelectListener(this);

        EntryGrid entryGrid = this.getView().getControl("entryentity_status_list");
        entryGrid.addHyperClickListener(this);

        this.addItemClickListeners("entity_number");
        this.addItemClickListeners("toolbarap_addr_status");
        this.addItemClickListeners("toolbarap_MQ_INFO");
        this.addItemClickListeners("toolbarap_status_list");
        this.addItemClickListeners("toolbarap_exc_info");
        this.addItemClickListeners("toolbarap_check");
        this.addItemClickListeners("toolbarap_repair");
        this.addItemClickListeners("toolbarap_log_info");
    }

    /**
     * Maps toolbar item keys to actions. The refresh and search items rebuild a grid from scratch,
     * while check_config and repair_config start background work for the selected row of the check
     * grid.
     */
    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        String itemKey = evt.getItemKey();
        switch (itemKey) {
            case "reflush_addr_status":
                createConfigStatusList();
                break;
            case "reflush_mq_info":
                createMqInfo();
                break;
            case "reflush_status_list":
                createSyncStatusList();
                break;
            case "check_config":
                configCheck();
                break;
            case "search_exc_info":
                // A search from the toolbar always starts at page 1 with the standard page size.
                createExceptionList(1, QUERY_SIZE);
                break;
            case "repair_config":
                repairConfig();
                break;

            case "search_log_info":
                createLogInfo();
                break;

            case "reflush_check_list":
                createCheckInfoList();
            default:
                break;
        }
    }

    /**
     * Rebuilds the log grid from the current search fields, then returns the data entity and
     * redraws the whole view.
     */
    private void createLogInfo() {
        Control control = this.getView().getControl("entryentity_log_list");
        DynamicObject dynamicObject = control.getModel().getDataEntity(true);

        setLogInfo(dynamicObject);
        control.getView().setReturnData(dynamicObject);
        control.getView().updateView();
    }

    /**
     * Fills the log rows from DtsStatusQuery.querySyncLog. At least one of the entity or business
     * type fields must be set; otherwise a tip is shown and the grid stays empty.
     */
    private void setLogInfo(DynamicObject dataEntity) {
        DynamicObjectCollection rows = dataEntity.getDynamicObjectCollection("entryentity_log_list");
        // Existing rows are cleared first, so each search replaces earlier results instead of
        // appending to them.
        if (!rows.isEmpty()) {
            rows.clear();
        }

        // 获取查询条件，必须填写一个
        IDataModel model = this.getModel();
        String entityNumber = (String) model.getValue("combofield_log");
        String businessType = (String) model.getValue("combofield_log_type");


        if (StringUtils.isEmpty(entityNumber) && StringUtils.isEmpty(businessType)) {
            this.getView().showTipNotification(BosRes.get(PROJECT_NAME, "DtsNoSelectSearchTerm", "请至少选择一项查询条件。"));
            return;
        }

        // One of the two arguments may be empty; only the case where both are empty was rejected
        // above.
        List<Map<String, String>> maps = DtsStatusQuery.get().querySyncLog(entityNumber, businessType);
        if (CollectionUtils.isEmpty(maps)) {
            return;
        }

        for (Map<String, String> map : maps) {
            // An exception while converting a single row, for example from the timestamp
            // conversion, is logged and that row is skipped, so the rest still show.
            try {
                DynamicObject addRow = new DynamicObject(rows.getDynamicObjectType());
                addRow.set("log_budinesstype", map.get("businesstype"));
                // An unrecognised destination type gives a null enum and an empty display value
                // instead of an exception.
                DtsDestTypeEnum typeEnum = DtsDestTypeEnum.from(map.get("destination_type"));
                addRow.set("log_destinationtype", typeEnum != null ? typeEnum.getValue() : "");
                addRow.set("log_dts_count", map.get("dts_count"));
                addRow.set("log_dts_exception", map.get("dts_exception"));
                addRow.set("log_dts_logtype", map.get("dts_logtype"));
                addRow.set("log_dts_optype", map.get("dts_optype"));
                addRow.set("log_dts_timestap", DateUtil.utcDateToDate(map.get("dts_timestap")));
                addRow.set("log_entity_number", map.get("entity_number"));
                if (map.get("dts_status") != null) {
                    // The status text is looked up with the lower-cased status as resource key.
                    // Rows without a status leave the column empty.
                    addRow.set("log_dts_status", Resources.get(PROJECT_NAME, map.get("dts_status").toLowerCase(), null));
                }
                rows.add(addRow);
            } catch (Exception e) {
                logger.error("parse error!", e);
            }
        }

    }

    /**
     * Builds the form's initial data entity with the configuration status rows already filled, so
     * the first tab shows data as soon as the form opens.
     */
    @Override
    public void createNewData(BizDataEventArgs e) {
        this.getModel().putContextVariable("MODEL_BOSENTRYSERVERFILTERSORT", true);
        Control control = this.getView().getControl("entryentity_addr_status");

        // The entity is built from the grid model's data entity type, so it contains the entry
        // collection that setAddrStatus fills.
        DynamicObject dataEntity = new DynamicObject(control.getModel().getDataEntityType());

        setAddrStatus(dataEntity);

        e.setDataEntity(dataEntity);
    }


    /**
     * Starts a repair for the first selected row of the check grid after three gates. No record
     * may be in repair state 4 or 5, the selected config must have a check record, and that record
     * must not be in check state 0 or 1 or repair state 4 or 5. Any other status lets the repair
     * go ahead, such as 2 or 3 written by doCheck or 6 or 7 written by doRepair, and doRepair then
     * writes status 4 itself.
     */
    private void repairConfig() {
        if (!DtsAccountPower.isAccountDtsEnable()) {
            this.getView().showErrorNotification(ResManager.loadKDString("数据同步未启用,修复失败。", "DtsUnableRepair", PROJECT_NAME));
            return;
        }
        EntryGrid entryGrid = this.getView().getControl("entryentity_check_list");
        int[] selectRows = entryGrid.getSelectRows();
        if (selectRows.length <= 0) {
            String dtsNoSelectTip = BosRes.get(PROJECT_NAME, "DtsNoSelectTip", "请选择一条记录。");
            this.getView().showTipNotification(dtsNoSelectTip);
            return;
        }
        DynamicObjectCollection collection = this.getModel().getEntryEntity("entryentity_check_list");
        // Selected indices count across the whole grid, while the collection holds only the loaded
        // page, so the index is shifted by the page start. With startIndex 100 and a selection at
        // 105, collection element 5 is used.
        int startIndex = collection.getStartRowIndex();

        try {
            DynamicObject dataEntity = collection.get(selectRows[0] - startIndex);
            long dtsConfigId = dataEntity.getLong("check_dts_id");


            // This query checks every record, not just the selected config, so a second repair is
            // refused while any repair is pending. This matches the single repair lock path in
            // doRepair.
            boolean exist = DB.query(DBRoute.base, "select 1 from t_dts_check_record where fstatus=4 or fstatus=5", (rs) -> {
                if (rs.next()) {
                    return true;
                } else {
                    return false;
                }
            });
            if (exist) {
                this.getView().showTipNotification(ResManager.loadKDString("已有正在修复中的任务,请稍候。", "DtsConfigRepair_1", PROJECT_NAME));
                return;
            }
            // 判断对应的记录在t_dts_check_record中是否存在
            int status = DB.query(DBRoute.basedata, "select fstatus from t_dts_check_record where fdts_config_id=?", new Object[]{dtsConfigId}, (rs) -> {
                if (rs.next()) {
                    return rs.getInt("fstatus");
                } else {
                    return -1;
                }
            });
            // The query returns -1 when the config has no check record, meaning it was never
            // checked.
            if (status == -1) {
                this.getView().showTipNotification(ResManager.loadKDString("需先进行数据一致性校验方可修复。", "DtsConfigRepair_2", PROJECT_NAME));
                return;
            }
            if (status == 0 || status == 1) {
                this.getView().showTipNotification(ResManager.loadKDString("数据正在一致性校验中,请稍后修复。", "DtsConfigRepair_3", PROJECT_NAME));
                return;
            }
            if (status == 4 || status == 5) {
                this.getView().showTipNotification(ResManager.loadKDString("数据正在修复中,请稍候。", "DtsConfigRepair_4", PROJECT_NAME));
                return;
            }

            // Rebuilds the rule config from the row's key columns. The check record id is taken
            // from the row separately, because this DtsCheckInfo is built without an id.
            DtsCheckInfo checkInfo = getRuleConfigByCheck(dataEntity);
            long checkId = dataEntity.getLong("check_record_id");
            // Only the grid text changes here. The stored status is written by doRepair on its
            // pool thread.
            entryGrid.getModel().setValue("check_result", ResManager.loadKDString("数据修复开始", "DtsStatus_1", PROJECT_NAME), selectRows[0] - startIndex);
            // 异步修复
            doRepair(checkId, checkInfo.getDestinationRuleConfig());

        } catch (Exception e) {
            // Any failure while reading or dispatching is logged and rethrown as a KDException, so
            // the form reports an error.
            logger.error("dts reparir error" + e.getMessage(), e);
            throw new KDException(BosErrorCode.bOS, e);
        }


    }

    /**
     * Starts a consistency check for the first selected row. It refuses when the selected config
     * is in check state 0 or 1, when any record is checking, or when the config is in repair state
     * 4 or 5. Otherwise it creates or resets the config's check record to status 0 and hands it to
     * doCheck.
     */
    private void configCheck() {
        if (!DtsAccountPower.isAccountDtsEnable()) {
            this.getView().showErrorNotification(ResManager.loadKDString("数据同步未启用,校验失败。", "DtsUnableCheck", PROJECT_NAME));
            return;
        }
        EntryGrid entryGrid = this.getView().getControl("entryentity_check_list");
        int[] selectRows = entryGrid.getSelectRows();
        if (selectRows == null || selectRows.length < 1) {
            String dtsNoSelectTip = BosRes.get(PROJECT_NAME, "DtsNoSelectTip", "请选择一条记录。");
            this.getView().showTipNotification(dtsNoSelectTip);
            return;
        }

        // 判断是否应该开始校验,如果此时已经有另外一台服务器正在校验,则不下发
        DynamicObjectCollection collection = this.getModel().getEntryEntity("entryentity_check_list");
        // Same page-offset conversion as in repairConfig: with startIndex 100 and a selection at
        // 105, collection element 5 is used.
        int startIndex = collection.getStartRowIndex();
        try {
            DynamicObject dataEntity = collection.get(selectRows[0] - startIndex);
            long dtsConfigId = dataEntity.getLong("check_dts_id");

            // if config check or repair
            int status = DB.query(DBRoute.basedata, "select fstatus from t_dts_check_record where fdts_config_id=?", new Object[]{dtsConfigId}, (rs) -> {
                // Only the first record found for the config is read; -1 means none exists.
                if (rs.next()) {
                    return rs.getInt("fstatus");
                } else {
                    return -1;
                }
            });
            //check其他的记录是否有在进行校验中
            boolean exist = DB.query(DBRoute.base, "select 1 from t_dts_check_record where fstatus=0 or fstatus=1", (rs) -> {
                if (rs.next()) {
                    return true;
                } else {
                    return false;
                }
            });
            // The global test blocks a new check, even for another config, while any check is
            // pending. The check lock in doCheck is shared by all configs, so two checks could not
            // run together anyway.
            if (status == 1 || status == 0 || exist) {
                this.getView().showTipNotification(ResManager.loadKDString("已有正在校验中的任务,请稍候。", "DtsConfigCheck_1", PROJECT_NAME));
                return;
            }
            if (status == 4 || status == 5) {
                this.getView().showTipNotification(ResManager.loadKDString("该同步配置正在修复中,请稍后校验。", "DtsConfigCheck_2", PROJECT_NAME));
                return;
            }
            long checkId;
            // A config that was never checked gets a new record with a generated id. In that case
            // the row's check_record_id, which is 0 from the null join column in setCheckInfo, is
            // not used.
            if (status == -1) {
                checkId = ID.genLongId();
                DB.execute(DBRoute.basedata, "insert into t_dts_check_record(fid,fdts_config_id,fcheck_result,fstatus,fcheck_time) values(?,?,?,?,now())", new Object[]{checkId, dtsConfigId, ResManager.loadKDString("校验开始", "DtsStatus_4", PROJECT_NAME), 0});

            } else {
                // An existing record is reused and reset to status 0 with a fresh check time, so
                // each config keeps a single check record.
                checkId = dataEntity.getLong("check_record_id");
                DB.execute(DBRoute.basedata, "update t_dts_check_record set fcheck_result=?,fstatus=?,fcheck_time=now() where fid=?", new Object[]{ResManager.loadKDString("校验开始", "DtsStatus_4", PROJECT_NAME), 0, checkId});
            }
            DtsCheckInfo ruleConfigByCheck = getRuleConfigByCheck(dataEntity);
            // The grid row shows the in-progress text at once. The final message appears only
            // after the check list is reloaded.
            entryGrid.getModel().setValue("check_result", ResManager.loadKDString("数据一致性校验中", "DtsStatus_5", PROJECT_NAME), selectRows[0] - startIndex);
            doCheck(checkId, ruleConfigByCheck.getDestinationRuleConfig());

        } catch (Exception e) {
            logger.error("dts check error" + e.getMessage(), e);
            throw new KDException(BosErrorCode.bOS, e);
        }

    }

    /**
     * Queues a one-off task named after the entity. The task first marks the record 4, then tries
     * the repair lock. Only the lock holder moves the record to 5, runs Checker.checkAndRepair and
     * records the outcome as 6 or 7. When the lock is held elsewhere the record stays at 4, and
     * repairTask dispatches it again on its next run.
     */
    private static void doRepair(long checkId, DestinationRuleConfig ruleConfig) {
        ThreadPools.executeOnce("Dts-ConfigRepair-" + ruleConfig.getEntityNumber(), () -> {

            DB.execute(DBRoute.basedata, "update t_dts_check_record set fcheck_result=?,fstatus=? where fid=?", new Object[]{ResManager.loadKDString("数据修复开始", "DtsStatus_1", PROJECT_NAME), 4, checkId});
            // Every config uses the same lock path, so repairs of different configs never overlap
            // while the lock is held.
            DLock dLock = DLock.create("/dlock/dts/monitor/config/repair");

            // tryLock does not wait. A failed attempt ends the task with no further writes.
            if (dLock.tryLock()) {
                try {
                    DB.execute(DBRoute.basedata, "update t_dts_check_record set fcheck_result=?,fstatus=? where fid=?", new Object[]{ResManager.loadKDString("数据修复中", "DtsStatus_2", PROJECT_NAME), 5, checkId});
                    Map<String, Object> repairResult = Checker.checkAndRepair(ruleConfig);
                    // Even when checkAndRepair reports "1", a follow-up Checker.check that reports
                    // "0" marks the repair as failed with status 7 and the text advising to
                    // disable and re-enable the config.
                    if (Objects.equals("1", repairResult.get("status")) && Objects.equals("0", Checker.check(ruleConfig).get("status"))) {
                        DB.execute(DBRoute.basedata, "update t_dts_check_record set fcheck_result=?,fstatus=? where fid=?", new Object[]{ResManager.loadKDString("数据修复失败，请尝试将配置先禁用再启用进行修复", "DtsStatus_7", PROJECT_NAME), 7, checkId});
                    } else {
                        // Otherwise the record ends at status 6: with the success text when the
                        // repair status is "1", or with the message that checkAndRepair returned.
                        DB.execute(DBRoute.basedata, "update t_dts_check_record set fcheck_result=?,fstatus=? where fid=?", new Object[]{Objects.equals("1", repairResult.get("status")) ? ResManager.loadKDString("修复成功", "DtsRepairSuccess", PROJECT_NAME) : repairResult.get("msg"), 6, checkId});
                    }
                } catch (Throwable e) {
                    // Any Throwable is caught, including errors, so once the lock was taken the
                    // record always leaves state 5 and ends at 7 on failure.
                    logger.error("dts reparir error" + e.getMessage(), e);
                    DB.execute(DBRoute.basedata, "update t_dts_check_record set fcheck_result=?,fstatus=? where fid=?", new Object[]{ResManager.loadKDString("数据修复失败", "DtsStatus_3", PROJECT_NAME), 7, checkId});
                } finally {
                    // Released in finally, so a failed repair cannot block later ones. It is
                    // reached only when tryLock succeeded.
                    dLock.unlock();
                }
            }

        });
    }

    /**
     * Queues a one-off task named after the entity. The task marks the record 1, then runs
     * Checker.check under the shared check lock. It stores the check message with status 2, or a
     * retry message with status 3 on any Throwable. Without the lock the record stays at 1, and
     * checkTask retries it.
     */
    private static void doCheck(long checkId, DestinationRuleConfig ruleConfig) {
        ThreadPools.executeOnce("Dts-ConfigCheck-" + ruleConfig.getEntityNumber(), () -> {

            DB.execute(DBRoute.basedata, "update t_dts_check_record set fcheck_result=?,fstatus=? where fid=?", new Object[]{ResManager.loadKDString("数据一致性校验中", "DtsStatus_5", PROJECT_NAME), 1, checkId});
            DLock dLock = DLock.create("/dlock/dts/monitor/config/check");

            if (dLock.tryLock()) {
                try {
                    Map<String, String> checkResult = Checker.check(ruleConfig);
                    String msg = checkResult.get("msg");
                    // The stored result is cut to its first 200 characters. A 350-character
                    // message keeps characters 0 to 199, and a 120-character one is stored whole.
                    DB.execute(DBRoute.basedata, "update t_dts_check_record set fcheck_result=?,fstatus=? where fid=?", new Object[]{msg.length() > 200 ? msg.substring(0, 200) : msg, 2, checkId});
                } catch (Throwable e) {
                    logger.error("dts check error" + e.getMessage(), e);
                    DB.execute(DBRoute.basedata, "update t_dts_check_record set fcheck_result=?,fstatus=? where fid=?", new Object[]{ResManager.loadKDString("校验失败,请重试", "DtsStatus_6", PROJECT_NAME), 3, checkId});
                } finally {
                    // Released only by the holder, inside the tryLock branch, so a failed check
                    // does not block the next one.
                    dLock.unlock();
                }
            }

        });
    }

    /**
     * Rebuilds the destination rule config from the four key columns of a check grid row. These
     * are the same fields the scheduled sweeps read from the database, except that region here is
     * the comma-stripped value shown in the grid.
     */
    private DtsCheckInfo getRuleConfigByCheck(DynamicObject dataEntity) {
        String entitynumber = dataEntity.getString("check_entity_number");
        String businesstype = dataEntity.getString("check_business_type");
        String regions = dataEntity.getString("check_region");
        String destinationtype = dataEntity.getString("check_destination_type");
        DestinationRuleConfig destinationConfig = DestinationRuleConfigHelper.getDestinationConfig(businesstype, regions, destinationtype, entitynumber);
        return new DtsCheckInfo(destinationConfig);
    }

    /**
     * Converts the grid's current filter items into the shape getGridDataByFilter takes: one map
     * per item with FieldName, Value and Compare keys, each holding a one-element list. LinkedList
     * and LinkedHashMap keep item and key order. An item on property p with value v and compare
     * type c becomes {FieldName:[p], Value:[v], Compare:[c]}.
     */
    private List<Map<String, List<Object>>> buildQFilterParams(EntryQueryParam entryQueryParam) {
        List<Map<String, List<Object>>> list = new LinkedList<>();
        List<EntryFilterItemInfo> filterItems = entryQueryParam.getFilterItems();
        for (EntryFilterItemInfo itemInfo : filterItems) {
            Map<String, List<Object>> map = new LinkedHashMap<>(3);
            map.put("FieldName", Stream.of(itemInfo.getPropName()).collect(Collectors.toList()));
            map.put("Value", Stream.of(itemInfo.getValue()).collect(Collectors.toList()));
            map.put("Compare", Stream.of(itemInfo.getCompareType()).collect(Collectors.toList()));
            list.add(map);
        }

        return list;
    }

    /**
     * Reloads the check rows from the database, then applies the grid's default filter rows and
     * current user filter again, so a refresh keeps the filter the user set. Only this grid
     * control is redrawn.
     */
    private void createCheckInfoList() {
        IDataModel model = this.getView().getModel();
        EntryQueryParam entryQueryParam = model.getEntryQueryParam("entryentity_check_list");

        EntryGrid entryGrid = this.getView().getControl("entryentity_check_list");
        DynamicObject dynamicObject = entryGrid.getModel().getDataEntity(true);


        setCheckInfo(dynamicObject);

        // The filter maps come from the query param read before the reload, so they reflect the
        // filter in place when refresh was clicked.
        List<Map<String, List<Object>>> maps = buildQFilterParams(entryQueryParam);

        entryGrid.getGridDataByDefaultFilterRow(entryQueryParam.getDefaultFilterRows());
        entryGrid.getGridDataByFilter(maps);

        entryGrid.getView().updateView("entryentity_check_list");
    }

    /**
     * Same reload-then-refilter sequence as createCheckInfoList, for the configuration and
     * destination status grid.
     */
    private void createConfigStatusList() {
        IDataModel model = this.getView().getModel();
        EntryQueryParam entryQueryParam = model.getEntryQueryParam("entryentity_addr_status");

        EntryGrid entryGrid = this.getView().getControl("entryentity_addr_status");
        DynamicObject dynamicObject = entryGrid.getModel().getDataEntity(true);


        setAddrStatus(dynamicObject);

        List<Map<String, List<Object>>> maps = buildQFilterParams(entryQueryParam);

        entryGrid.getGridDataByDefaultFilterRow(entryQueryParam.getDefaultFilterRows());
        entryGrid.getGridDataByFilter(maps);

        entryGrid.getView().updateView("entryentity_addr_status");
    }

    /**
     * Rebuilds the queue grid from the message broker, then returns the data entity and redraws
     * the whole view.
     */
    private void createMqInfo() {
        Control control = this.getView().getControl("entryentity_mq_list");
        DynamicObject dynamicObject = control.getModel().getDataEntity(true);

        setMQInfo(dynamicObject);
        control.getView().setReturnData(dynamicObject);
        control.getView().updateView();
    }

    /**
     * Refills the sync status grid from DtsStatusQuery and redraws only that control.
     */
    private void createSyncStatusList() {
        IDataModel model = this.getView().getModel();
        model.getEntryQueryParam("entryentity_status_list");

        Control control = this.getView().getControl("entryentity_status_list");
        DynamicObject dynamicObject = control.getModel().getDataEntity(true);

        setStatusList(dynamicObject);

        control.getView().updateView("entryentity_status_list");
    }

    /**
     * Reads the entity, business type and date range search fields, loads exception rows for them,
     * then refreshes the combo options. Page and size are passed straight to setStatusException.
     */
    private void createExceptionList(int page, int size) {
        Control control = this.getView().getControl("entryentity_exc_list");
        IDataModel model = this.getModel();
        String entityNumber = (String) model.getValue("combofield_exc");
        String businessType = (String) model.getValue("combofield_exc_type");
        DateRangeEdit headFieldEdit = this.getView().getControl("exc_data_range");

        // The date range control keeps its two ends in separate model fields whose keys come from
        // the control. Either end may be null when left empty.
        Date beginDate = (Date) this.getModel().getValue(headFieldEdit.getStartDateFieldKey());
        Date endDate = (Date) this.getModel().getValue(headFieldEdit.getEndDateFieldKey());

        DynamicObject dynamicObject = control.getModel().getDataEntity(true);

        setStatusException(dynamicObject, entityNumber, businessType, beginDate, endDate, page, size);


        // The combo options are rebuilt after the query, so this search uses the selections
        // already read above.
        setComboValue();

        control.getView().setReturnData(dynamicObject);
        control.getView().updateView();
    }

    /**
     * Fills the exception tab's entity combo with every entity number known to DtsSnapConfigDao,
     * and its business type combo with the keys of DtsBusinessTypeFactory.getAll. Caption and
     * value are the same string. With no business types, the type combo is left as it was.
     */
    private void setComboValue() {
        ComboEdit numberCombo = this.getView().getControl("combofield_exc");
        Set<String> entityNumberSet = DtsSnapConfigDao.instance.getEntityNumberSet();
        List<ComboItem> itemList = new ArrayList<>(8);
        entityNumberSet.forEach((v) -> {
            ComboItem item = new ComboItem(new LocaleString(v), v);
            itemList.add(item);
        });

        numberCombo.setComboItems(itemList);

        ComboEdit typeCombo = this.getView().getControl("combofield_exc_type");
        Map<String, String> businessTypes = DtsBusinessTypeFactory.getAll();
        if (CollectionUtils.isEmpty(businessTypes)) {
            return;
        }
        List<ComboItem> list = new ArrayList<>(5);
        // Only the keys become combo items; the map values are ignored.
        businessTypes.forEach((k, v) -> list.add(new ComboItem(new LocaleString(k), k)));
        typeCombo.setComboItems(list);
    }

    /**
     * Same option building as setComboValue, but for the log tab's entity and business type
     * combos. It runs when the log tab is selected, so both combos are filled before any log
     * search.
     */
    private void setLogComboValue() {
        Set<String> entityNumberSet = DtsSnapConfigDao.instance.getEntityNumberSet();
        List<ComboItem> itemList = new ArrayList<>(8);
        entityNumberSet.forEach((v) -> {
            ComboItem item = new ComboItem(new LocaleString(v), v);
            itemList.add(item);
        });
        ComboEdit logCombo = this.getView().getControl("combofield_log");
        logCombo.setComboItems(itemList);

        //业务类型
        ComboEdit typeCombo = this.getView().getControl("combofield_log_type");
        Map<String, String> businessTypes = DtsBusinessTypeFactory.getAll();
        if (CollectionUtils.isEmpty(businessTypes)) {
            return;
        }
        List<ComboItem> list = new ArrayList<>(5);
        businessTypes.forEach((k, v) -> list.add(new ComboItem(new LocaleString(k), k)));
        typeCombo.setComboItems(list);
    }

    /**
     * Loads a tab's data only when that tab is selected. The log tab only gets its combo options
     * here; its rows load when search_log_info is clicked.
     */
    @Override
    public void tabSelected(TabSelectEvent tabSelectEvent) {
        String tabKey = tabSelectEvent.getTabKey();
        if ("tab_addr_status".equals(tabKey)) {
            createConfigStatusList();
        } else if ("tab_status_list".equals(tabKey)) {
            createSyncStatusList();
        } else if ("tab_mq_list".equals(tabKey)) {
            createMqInfo();
        } else if ("tab_exception".equals(tabKey)) {
            createExceptionList(1, QUERY_SIZE);
        } else if ("tab_check_repair".equals(tabKey)) {
            createCheckInfoList();
        } else if ("tab_log".equals(tabKey)) {
            setLogComboValue();
        }
    }


    /**
     * Replaces the check grid rows with every enabled configuration whose destination type is
     * fulltext, joined to its check record if one exists. A config never checked comes back with
     * null check columns: JDBC getLong yields 0 for check_record_id, and the check time is left
     * unset.
     */
    private void setCheckInfo(DynamicObject dataEntity) {

        DynamicObjectCollection rows = dataEntity.getDynamicObjectCollection("entryentity_check_list");
        if (!rows.isEmpty()) {
            rows.clear();
        }

        DB.query(DBRoute.basedata, "SELECT dd.fid,dd.fentitynumber,dd.fbusinesstype,dd.fdestinationtype,dd.fregion,dcr.fcheck_time,dcr.fcheck_result,dcr.fid as fcheck_record_id FROM T_DTS_DATASYNCCONFIG as dd left join t_dts_check_record as dcr  on dd.fid=dcr.fdts_config_id WHERE dd.fenable='1' and dd.fdestinationtype in ('fulltext') order by dd.fid", (resultSet) -> {

            int i = 1;
            while (resultSet.next()) {
                DynamicObject addRow = new DynamicObject(rows.getDynamicObjectType());
                addRow.set("check_entity_number", resultSet.getString("fentitynumber"));
                addRow.set("check_destination_type", resultSet.getString("fdestinationtype"));
                // The destination code is kept in check_destination_type for getRuleConfigByCheck.
                // The enum's display value goes in the separate name column.
                addRow.set("check_destination_name", DtsDestTypeEnum.from(resultSet.getString("fdestinationtype")).getValue());
                addRow.set("check_business_type", resultSet.getString("fbusinesstype"));
                addRow.set("check_business_name", resultSet.getString("fbusinesstype"));
                // Commas are removed from the region list, so "r1,r2" becomes "r1r2". This
                // stripped value is what getRuleConfigByCheck later reads.
                addRow.set("check_region", resultSet.getString("fregion").replaceAll(",", ""));
                addRow.set("check_entity_name", DtsUtils.getDisplayNameLocaleValue(addRow.getString("check_entity_number")));
                addRow.set("check_result", resultSet.getString("fcheck_result"));
                if (resultSet.getTimestamp("fcheck_time") != null) {
                    addRow.set("check_time", resultSet.getTimestamp("fcheck_time"));
                }
                addRow.set("check_dts_id", resultSet.getLong("fid"));
                addRow.set("check_record_id", resultSet.getLong("fcheck_record_id"));

                // seq numbers the rows from 1 in the query's fid order.
                addRow.set("seq", i);
                i++;

                rows.add(addRow);
            }

            return rows;
        });


    }

    /**
     * Replaces the rows with every configuration, enabled or not, and asks
     * DestinationCheckerFactory whether each destination is available. Abnormal destinations also
     * get the checker's last check info as a description.
     */
    private void setAddrStatus(DynamicObject dataEntity) {

        DynamicObjectCollection rows = dataEntity.getDynamicObjectCollection("entryentity_addr_status");
        if (!rows.isEmpty()) {
            rows.clear();
        }

        DB.query(DBRoute.basedata, "SELECT fentitynumber,fbusinesstype,fdestinationtype,fregion,fenable,fmappingrule FROM T_DTS_DATASYNCCONFIG", (resultSet) -> {

            int i = 1;
            while (resultSet.next()) {
                DynamicObject addRow = new DynamicObject(rows.getDynamicObjectType());
                addRow.set("entitynumber", resultSet.getString("fentitynumber"));
                addRow.set("mappingrule", resultSet.getString("fmappingrule"));
                addRow.set("destinationtype", resultSet.getString("fdestinationtype"));
                addRow.set("destinationtype_name", DtsDestTypeEnum.from(resultSet.getString("fdestinationtype")).getValue());
                addRow.set("businesstype", resultSet.getString("fbusinesstype"));
                addRow.set("businesstype_name", resultSet.getString("fbusinesstype"));
                // Commas are stripped from the region, so "r1,r2" becomes "r1r2", and the stripped
                // value is what the checker below receives.
                addRow.set("regions", resultSet.getString("fregion").replaceAll(",", ""));
                addRow.set("enable", resultSet.getBoolean("fenable") ? ResManager.loadKDString("是", "DtsAddressEnable", PROJECT_NAME) : ResManager.loadKDString("否", "DtsAddressDisable", PROJECT_NAME));
                addRow.set("entityname", DtsUtils.getDisplayNameLocaleValue(addRow.getString("entitynumber")));

                String region = addRow.getString("regions");
                String desttype = resultSet.getString("fdestinationtype");
                // The checker is fetched a second time only for an unavailable destination, to
                // read its last check info. regionstatusdesc stays empty for normal rows.
                if (DestinationCheckerFactory.getChecker(desttype, region).isAvailable()) {
                    addRow.set("regionstatus", ResManager.loadKDString("正常", "DtsRegionStatusNormal", PROJECT_NAME));
                } else {
                    addRow.set("regionstatus", ResManager.loadKDString("异常", "DtsRegionStatusAbnormal", PROJECT_NAME));
                    addRow.set("regionstatusdesc", DestinationCheckerFactory.getChecker(desttype, region).getLastCheckInfo());
                }

                addRow.set("seq", i);
                i++;

                rows.add(addRow);

            }

            return rows;
        });

    }

    /**
     * Builds the status rows from DtsStatusQuery.getConfigStatusList. An empty or null list
     * returns before the rows are cleared, so the grid keeps whatever rows it already held. Each
     * row also gets a fixed view-details text in dts_tps, which hyperLinkClick turns into the TPS
     * detail form.
     */
    private void setStatusList(DynamicObject dataEntity) {

        List<Map<String, Object>> configStatusList = DtsStatusQuery.get().getConfigStatusList();
        if (CollectionUtils.isEmpty(configStatusList)) {
            return;
        }

        DynamicObjectCollection rows = dataEntity.getDynamicObjectCollection("entryentity_status_list");
        if (!rows.isEmpty()) {
            rows.clear();
        }

        int i = 1;
        for (Map<String, Object> mp : configStatusList) {
            try {
                DynamicObject newRow = new DynamicObject(rows.getDynamicObjectType());
                newRow.set("entity_number", mp.get("entity_number"));
                newRow.set("entity_name", DtsUtils.getDisplayNameLocaleValue(String.valueOf(mp.get("entity_number"))));
                newRow.set("destination_type", mp.get("destination_type"));
                newRow.set("destination_type_name", DtsDestTypeEnum.from(String.valueOf(mp.get("destination_type"))).getValue());
                newRow.set("region", mp.get("region"));
                // The stored timestamp is converted from its UTC text form. An exception here or
                // elsewhere in the row is caught below.
                newRow.set("dts_timestap", DateUtil.utcDateToDate(String.valueOf(mp.get("dts_timestap"))));
                newRow.set("business_type", mp.get("businesstype"));
                newRow.set("business_type_name", String.valueOf(mp.get("businesstype")));
                String dtsStatus = mp.get("dts_status") + "";
                if (kd.bos.dataentity.utils.StringUtils.isNotBlank(dtsStatus)) {
                    // The description is resolved in two steps: Resources.get with the status as
                    // key, then ResManager.loadKDString using the status as the resource id in
                    // this project.
                    newRow.set("dts_status_description", ResManager.loadKDString(Resources.get(PROJECT_NAME, String.valueOf(mp.get("dts_status")), null), String.valueOf(mp.get("dts_status")), PROJECT_NAME));
                }
                newRow.set("dts_tps", ResManager.loadKDString("查看详情", "DtsLookDetail", PROJECT_NAME));
                // seq advances only for rows that were added, because a failing row throws before
                // this line.
                newRow.set("seq", i);
                i++;

                rows.add(newRow);
            } catch (Exception e) {
                logger.error("Unparseable date: ", e);
            }
        }


    }


    /**
     * Loads up to MAX_SIZE exception rows in pages of size, then sets the grid's row count to the
     * capped total. For example, with page 1, size 100 and a total of 5000, the total is capped at
     * 3000, count is 3000 / 100 - 1 = 29, and 29 more pages follow the first, 30 in all. With a
     * total of 250, count is 250 / 100 = 2.
     */
    private void setStatusException(DynamicObject dataEntity, String entityNumber, String businessType, Date beginDate, Date endDate, int page, int size) {

        DynamicObjectCollection rows = dataEntity.getDynamicObjectCollection("entryentity_exc_list");
        if (!rows.isEmpty()) {
            rows.clear();
        }

        // The first request passes page - 1 in the offset position, which is 0 when page is 1.
        PageInfo<Map<String, String>> pageInfo = DtsStatusQuery.get().queryStatusExceptionList(RequestContext.get().getAccountId(), entityNumber, businessType, beginDate, endDate, page - 1, size);

        // An empty first page returns at once, leaving the grid cleared and its row count
        // unchanged.
        if (CollectionUtils.isEmpty(pageInfo.getList())) {
            return;
        }
        setRows(rows, pageInfo.getList());

        long total = pageInfo.getTotal();

        int count = 0;
        // The cap branch uses QUERY_SIZE as the divisor and the else branch uses size. The two
        // agree because every caller passes QUERY_SIZE.
        if (total >= MAX_SIZE) {
            count = (MAX_SIZE / QUERY_SIZE) - 1;
            total = MAX_SIZE;
        } else {
            count = (int) (total / size);
        }

        for (int i = 1; i <= count; i++) {
            // Later requests pass i * size as the offset, so with size 100 and count 2 they start
            // at 100 and 200.
            pageInfo = DtsStatusQuery.get().queryStatusExceptionList(RequestContext.get().getAccountId(), entityNumber, businessType, beginDate, endDate, i * size, size);
            setRows(rows, pageInfo.getList());
        }
        // The row count comes from the capped total, not from the number of rows actually added,
        // which can be smaller when setRows skips rows.
        rows.setRowCount((int) total);
    }

    /**
     * Appends one exception row per map. An exception on any row, for example from the date
     * conversion, is logged and that row is skipped, so fewer rows than the total may appear.
     */
    private void setRows(DynamicObjectCollection rows, List<Map<String, String>> list) {
        for (Map<String, String> mp : list) {
            try {
                DynamicObject newRow = new DynamicObject(rows.getDynamicObjectType());
                newRow.set("exc_entity_number", mp.get("entity_number"));
                newRow.set("exc_entity_name", DtsUtils.getDisplayNameLocaleValue(mp.get("entity_number")));
                newRow.set("exc_destination_type", DtsDestTypeEnum.from(mp.get("destination_type")).getValue());
                newRow.set("exc_region", mp.get("region"));
                newRow.set("exc_dts_timestap", DateUtil.utcDateToDate(mp.get("dts_timestap")));
                newRow.set("exc_businesstype", mp.get("businesstype"));
                newRow.set("dts_exception", mp.get("dts_exception"));

                rows.add(newRow);
            } catch (Exception e) {
                logger.error("Unparseable date: ", e);
            }
        }
    }

    /**
     * Opens a modal detail form for the clicked status row and passes the row's entity number,
     * destination type, region and business type as custom parameters. A click in entity_number
     * opens dts_status_detail, and a click in dts_tps opens dts_tps_detail.
     */
    @Override
    public void hyperLinkClick(HyperLinkClickEvent evt) {
        //列名
        String fieldName = evt.getFieldName();
        // The values are read by the event's row index. They belong to entryentity_status_list,
        // the only grid whose hyperlink clicks are registered in registerListener.
        String entityNumber = (String) this.getModel().getValue("entity_number", evt.getRowIndex());
        String destinationType = (String) this.getModel().getValue("destination_type", evt.getRowIndex());
        String region = (String) this.getModel().getValue("region", evt.getRowIndex());
        String businessType = (String) this.getModel().getValue("business_type", evt.getRowIndex());

        Map<String, Object> mp = new HashMap<>(6);
        mp.put("entity_number", entityNumber);
        mp.put("destination_type", destinationType);
        mp.put("region", region);
        mp.put("business_type", businessType);

        FormShowParameter showParameter = new FormShowParameter();
        if ("entity_number".equals(fieldName)) {
            showParameter.setCustomParams(mp);
            showParameter.setFormId("dts_status_detail");
        } else if ("dts_tps".equals(fieldName)) {
            showParameter.setFormId("dts_tps_detail");
            showParameter.setCustomParams(mp);
        }

        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        this.getView().showForm(showParameter);
    }

    /**
     * Lists every current DTS queue with its consumers and message counts, fetched from the
     * RabbitMQ management API. It continues only when the base queue type is rabbitmq or unset,
     * and the type in the mq.server property is not rocketmq. Otherwise it shows a tip and leaves
     * the grid empty.
     */
    private void setMQInfo(DynamicObject dataEntity) {
        DynamicObjectCollection rows = dataEntity.getDynamicObjectCollection("entryentity_mq_list");
        if (!rows.isEmpty()) {
            rows.clear();
        }

        String mqType = QueueManager.getMQType("base");
        if (mqType != null && !mqType.equals("rabbitmq")) {
            this.getView().showTipNotification(mqType + " " + ResManager.loadKDString("暂不支持。", "DtsMqUnSupprot", PROJECT_NAME));
            return;
        }

        // mq.server holds properties-format text, and loading it with Properties yields the type
        // and vhost keys used below.
        String property = System.getProperty("mq.server");

        Properties prop = new Properties();
        try (StringReader reader = new StringReader(property);) {
            prop.load(reader);
        } catch (IOException ioException) {
            // A read error is only logged. prop then lacks those keys, so type and vhost stay
            // null.
            logger.error(ioException);
        }

        String type = prop.getProperty("type");
        if ("rocketmq".equals(type)) {
            this.getView().showTipNotification(ResManager.loadKDString("暂不支持RocketMQ。", "DtsUnSupprot", PROJECT_NAME));
            return;
        }

        String vhost = prop.getProperty("vhost");
        Set<String> queueSet = DtsMQueueDefManager.getCurrentDtsQueueNames();

        for (String queueName : queueSet) {
            // Logical DTS queue names are mapped to the real broker names, because the management
            // API is queried by the real name.
            String realQueueName = QueueManager.getRealQueueName("dts", queueName);

            DynamicObject newRow = new DynamicObject(rows.getDynamicObjectType());
            newRow.set("queuename", realQueueName);
            newRow.set("vhost", vhost);

            setQueuesConsumer(newRow, vhost, realQueueName);
            rows.add(newRow);
        }
    }


    /**
     * Fills the consumer, total, ready and unacknowledged columns of one queue row from the API's
     * JSON reply.
     */
    private void setQueuesConsumer(DynamicObject dynamicObject, String vhost, String name) {

        JSONObject result = getQueueConsume(vhost, name);

        // A reply with an error key, or with an empty consumer_details array, shows the none text
        // in the consumer column.
        if (result.containsKey("error") || result.getJSONArray("consumer_details").isEmpty()) {
            dynamicObject.set("consumer", BosRes.get(PROJECT_NAME, "DtsEmpty", "无"));
        } else {
            JSONArray itemsArray = result.getJSONArray("consumer_details");
            List<String> consumerList = new ArrayList<>(1);
            for (Object obj : itemsArray) {
                JSONObject detail = (JSONObject) obj;
                String tag = detail.getString("consumer_tag");
                JSONObject channel = detail.getJSONObject("channel_details");
                String ip = channel.getString("peer_host");
                String port = channel.getString("peer_port");
                // Each consumer becomes host:port@tag, so peer_host h1, peer_port 5000 and
                // consumer tag c1 give "h1:5000@c1". Several consumers are joined with commas.
                consumerList.add(ip + ":" + port + "@" + tag);
            }
            dynamicObject.set("consumer", kd.bos.dataentity.utils.StringUtils.join(consumerList.toArray(), ","));

        }
        // fastjson's getIntValue returns 0 when a count is missing, so an error reply shows zeros.
        dynamicObject.set("total", result.getIntValue("messages"));
        dynamicObject.set("ready", result.getIntValue("messages_ready"));
        dynamicObject.set("unacknowledged", result.getIntValue("messages_unacknowledged"));

    }

    /**
     * Builds the management path /api/queues/{vhost}/{queue} from the URL-encoded vhost (the
     * default vhost "/" becomes %2F) and the raw queue name, then fetches it through getMqInfo.
     */
    private JSONObject getQueueConsume(String vhost, String queName) {
        String apiUrl = "/api/queues/" + URLEncoder.encode(String.valueOf(vhost), StandardCharsets.UTF_8) + "/" + queName;
        return getMqInfo(apiUrl);
    }

    /**
     * Reads the broker host, credentials and management web port from ConfigPicker, calls
     * RabbitRestTool and parses the body as a JSON object. A failure of the REST call is rethrown
     * as a KDException with the rabbitmqConfiguration code. A non-numeric web port throws
     * NumberFormatException earlier, before the try block.
     */
    private JSONObject getMqInfo(String apiUrl) {
        ConfigPicker configPicker = new ConfigPicker();
        String host = configPicker.getHost();

        String user = configPicker.getUser();
        String pwd = configPicker.getPassword();
        int webPort = Integer.parseInt(configPicker.getWebPort());

        String result;
        try {
            result = RabbitRestTool.getRestfulResult(host, webPort, apiUrl, user, pwd);

        } catch (Exception e) {
            throw new KDException(e, BosErrorCode.rabbitmqConfiguration, e.getMessage());
        }
        return JSONObject.parseObject(result);
    }

}
