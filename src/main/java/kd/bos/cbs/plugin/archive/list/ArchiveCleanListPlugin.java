/*
 * Drives the list of archive clean rules: it shows only configurations whose moving type is CLEAR,
 * turns the condition column into a readable filter, checks operations before they run and logs
 * them after. packageData parses the stored JSON condition into a QFilter string and falls back to
 * the saved description when parsing fails. beforeDoOperation blocks changes while archiving is
 * disabled, blocks disable and delete while a background schedule still runs the rule, and blocks
 * deleting rules referenced by schemas or schedules. afterDoOperation writes an operation log
 * listing the ids and numbers that succeeded.
 */
package kd.bos.cbs.plugin.archive.list;

import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.EventObject;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.archive.ArchiveManager;
import kd.bos.archive.config.AccountEnable;
import kd.bos.archive.enums.ArchiveConfigMovingTypeEnum;
import kd.bos.cbs.plugin.archive.common.constant.ArchiveConstant;
import kd.bos.cbs.plugin.archive.common.util.ArchiveOperateLog;
import kd.bos.cbs.plugin.archive.common.util.BasedataRefValidator;
import kd.bos.cbs.plugin.archive.common.util.ConditionParseUtil;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.PackageDataEvent;
import kd.bos.entity.list.column.TextColumnDesc;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.MessageTypes;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.ListShowParameter;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.orm.util.StringUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.xdb.service.ActionUtil;

/**
 * 清理规则
 */
public class ArchiveCleanListPlugin extends AbstractListPlugin implements ArchiveConstant {
    private static final Log logger = LogFactory.getLog(ArchiveCleanListPlugin.class);

    /**
     * The condition cell holds JSON keyed by filter type. The row's filtertype picks which entry
     * is parsed, and that entry is parsed against the row's number. A null or empty condition
     * leaves the cell's text unchanged.
     */
    public void packageData(PackageDataEvent e) {
        if (e.getSource() instanceof TextColumnDesc) {
            String fieldKey = ((TextColumnDesc) e.getSource()).getFieldKey();
            if ("condition".equals(fieldKey)) {
                try {
                    String condition = (String) e.getFormatValue();
                    if (!StringUtils.isEmpty(condition)) {
                        JSONObject jsonObject = JSONObject.parseObject(condition);
                        String number = (String) e.getRowData().get("number");
                        String filterType = (String) e.getRowData().get("filtertype");
                        QFilter qFilter = ConditionParseUtil.parse2QFilter(number, jsonObject.getString(filterType));
                        e.setFormatValue(qFilter.toString());
                    }
                } catch (Exception ex) {
                    logger.warn("parse2QFilter error", ex);
                    // When parsing fails, the warning is logged and the cell shows the rule's
                    // conditiondesc text instead, loaded by the row's primary key.
                    DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingle(e.getRowData().getPkValue(), "bos_cbs_archi_clean");
                    e.setFormatValue(dynamicObject.getString("conditiondesc"));
                }
            }
        }
    }

    @Override
    public void preOpenForm(PreOpenFormEventArgs e) {
        super.preOpenForm(e);
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
    }

    /**
     * 设置过滤条件
     */
    public void setFilter(SetFilterEvent e) {
        // Limits the list to rules whose moving type is CLEAR, which keeps other archive
        // configurations out of it.
        QFilter qFilter = new QFilter("movingtype", "=", ArchiveConfigMovingTypeEnum.CLEAR.getKey());
        e.getQFilters().add(qFilter);
    }

    /**
     * 操作之前的逻辑判断
     *
     * @param e - 操作事件参数 - Operation event arguments
     */
    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs e) {

        // 父类
        super.beforeDoOperation(e);
        FormOperate op = (FormOperate) e.getSource();

        // 操作键值
        String operateKey = op.getOperateKey();
        // 点击修改、新建、停用、启用、执行时判断归档功能是否启用
        if ("modify".equals(operateKey)
            || "new".equals(operateKey)
            || "disable".equals(operateKey)
            || "enable".equals(operateKey)
            || "execute".equals(operateKey)) {
            // When archiving is off, modify, new, disable, enable and execute are cancelled with a
            // tip; delete and other operations pass this check.
            if (!AccountEnable.isEnable()) {
                getView().showTipNotification(ResManager.loadKDString("归档功能未启用。",
                    "ArchiveDataBaseTreeListPlugin_6", "bos-cbs-plugin", new Object[0]));
                e.setCancel(true);
                return;
            }
        }

        //停用、删除前检查配置是否仍在后台调度任务中运行
        if ("disable".equals(operateKey) || "delete".equals(operateKey)) {
            // checkConfigEnd returning false means the rule is still in a background schedule. All
            // such rule numbers are gathered so that one tip names them all, for example "A,B",
            // before the operation is cancelled.
            ListSelectedRowCollection listSelectedData = e.getListSelectedData();
            List<String> runningNumberList = new ArrayList<>(listSelectedData.size());
            for (ListSelectedRow selectedRow : listSelectedData) {
                Long id = (Long) selectedRow.getPrimaryKeyValue();
                if (!ArchiveManager.get().checkConfigEnd(id)) {
                    runningNumberList.add(selectedRow.getNumber());
                }
            }
            if (!runningNumberList.isEmpty()) {
                String runningNumbers = ActionUtil.joinArray(runningNumberList.toArray(new String[0]), ",");
                getView().showTipNotification(String.format(ResManager.loadKDString("%s配置正在后台调度任务中运行，不允许操作。",
                    "ArchiveConfigListPlugin_0", "bos-cbs-plugin", new Object[0]), runningNumbers));
                e.setCancel(true);
                return;
            }
        }

        //删除清理规则时,判断是否被引用. 被引用则不允许删除
        if ("delete".equalsIgnoreCase(operateKey)) {
            // Each selected rule is checked for references from schema and schedule entities. The
            // first referenced rule cancels the whole delete and shows its messages joined by
            // newlines, and the rules after it are not checked.
            ListSelectedRowCollection listSelectedData = e.getListSelectedData();
            for (ListSelectedRow selectedRow : listSelectedData) {
                Long id = (Long) selectedRow.getPrimaryKeyValue();
                List<String> errMsgList = BasedataRefValidator.validate(
                    "bos_cbs_archi_clean",
                    new Object[]{id},
                    Arrays.asList("bos_cbs_archi_schema", "bos_cbs_archi_schedule"),
                    null);
                if (!CollectionUtils.isEmpty(errMsgList)) {
                    this.getView().showMessage(ResManager.loadKDString("删除出错", "ArchiveCleanListPlugin_0", "bos-cbs-plugin", new Object[0]),
                        String.join("\n", errMsgList), MessageTypes.Default);
                    e.setCancel(true);
                    return;
                }
            }
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        // Runs after every operation; a null result means nothing is logged.
        OperationResult operationResult = afterDoOperationEventArgs.getOperationResult();
        if (operationResult != null) {
            Map<Object, String> billNos = afterDoOperationEventArgs.getOperationResult().getBillNos();
            // Success ids are converted to Long so they can be compared with the billNos keys,
            // which are converted the same way, so a key "123" matches the id 123L.
            List<Long> successPkIds = afterDoOperationEventArgs.getOperationResult().getSuccessPkIds()
                .stream()
                .map(id -> Long.parseLong(id.toString()))
                .collect(Collectors.toList());
            StringBuilder opDesc = new StringBuilder(successPkIds.size() * 128);
            // The header is written only when something succeeded, so an operation that fully
            // failed leaves opDesc empty and writes no log.
            if (!successPkIds.isEmpty()) {
                opDesc.append("CleanRuleId:\tCleanNumber:\n");
                billNos.forEach((k, v) -> {
                    if (successPkIds.contains(Long.parseLong(k.toString()))) {
                        opDesc.append(k).append('\t').append(v).append('\n');
                    }
                });
            }
            if (opDesc.length() > 0) {
                // The log entry uses the list form's id and caption, with opDesc as the detail
                // text.
                ListShowParameter showParameter = (ListShowParameter) this.getView().getFormShowParameter();
                ArchiveOperateLog.insertOperateLog(afterDoOperationEventArgs, showParameter.getBillFormId(),
                    showParameter.getCaption(), opDesc.toString(), getView(), true);
            }
        }
    }
}
