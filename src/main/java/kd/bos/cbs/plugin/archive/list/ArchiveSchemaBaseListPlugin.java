/*
 * Backs the archive schema list: it shows each row's cleaning condition as a readable filter,
 * guards toolbar operations before they run, and logs their outcome afterwards. Before an
 * operation, modify, new, enable, disable and execute are blocked while archiving is off. Delete
 * is refused while a selected schedule is still running. Execute checks every selected row's rules
 * and plan before launching the schedules and writing one operation log per row. After any
 * operation, the rows that succeeded are written as an id and number table to the archive
 * operation log.
 */
package kd.bos.cbs.plugin.archive.list;

import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

import kd.bos.archive.ArchiveManager;
import kd.bos.archive.config.AccountEnable;
import kd.bos.archive.service.ArchiveService;
import kd.bos.cbs.plugin.archive.common.constant.ArchiveConstant;
import kd.bos.cbs.plugin.archive.common.util.ArchiveOperateLog;
import kd.bos.cbs.plugin.archive.common.util.ArchiveScheduleUtils;
import kd.bos.cbs.plugin.archive.common.util.ConditionParseUtil;
import kd.bos.cbs.plugin.tools.OperateLogUtil;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.resource.promptenum.MultiLangEnumBridge;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.PackageDataEvent;
import kd.bos.entity.list.column.BaseDataColumnDesc;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.IFormView;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.BillList;
import kd.bos.list.ListShowParameter;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mvc.list.ListView;
import kd.bos.orm.query.QFilter;
import kd.bos.schedule.api.PlanInfo;
import kd.bos.schedule.api.RepeatModeEnum;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.xdb.service.ActionUtil;

public class ArchiveSchemaBaseListPlugin extends AbstractListPlugin implements ArchiveConstant {
	private static final Log logger = LogFactory.getLog(ArchiveSchemaBaseListPlugin.class);

	/**
	 * Fills only the "config.condition" column; every other column keeps its default display.
	 */
	public void packageData(PackageDataEvent e) {
		if (e.getSource() instanceof BaseDataColumnDesc) {
			String fieldKey = ((BaseDataColumnDesc) e.getSource()).getFieldKey();
			if ("config.condition".equals(fieldKey)) {
				DynamicObject config = (DynamicObject) e.getRowData().get("entryentity.config");
				try {
					if (config != null && !StringUtils.isEmpty(config.getString("condition"))) {
						String condition = config.getString("condition");
						String number = config.getString("number");
						String filterType = config.getString("filtertype");
						// The condition JSON holds one entry per filter type. The row's filtertype
						// value picks the entry, which is parsed with the config number into a
						// QFilter whose text becomes the cell value.
						JSONObject jsonObject = JSONObject.parseObject(condition);
						QFilter qFilter = ConditionParseUtil.parse2QFilter(number, jsonObject.getString(filterType));
						e.setFormatValue(qFilter.toString());
					}
				} catch (Exception ex) {
					logger.warn("parse2QFilter error", ex);
					// If parsing fails, the cell shows the stored condition description instead,
					// so a malformed condition never breaks the list. This line is only reached
					// with a non-null config, because the try body touches nothing before that
					// check.
					e.setFormatValue(config.getString("conditiondesc"));
				}
			}
		}
	}

	@Override
	public void registerListener(EventObject e) {
		// Registers for clicks on the list toolbar.
		this.addItemClickListeners("_toolbar_");
	}

	@Override
	public void beforeDoOperation(BeforeDoOperationEventArgs e) {
		FormOperate op = (FormOperate) e.getSource();
		String operateKey = op.getOperateKey();
		IFormView view = this.getView();
		// This check covers every listed key, so the later enable, disable and execute branches
		// only run when AccountEnable.isEnable() is true.
		if (("modify".equals(operateKey) || "new".equals(operateKey) || "disable".equals(operateKey)
				|| "enable".equals(operateKey) || "execute".equals(operateKey)) && !AccountEnable.isEnable()) {
			this.getView().showTipNotification(ResManager.loadKDString("归档功能未启用。", "ArchiveDataBaseTreeListPlugin_6",
					"bos-cbs-plugin"));
			e.setCancel(true);
			return;
		}

		if ("enable".equals(operateKey) || "disable".equals(operateKey)) {
			// Enable and disable also need the account-level archive configuration;
			// validateArchiveEnable has already cancelled the event when it returns false.
			if (!this.validateArchiveEnable(e)) {
				return;
			}
			if ("disable".equals(operateKey)) {
				// DISABLE: 禁用
				return;
			}
			// For enable, each selected schema whose schedule plan has repeat mode NONE (a
			// one-time plan) is executed right away, before the enable operation itself proceeds.
			// Rows without a plan are skipped.
			ListSelectedRowCollection listSelectedData = e.getListSelectedData();
			for (ListSelectedRow selectedRow : listSelectedData) {
				DynamicObject queryObj = BusinessDataServiceHelper.loadSingle(selectedRow.getPrimaryKeyValue(), "bos_cbs_archi_schema");
				PlanInfo planInfo = ArchiveScheduleUtils.getPlanInfo(queryObj.getString("scheduleplanid"));
				if (Objects.nonNull(planInfo) && planInfo.getRepeatMode() == RepeatModeEnum.NONE) {
					ArchiveScheduleUtils.execute(selectedRow.getPrimaryKeyValue());
				}
			}
		}

		if ("delete".equals(operateKey)) {
			ListSelectedRowCollection listSelectedData = e.getListSelectedData();
			List<Long> runningPKList = new ArrayList<>(listSelectedData.size());
			for (ListSelectedRow selectedRow : listSelectedData) {
				// The primary key must be a Long here; the cast unboxes it for the running check
				// and the id filter.
				long fid = (long) selectedRow.getPrimaryKeyValue();
				// check is running
				if (!ArchiveManager.get().checkScheduleEnd(fid)) {
					// Running schedules are collected rather than rejected one by one, so a single
					// notice can name all of them. For example, with ids 5 and 9 running, numbers
					// are loaded for both and joined as "A,B".
					runningPKList.add(fid);
				}
			}
			if (!runningPKList.isEmpty()) {
				List<String> runningScheduleList = new ArrayList<>(runningPKList.size());
				DynamicObject[] runningSchemas = BusinessDataServiceHelper.load("bos_cbs_archi_schema",
						"number", new QFilter("id", "in", runningPKList).toArray());
				for (DynamicObject runningSchema : runningSchemas) {
					runningScheduleList.add(runningSchema.getString("number"));
				}
				String running = ActionUtil.joinArray(runningScheduleList.toArray(new String[]{}), ",");
				view.showTipNotification(String.format(ResManager.loadKDString("%s调度任务正在运行，无法删除。",
						"ArchiveDispatcherEditPlugin_5", "bos-cbs-plugin"), running));
				// One running schedule cancels the whole delete, including rows that were not
				// running.
				e.setCancel(true);
			}
		}
		// 执行归档
		else if ("execute".equalsIgnoreCase(operateKey)) {
			ListSelectedRowCollection listSelectedData = e.getListSelectedData();
			for (ListSelectedRow row : listSelectedData) {
				DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingle("bos_cbs_archi_schema",
						"number,enable,entryentity.id, entryentity.config, entryentity.config.enable",
						new QFilter("id", "=", row.getPrimaryKeyValue()).toArray());
				String enable = dynamicObject.getString("enable");
				String number = dynamicObject.getString("number");
				DynamicObjectCollection entryentity = (DynamicObjectCollection) dynamicObject.get("entryentity");
				// A schema with no entries skips the rule check. Otherwise at least one entry's
				// config must have enable "1".
				if (!entryentity.isEmpty() ) {
					boolean hasEnable = false;
					for (DynamicObject entryitem : entryentity) {
						String configEnable = ((DynamicObject)entryitem.get("config")).getString("enable");
						if (Objects.equals("1", configEnable)) {
							hasEnable = true;
						}
					}
					if(!hasEnable){
						view.showTipNotification(ResManager.loadKDString("规则未启用。",
								"ArchiveDispatcherEditPlugin_15","bos-cbs-plugin"));
						e.setCancel(true);
						// Returning here cancels the whole batch on the first failing row; later
						// rows are not checked and nothing is executed.
						return;
					}
				}
				// A plan whose enable is "0" is rejected and named in the notice.
				if (Objects.equals("0", enable)) {
					view.showTipNotification(String.format(ResManager.loadKDString("%s调度计划未启用。",
							"ArchiveDispatcherEditPlugin_11", "bos-cbs-plugin"), number));
					e.setCancel(true);
					return;
				}
			}

			// Only reached when every selected row passed both checks, so the change task is
			// submitted and all schedules are launched together and then logged.
			ArchiveService.get().submitChangeTask(operateKey);
			listSelectedData.stream().map(ListSelectedRow::getPrimaryKeyValue).forEach(ArchiveScheduleUtils::execute);

			this.recordLog(listSelectedData);

			this.getView().showSuccessNotification(ResManager.loadKDString("调度作业已执行，请稍后查询运行日志列表。",
					"ArchiveDispatcherEditPlugin_10", "bos-cbs-plugin"));
		}
	}

	/**
	 * Writes one "manual execution" operation log per selected row, using the list's bill form id
	 * as the entity and the current org id.
	 */
	public void recordLog(ListSelectedRowCollection listSelectedData) {
		String entityNumber = ((ListView) this.getView()).getBillFormId();
		String opDesc = ResManager.loadKDString("手工执行", "ArchiveSchemaBaseListPlugin_1", "bos-cbs-plugin");

		for (ListSelectedRow selectedDatum : listSelectedData) {
			String entityDisplayName = ((ListView) this.getView()).getFormShowParameter().getCaption();
			opDesc = ResManager.loadKDString("编码：%1$s，%2$s手工执行成功。", "ArchiveSchemaBaseListPlugin_2",
					"bos-cbs-plugin");
			// The first placeholder gets the row number and the second gets the list caption, e.g.
			// number S01 and caption "Archive schema" give the success text for S01.
			opDesc = String.format(opDesc, selectedDatum.getNumber(), entityDisplayName);
			MultiLangEnumBridge langEnumBridge = new MultiLangEnumBridge(
					"编码：%1$s，%2$s手工执行成功。",
					"ArchiveSchemaBaseListPlugin_2",
					"bos-cbs-plugin");

			// The language bridge carries the same template key and arguments, so the log can be
			// shown in other languages.
			OperateLogUtil.insertSimpleOperateLog(this.getView(), entityNumber, "execute", opDesc,
					Long.valueOf(RequestContext.get().getOrgId()), selectedDatum.getNumber(), langEnumBridge, selectedDatum.getNumber(), entityDisplayName);
		}
	}

	/**
	 * Returns false and cancels the event when the account-level archive setting is off; otherwise
	 * it has no side effects.
	 */
	private boolean validateArchiveEnable(BeforeDoOperationEventArgs e) {
		if (!AccountEnable.isAccountEnable()) {
			this.getView().showTipNotification(ResManager.loadKDString("请先开启数据归档配置。",
					"ArchiveDispatcherEditPlugin_6", "bos-cbs-plugin"));
			e.setCancel(true);
			return false;
		}
		return true;
	}

	@Override
	public void afterDoOperation(AfterDoOperationEventArgs e) {
		OperationResult operationResult = e.getOperationResult();
		// Logging only happens when the operation produced a result.
		if (operationResult != null) {
			ListShowParameter showParameter = (ListShowParameter) this.getView().getFormShowParameter();
			BillList billList = this.getControl("billlistap");
			ListSelectedRowCollection selectedRows = billList.getSelectedRows();
			// Success ids are normalised to Long so that contains() matches the row keys, which
			// are parsed the same way.
			List<Long> successPkIds = e.getOperationResult().getSuccessPkIds().stream()
					.map(id -> Long.parseLong(id.toString())).collect(Collectors.toList());
			// 获取操作的数据
			StringBuilder opDesc = new StringBuilder(successPkIds.size() * 128);
			if (!successPkIds.isEmpty()) {
				opDesc.append("ArchiveScheduleId:\tArchiveScheduleNumber:\n");
				selectedRows.forEach(selectRow -> {
					long id = Long.parseLong(selectRow.getPrimaryKeyValue().toString());
					if (successPkIds.contains(id)) {
						if("delete".equals(e.getOperateKey())) {
							// Deleted records can no longer be loaded, so their number column is
							// written as "null".
							opDesc.append(selectRow.getPrimaryKeyValue()).append('\t').append("null").append('\n');
						} else {
							// Each other successful row is reloaded by id to get its current
							// number.
							DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingle(Long.valueOf(id), showParameter.getBillFormId());
							opDesc.append(selectRow.getPrimaryKeyValue()).append('\t').append(dynamicObject.getString("number")).append('\n');
						}
					}

				});
			}
			// The buffer is non-empty only when at least one id succeeded, since the header is
			// appended just in that case. An operation with no successes writes no log.
			if (opDesc.length() > 0) {
				ArchiveOperateLog.insertOperateLog(e, showParameter.getBillFormId(), showParameter.getCaption(), opDesc.toString(), this.getView(), true);
			}
		}
	}
}
