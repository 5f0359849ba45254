/*
 * Shared edit-form behaviour for the dump, clean and sync archive schema bills. It shows each rule
 * row's stored JSON condition as a readable filter, keeps rule rows unique and never empty, and
 * links the bill to a schedule plan and its job. Clicking the execution-plan field opens a modal
 * schedule form, and its close callback writes the plan id, description, end time and number back
 * to the model; for a saved bill it also writes them to t_cbs_archi_schema. Closing an unsaved
 * bill deletes any plan and job made for it. Operation hooks check row edits, manual execution,
 * enable and disable, and enabling a plan that does not repeat runs it once right away.
 */
package kd.bos.cbs.plugin.archive.edit;

import com.alibaba.fastjson.JSONObject;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

import kd.bos.archive.ArchiveManager;
import kd.bos.archive.config.AccountEnable;
import kd.bos.archive.service.ArchiveService;
import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.cbs.plugin.archive.common.constant.ArchiveConstant;
import kd.bos.cbs.plugin.archive.common.util.ArchiveScheduleUtils;
import kd.bos.cbs.plugin.archive.common.util.ConditionParseUtil;
import kd.bos.cbs.plugin.tools.OperateLogUtil;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.resource.promptenum.MultiLangEnumBridge;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.datamodel.IBillModel;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.CloseCallBack;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.ShowType;
import kd.bos.form.StyleCss;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.field.BasedataPropEdit;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.id.ID;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.schedule.api.PlanInfo;
import kd.bos.schedule.api.RepeatModeEnum;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;

/**
 * 归档方案编辑插件父类，统一处理转储、清理、同步三类归档方案页面的公共逻辑
 */
public class ArchiveSchemaBaseEditPlugin extends AbstractFormPlugin implements ArchiveConstant {
    
    /**
     * Turns the creation time of the schema id into the suffix of the task number: an 8-digit day,
     * a dash, then 9 digits of time down to milliseconds.
     */
    protected final SimpleDateFormat SDF = new SimpleDateFormat("yyyyMMdd-HHmmssSSS");
    
    // 存在相同配置
    private static final String EXIST_SAME_CONFIG = "existSameConfig";
    
    // 单据行总数
    private static final String ROW_COUNT = "rowCount";
    // 起始行索引
    private static final String MIN_ROW_INDEX = "minRowIndex";
    
    private static final Log logger = LogFactory.getLog(ArchiveSchemaBaseEditPlugin.class);
    
    @Override
    public void initialize() {
        // The listener changes only the displayed text of based-data cells whose referenced
        // display property is "condition". The row data itself is not changed.
        EntryGrid entryGrid = this.getView().getControl("entryentity");
        // 将归档规则的条件显示为解析后的过滤条件
        entryGrid.addPackageDataListener(e -> {
            
            // Other cell editors keep their default display.
            if (!(e.getSource() instanceof BasedataPropEdit)) {
                return;
            }
            
            String fieldKey = ((BasedataPropEdit) e.getSource()).getRefDisplayProp();
            if ("condition".equals(fieldKey)) {
                DynamicObject config = (DynamicObject) e.getRowData().get("config");
                try {
                    // A row with no rule, or a rule with an empty condition, keeps the default
                    // display.
                    if (config == null || StringUtils.isEmpty(config.getString("condition"))) {
                        return;
                        
                    }
                    String condition = config.getString("condition");
                    String number = config.getString("number");
                    String filterType = config.getString("filtertype");
                    // The condition JSON holds one entry per filter type. The rule's filtertype
                    // picks the entry to parse, against the rule's number, into a QFilter whose
                    // text is shown.
                    JSONObject jsonObject = JSONObject.parseObject(condition);
                    QFilter qFilter = ConditionParseUtil.parse2QFilter(number, jsonObject.getString(filterType));
                    e.setFormatValue(qFilter.toString());
                } catch (Exception ex) {
                    // On any parse failure the cell shows the rule's stored condition description.
                    // config is not null here, because the null case returns before parsing
                    // starts.
                    logger.warn("parse2QFilter error", ex);
                    e.setFormatValue(config.getString("conditiondesc"));
                }
            }
        });
        
        super.initialize();
    }
    
    @Override
    public void registerListener(EventObject e) {
        // execplan is the field that opens the schedule form. advcontoolbarap is the entry toolbar
        // whose add and delete buttons are checked in beforeItemClick.
        this.addClickListeners("execplan");
        this.addItemClickListeners("advcontoolbarap");
    }
    
    /**
     * A new bill defaults the executor to the current user. A new schedule plan later takes this
     * user as its default executor.
     */
    public void afterCreateNewData(EventObject e) {
        IBillModel billModel = (IBillModel) this.getModel();
        billModel.setValue("executor", RequestContext.get().getUserId());
    }
    
    @Override
    public void afterBindData(EventObject e) {
        // 调度任务未结束时，规则列不可编辑
        long id = (Long) this.getModel().getDataEntity().getPkValue();
        // Id 0 means the bill has never been saved, so no schedule can be checked. For a saved
        // bill, every row's rule cell is locked while ArchiveManager reports the schedule
        // unfinished.
        if (id != 0 && !ArchiveManager.get()
            .checkScheduleEnd(id)) {
            DynamicObjectCollection entryList = (DynamicObjectCollection) this.getModel().getValue("entryentity");
            for (int i = 0; i < entryList.size(); i++) {
                getView().setEnable(false, i, "config");
            }
        }
        super.afterBindData(e);
    }
    
    @Override
    public void click(EventObject evt) {
        Control source = (Control) evt.getSource();
        String key = source.getKey();
        if ("execplan".equals(key)) {
            IBillModel billModel = (IBillModel) this.getModel();
            // 先获取或生成唯一标识id
            long id = (Long) billModel.getValue("id");
            if (StringUtils.isBlank(id) || id == 0) {
                // An unsaved bill gets a global id now so the new plan's parameters can carry it.
                // Because the id is set on the data entity, the bill is later saved under that
                // same id.
                id = DB.genGlobalLongId();
                billModel.getDataEntity()
                    .set("id", id);
            }
            BillShowParameter parameter = new BillShowParameter();
            parameter.getOpenStyle()
                .setShowType(ShowType.Modal);
            parameter.setFormId("bos_cbs_archi_sch");
            String scheduleId = (String) billModel.getValue("scheduleplanid");
            // A bill that already has a plan id opens the schedule form in edit mode on that plan.
            // Otherwise the form opens in add mode with the job settings below.
            if (StringUtils.isNotEmpty(scheduleId)) {
                parameter.setCustomParam("schplanid", scheduleId);
                parameter.setStatus(OperationStatus.EDIT);
            } else {
                parameter.setStatus(OperationStatus.ADDNEW);
                // 附加参数
                Map<String, Object> map = new HashMap<>(1);
                // The job receives {"ArchiveSchemaId": id} as its parameter JSON, which ties each
                // run to this schema.
                map.put("ArchiveSchemaId", id);
                String idJson = new JSONObject(map).toJSONString();

                // The task number set below is the subclass prefix from getPrefix plus the
                // formatted creation time of the id. For example, a clean schema gets
                // "ARCHIVE_CLN_" followed by that time stamp.
                parameter.setCustomParam("paramjsonstr", idJson);// 参数
                parameter.setCustomParam("taskclassname", "kd.bos.cbs.plugin.archive.task.ArchiveTask");// 执行类
                parameter.setCustomParam("taskdefineid", "2145XJVI2N49");// 作业类型id
                parameter.setCustomParam("schedulename", ResManager.loadKDString("归档调度创建计划", "ArchiveSchemaEditPlugin_0", "bos-cbs-plugin"));// 调度计划名称
                parameter.setCustomParam("taskname", ResManager.loadKDString("归档调度后台自动创建作业","ArchiveSchemaEditPlugin_1","bos-cbs-plugin"));// 作业名称
                // 编号由前缀和id的创建时间组成
                parameter.setCustomParam("tasknumber", getPrefix() + SDF.format(ID.getCreateTime(id)));
                // 作业所属应用编号
                parameter.setCustomParam("taskappnumber", "bos");
                
                // 调度计划默认执行人
                DynamicObject executor = (DynamicObject) billModel.getValue("executor");
                // When no executor is set, the parameter is left out and the schedule form keeps
                // its own default.
                if (executor != null) {
                    parameter.setCustomParam("executor", executor.get("id"));
                }
            }
            parameter.setHasRight(true);
            // 从业务单据回调
            parameter.setCustomParam("frombiz", "true");
            // The "scheduleReturn" action id sends the form's return data to closedCallBack.
            parameter.setCloseCallBack(new CloseCallBack(this, "scheduleReturn"));
            StyleCss styleCss = new StyleCss();
            styleCss.setWidth("800");
            styleCss.setHeight("700");
            parameter.getOpenStyle()
                .setInlineStyleCss(styleCss);
            getView().showForm(parameter);
        }
    }
    
    @Override
    public void beforeItemClick(BeforeItemClickEvent evt) {
        super.itemClick(evt);
        String key = evt.getItemKey();
        // Adding a row is refused while any existing row lacks a rule, so at most one blank row
        // can exist.
        if ("advconbar_add".equals(key)) {
            // 新增前，校验是否存在有未填写归档规则的行
            IDataModel model = this.getModel();
            int rowCount = model.getEntryRowCount("entryentity");
            for (int i = 0; i < rowCount; i++) {
                DynamicObject configBefore = (DynamicObject) model.getValue("config", i);
                // A rule without a masterid counts as not filled in.
                if (configBefore == null || configBefore.get("masterid") == null) {
                    this.getView().showTipNotification(ResManager.loadKDString("请先录入当前行数据再新增行。","ArchiveSchemaBaseEditPlugin_0","bos-cbs-plugin"));
                    evt.setCancel(true);
                    return;
                }
            }
            return;
        } else if ("advconbar_delete".equals(key)) {
            // 最少留一行
            IDataModel model = this.getModel();
            int rowCount = model.getEntryRowCount("entryentity");
            // Deleting is refused at one row or fewer, so the toolbar can never empty the entry.
            if (rowCount <= 1) {
                this.getView().showTipNotification(ResManager.loadKDString("单据体不能为空。","ArchiveSchemaBaseEditPlugin_1","bos-cbs-plugin"));
                evt.setCancel(true);
                return;
            }
        }
    }
    
    /**
     * Picks the task-number prefix from the concrete subclass. Any other class, including this
     * base class, gets the same prefix as ArchiveSchemaEditPlugin.
     */
    private String getPrefix() {
        if (this instanceof ArchiveSchemaEditPlugin) {
            return "ARCHIVE_SCH_";
        } else if (this instanceof ArchiveSchemaCleanEditPlugin) {
            return "ARCHIVE_CLN_";
        } else if (this instanceof ArchiveSchemaSyncEditPlugin) {
            return "ARCHIVE_SYN_";
        } else {
            return "ARCHIVE_SCH_";
        }
    }
    
    @Override
    public void beforeClosed(BeforeClosedEvent e) {
        // 关闭时不提示数据变更
        IDataModel model = this.getModel();
        // Clearing the changed flag stops the unsaved-changes prompt, so unsaved edits are dropped
        // without a question.
        model.setDataChanged(false);
        
        // 单据未保存时，清理已生成但未被使用的调度计划和作业
        Object id = model.getValue("id");
        Object scheduleId = model.getValue("scheduleplanid");
        if (StringUtils.isNotBlank(scheduleId)) {// 有设置调度计划id
            // A plan id on a bill that is not yet stored means the plan and its job were made only
            // for this bill, so both are removed.
            boolean isExist = QueryServiceHelper.exists("bos_cbs_archi_schema", id);
            if (!isExist) {// 单据还没保存
                // The job id is read before the plan is deleted, because the plan row is the only
                // link to the job.
                DynamicObject dynamicObject =
                    QueryServiceHelper.queryOne("sch_schedule", "job", new QFilter("id", "=", scheduleId).toArray());
                // 先删计划表，再删作业表
                DeleteServiceHelper.delete(EntityMetadataCache.getDataEntityType("sch_schedule"), new Object[] {scheduleId});
                // If no plan row matched, only the plan delete is attempted.
                if (Objects.nonNull(dynamicObject)) {
                    DeleteServiceHelper.delete(EntityMetadataCache.getDataEntityType("sch_job"), new Object[] {dynamicObject.get("job")});
                }
            }
        }
    }
    
    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        String actionId = closedCallBackEvent.getActionId();
        Object retData = closedCallBackEvent.getReturnData();
        // Return data is null when the schedule form closes without confirming, and then the model
        // keeps its current values.
        if (retData != null && "scheduleReturn".equals(actionId)) {
            IDataModel model = this.getModel();
            if (retData != null) {
                DynamicObject scheduleInfo = (DynamicObject) retData;
                if (scheduleInfo != null) {
                    Date endTime = scheduleInfo.getDate("endtime");
                    String schNumber = scheduleInfo.getString("number");
                    
                    // The returned object carries the plan id under the key schplanid.
                    String scheduleId = (String) scheduleInfo.get("schplanid");
                    model.setValue("scheduleplanid", scheduleId);
                    
                    String txtDesc = (String) scheduleInfo.get("txtdesc");
                    
                    // 描述过长时截断
                    if (StringUtils.isNotEmpty(txtDesc) && txtDesc.length() > 153) {
                        // Descriptions longer than 153 characters are cut to their first 150 plus
                        // "...". For example, 200 characters become 153, while exactly 153 stays
                        // whole.
                        txtDesc = txtDesc.substring(0, 150) + "...";
                    }
                    this.getModel().setValue("execplan", txtDesc);
                    this.getModel().setValue("endtime", endTime);
                    this.getModel().setValue("number", schNumber);
                    
                    // 单据已存在时，将修改的信息也更新到表中
                    Object id = model.getValue("id");
                    // A stored bill gets its description and end time written straight to the
                    // table. Without this, closing without saving would lose them, since
                    // beforeClosed clears the changed flag. Only fexecplan and fendtime are
                    // written this way, not the plan id or number.
                    boolean isExist = QueryServiceHelper.exists("bos_cbs_archi_schema", id);
                    if (isExist) {
                        String updateSql =
                            "update t_cbs_archi_schema set fexecplan = ?, fendtime = ? where fid = ?";
                        Object[] params = new Object[] {txtDesc, endTime, id};
                        DB.execute(DBRoute.base, updateSql, params);
                    }
                }
            }
        }
    }
    
    /**
     * 配置实体变更时 校验与其他行是否相同
     *
     */
    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        // The code treats config changes as a batch that ends when the row at the batch's starting
        // row count minus one changes. The page cache keeps the batch state between calls: the
        // first changed row, the row count when the batch began, and whether any row repeated an
        // earlier one.
        String propertyName = e.getProperty()
            .getName();
        if ("config".equals(propertyName)) {
            IPageCache pageCache = getPageCache();
            IDataModel model = getModel();
            // 变更行索引
            int rowIndex = e.getChangeSet()[0].getRowIndex();
            
            // 记录变更起始行索引
            String minRowIndexCache = pageCache.get(MIN_ROW_INDEX);
            // Only the first change of a batch stores its row index, so the cache holds where the
            // batch began.
            if (StringUtils.isEmpty(minRowIndexCache)) {
                String rowIndexStr = String.valueOf(rowIndex);
                pageCache.put(MIN_ROW_INDEX, rowIndexStr);
                minRowIndexCache = rowIndexStr;
            }
            
            // 单据体当前行数
            int rowCount = model.getEntryRowCount("entryentity");
            // 缓存原有单据体行数量，用于判断是否是最后一行
            String rowCountCache = pageCache.get(ROW_COUNT);
            // The row count is also cached only once per batch. A row added during the batch
            // therefore does not move the end point.
            if (StringUtils.isEmpty(rowCountCache)) {
                String rowCountStr = String.valueOf(rowCount);
                pageCache.put(ROW_COUNT, rowCountStr);
                rowCountCache = rowCountStr;
            }
            
            DynamicObject dataEntity = e.getChangeSet()[0].getDataEntity();
            // 当前变更行配置值
            DynamicObject archiveConfig = (DynamicObject) dataEntity.get(propertyName);
            // A cleared rule cannot repeat another row, so it is not checked.
            if (archiveConfig != null) {
                // 当前行之前的行是否存在相同配置
                boolean exist = hasSameConfig(rowIndex);
                if (exist) {
                    // 配置此次修改会造成重复，记录状态
                    pageCache.put(EXIST_SAME_CONFIG, "true");
                }
            }
            int fromRowCountCache = Integer.parseInt(rowCountCache);
            // 处理到最后一行时统一处理重复配置
            if (rowIndex == fromRowCountCache - 1) {
                String existConfig = pageCache.get(EXIST_SAME_CONFIG);
                if (existConfig != null && Boolean.parseBoolean(existConfig)) {
                    int fromMinRowIndexCache = Integer.parseInt(minRowIndexCache);
                    // Deleting from the highest index down keeps the lower indexes still pointing
                    // at the right rows.
                    for (int i = rowIndex; i >= fromMinRowIndexCache; i--) {
                        model.deleteEntryRow("entryentity", i);
                    }
                    getView().showTipNotification(ResManager.loadKDString("存在相同配置,请重新选择。","ArchiveDispatcherEditPlugin_1","bos-cbs-plugin"));
                }
                // All three keys are reset even when no duplicate was found, so the next change
                // starts a new batch.
                pageCache.put(EXIST_SAME_CONFIG, "false");
                pageCache.put(ROW_COUNT, "");
                pageCache.put(MIN_ROW_INDEX, "");
            }
            // 刷新单据体
            Control control = getView().getControl("entryentity");
            // Refreshes the view so that deleted rows and new values are shown.
            control.getView()
                .updateView();
        }
    }
    
    /**
     * 判断配置是否与之前的行存在相同值
     *
     */
    private boolean hasSameConfig(int rowIndex) {
        // Compares this row's rule masterid only with earlier rows, never later ones. It is called
        // only when the current row has a rule.
        IDataModel model = getModel();
        DynamicObject currentConfig = (DynamicObject)model.getValue("config", rowIndex);
        Long configId = (Long)currentConfig.get("masterid");
        for (int i = 0; i < rowIndex; i++) {
            DynamicObject configBefore = (DynamicObject)model.getValue("config", i);
            Long configBeforeId = (Long)configBefore.get("masterid");
            // Rows count as the same by masterid, not by the object itself.
            if (configBeforeId.compareTo(configId) == 0) {
                return true;
            }
        }
        return false;
    }
    
    /**
     * 校验是否开启数据归档配置
     *
     * @param e 单据事件
     */
    protected boolean validateArchiveEnable(BeforeDoOperationEventArgs e) {
        // When archiving is off for the account, it shows a tip, cancels the operation and returns
        // false. Callers must stop at once on false.
        if (!AccountEnable.isAccountEnable()) {
            getView().showTipNotification(ResManager.loadKDString("请先开启数据归档配置。","ArchiveDispatcherEditPlugin_6","bos-cbs-plugin"));
            e.setCancel(true);
            return false;
        }
        return true;
    }
    
    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs e) {
        FormOperate op = (FormOperate) e.getSource();
        String operateKey = op.getOperateKey();
        IFormView view = this.getView();
        IDataModel model = this.getModel();
        long id = (Long) model.getDataEntity()
            .getPkValue();
        // Every operation except enable and disable goes through the row and execute checks.
        // Enable and disable instead need the archive switch and a saved record.
        if (!"enable".equals(operateKey) && !"disable".equals(operateKey)) {
            if ("newentry".equalsIgnoreCase(operateKey) || "deleteentry".equalsIgnoreCase(operateKey)) {
                // Adding or deleting rows is cancelled while this schema's schedule is unfinished.
                // No other check applies to these two keys.
                if (!ArchiveManager.get().checkScheduleEnd(id)) {
                    // 调度任务正在运行中，不允许操作
                    view.showTipNotification(ResManager.loadKDString("调度任务正在运行，不允许操作。","ArchiveDispatcherEditPlugin_14","bos-cbs-plugin"));
                    e.setCancel(true);
                }
            } else if ("execute".equalsIgnoreCase(operateKey)) {
                // 手动执行
                // A bill whose enable value is "0" cannot be run by hand.
                String enable = (String) model.getValue("enable");
                if (Objects.equals("0", enable)) {
                    view.showTipNotification(ResManager.loadKDString("请先启用该调度计划。","ArchiveDispatcherEditPlugin_9","bos-cbs-plugin"));
                    e.setCancel(true);
                    return;
                }
                // 校验单据体中的规则是否至少有一个是启用状态
                DynamicObjectCollection entryEntity = model.getEntryEntity("entryentity");
                // An empty entry skips the rule check and still runs. Otherwise at least one row
                // whose rule enable value is "1" is needed, and the loop checks every row.
                if (!entryEntity.isEmpty()) {
                    boolean hasEnable = false;
                    for (DynamicObject entry : entryEntity) {
                        DynamicObject config = entry.getDynamicObject("config");
                        if ("1".equals(config.getString("enable"))) {
                            hasEnable = true;
                        }
                    }
                    if (!hasEnable) {
                        view.showTipNotification(ResManager.loadKDString("规则未启用。","ArchiveDispatcherEditPlugin_15","bos-cbs-plugin"));
                        e.setCancel(true);
                        return;
                    }
                }
                
                // The change task is submitted only once the checks above have passed.
                ArchiveService.get()
                    .submitChangeTask(operateKey);
                //触发执行调度
                ArchiveScheduleUtils.execute(model.getDataEntity().getPkValue());
                getView().showSuccessNotification(ResManager.loadKDString("调度作业已执行，请稍后查询运行日志列表。"
                        ,"ArchiveDispatcherEditPlugin_10","bos-cbs-plugin"));
                String movingtype;
                // 记录操作日志
                try {
                    // If reading movingtype throws, an empty value is used, which leaves the log's
                    // kind name empty.
                    movingtype = (String) model.getDataEntity().get("movingtype");
                } catch (Exception ignored) {
                    movingtype = "";
                }
                String entityDisplayName = "";
                if (movingtype != null)
                {
                    // Codes "0", "1" and "2" map to the localized dump, clean and sync names. Any
                    // other code gives an empty name.
                    switch (movingtype)
                    {
                        case "0":
                            entityDisplayName = ResManager.loadKDString("归档转储","ArchiveSchemaBaseEditPlugin_4","bos-cbs-plugin");
                            break;
                        case "1":
                            entityDisplayName = ResManager.loadKDString("归档清理","ArchiveSchemaBaseEditPlugin_5","bos-cbs-plugin");
                            break;
                        case "2":
                            entityDisplayName = ResManager.loadKDString("归档同步","ArchiveSchemaBaseEditPlugin_6","bos-cbs-plugin");
                            break;
                        default:
                            entityDisplayName = "";
                            break;
                    }
                }
                String number = (String) model.getDataEntity().get("number");

                ResManager.loadKDString("手工执行", "ArchiveSchemaBaseEditPlugin_2", "bos-cbs-plugin");
                // The format gets the bill number as %1$s and the kind name as %2$s. The same
                // pattern also goes into a MultiLangEnumBridge with the same arguments, so the log
                // can be shown in other languages.
                String opDesc = ResManager.loadKDString("编码：%1$s，%2$s手工执行成功。",
                        "ArchiveSchemaBaseEditPlugin_3", "bos-cbs-plugin");
                MultiLangEnumBridge multiLangEnumBridge = new MultiLangEnumBridge("编码：%1$s，%2$s手工执行成功。",
                        "ArchiveSchemaBaseEditPlugin_3", "bos-cbs-plugin");
                OperateLogUtil.insertSimpleOperateLog(this.getView(), getModel().getDataEntityType().getName(), operateKey, String.format(opDesc, number, entityDisplayName), RequestContext.get().getOrgId(), number, multiLangEnumBridge, number, entityDisplayName);
            }
        } else {
            if (!validateArchiveEnable(e)) {
                return;
            }
            // Enable and disable need the record already stored in bos_cbs_archi_schema.
            if (!ORM.create()
                .exists("bos_cbs_archi_schema", model.getDataEntity()
                    .getPkValue())) {
                view.showTipNotification(ResManager.loadKDString("请先保存数据。","ArchiveDispatcherEditPlugin_4","bos-cbs-plugin"));
                e.setCancel(true);
                return;
            }
        }
        // Reached only when the earlier checks did not return. Enabling also needs a plan id and
        // at least one rule row.
        if ("enable".equals(operateKey)) {
            // 启用前，校验“执行计划”和单据体中的规则
            String value = (String) model.getValue("scheduleplanid");
            // 校验单据体中的规则
            DynamicObjectCollection entryEntity = model.getEntryEntity("entryentity");
            if (StringUtils.isEmpty(value)) {
                this.getView().showTipNotification(ResManager.loadKDString("执行计划不能为空。","ArchiveDispatcherEditPlugin_12","bos-cbs-plugin"));
                e.setCancel(true);
                return;
            } else if (CollectionUtils.isEmpty(entryEntity)) {
                this.getView().showTipNotification(ResManager.loadKDString("归档规则不能为空。","ArchiveDispatcherEditPlugin_13","bos-cbs-plugin"));
                e.setCancel(true);
                return;
            }
        }
    }
    
    public void recordLog(String opName, String opDesc, String formNumber) {
    
    }
    
    
    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        IDataModel model = getModel();
        // 启用后，若计划不重复执行，则立即执行一次
        String operateKey = args.getOperateKey();
        // The plan is looked up for every operation. The one-time run happens only after enable,
        // for a plan that exists with repeat mode NONE, through the same call used for manual
        // execution.
        PlanInfo planInfo = ArchiveScheduleUtils.getPlanInfo((String) model.getValue("scheduleplanid"));
        if ("enable".equals(operateKey) && Objects.nonNull(planInfo)
                && planInfo.getRepeatMode() == RepeatModeEnum.NONE) {
            ArchiveScheduleUtils.execute(model.getDataEntity().getPkValue());
        }
    }
    
}
