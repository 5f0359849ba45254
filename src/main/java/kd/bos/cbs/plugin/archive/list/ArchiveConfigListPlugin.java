/*
 * Backs the archive configuration list. It shows only configurations of the archive moving type
 * and turns the stored JSON condition column into a readable filter string. It checks list
 * operations before they run: it refuses them while archiving is off, refuses to disable or delete
 * configurations whose scheduled run is not finished, and refuses to delete configurations that
 * other entities still reference. Both before and after an operation it clears archive detail
 * records by configuration number. Finally, it writes an operation log that lists the ids and
 * numbers that succeeded.
 */
package kd.bos.cbs.plugin.archive.list;

import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.EventObject;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import kd.bos.archive.ArchiveManager;
import kd.bos.archive.config.AccountEnable;
import kd.bos.archive.entity.ArchiveDetailUpgradUtil;
import kd.bos.archive.enums.ArchiveConfigMovingTypeEnum;
import kd.bos.archive.repository.ArchiveDetailRepository;
import kd.bos.cbs.plugin.archive.common.constant.ArchiveConstant;
import kd.bos.cbs.plugin.archive.common.util.ArchiveOperateLog;
import kd.bos.cbs.plugin.archive.common.util.BasedataRefValidator;
import kd.bos.cbs.plugin.archive.common.util.ConditionParseUtil;
import kd.bos.cbs.plugin.tools.LicenseUtils;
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
 * 归档配置列表插件
 */
public class ArchiveConfigListPlugin extends AbstractListPlugin implements ArchiveConstant {

	private static final Log logger = LogFactory.getLog(ArchiveConfigListPlugin.class);

	// 列表中显示解析后的过滤条件
	@Override
	public void packageData(PackageDataEvent e) {
		// Only text columns are rewritten. The condition value is JSON keyed by filter type, so
		// the row's filtertype picks the entry, and that entry is parsed together with the row's
		// number. For example, filtertype "x" parses jsonObject.getString("x").
		if (e.getSource() instanceof TextColumnDesc) {
			String fieldKey = ((TextColumnDesc) e.getSource()).getFieldKey();
			if ("condition".equals(fieldKey)) {
				try {
					String condition = (String) e.getFormatValue();
					if (!StringUtils.isEmpty(condition)) {
						JSONObject jsonObject = JSONObject.parseObject(condition);

						String number = (String) e.getRowData().get("number");
						String filterType = (String) (e.getRowData().get("filtertype"));
						QFilter qFilter = ConditionParseUtil.parse2QFilter(number, jsonObject.getString(filterType));
						e.setFormatValue(qFilter.toString());
					}
				} catch (Exception ex) {
					// Any failure, such as malformed JSON or a failed parse, falls back to
					// reloading the configuration and showing its saved conditiondesc instead.
					// This costs one extra load for each failing row.
					logger.warn("parse2QFilter error", ex);
					// 如果解析出错，直接显示保存的过滤条件描述
					DynamicObject dynamicObject = BusinessDataServiceHelper
							.loadSingle(e.getRowData().getPkValue(), "bos_cbs_archi_config");
					e.setFormatValue(dynamicObject.getString("conditiondesc"));
				}
			}
		}
	}

	@Override
	public void preOpenForm(PreOpenFormEventArgs e) {
		super.preOpenForm(e);
		// 校验许可分组
		LicenseUtils.checkPerformGroup(e, "CBS_ARCHIVE");
	}

	/**
	 * 方法功能概述：增加过滤条件
	 *
	 */
	public void setFilter(SetFilterEvent e) {
		// 归档页面只展示归档类型的配置
		e.getQFilters().add(new QFilter("movingtype", "=", ArchiveConfigMovingTypeEnum.ARCHIVE.getKey()));
	}

	/**
	 * Only delegates; no listeners are added here.
	 */
	@Override
	public void registerListener(EventObject e) {
		super.registerListener(e);
	}

	@Override
	public void beforeDoOperation(BeforeDoOperationEventArgs e) {
		super.beforeDoOperation(e);
		FormOperate op = (FormOperate) e.getSource();
		String operateKey = op.getOperateKey();

		// This gate runs first, so when archiving is not enabled none of the later checks or
		// detail deletions happen. Delete is not among these keys, so it passes this gate either
		// way.
		if (("modify".equals(operateKey) || "new".equals(operateKey) || "disable".equals(operateKey)
				|| "enable".equals(operateKey) || "execute".equals(operateKey)) && !AccountEnable.isEnable()) {
			this.getView().showTipNotification(
					ResManager.loadKDString("归档功能未启用。", "ArchiveDataBaseTreeListPlugin_6", "bos-cbs-plugin"));
			e.setCancel(true);
			return;
		}

		if ("disable".equals(operateKey) || "delete".equals(operateKey)) {
			// 正在执行的任务不允许删除或者禁用
			ListSelectedRowCollection listSelectedData = e.getListSelectedData();
			// Every selected configuration whose checkConfigEnd is false is collected before
			// deciding. The message then names all running numbers at once, for example "A,B",
			// instead of stopping at the first one.
			List<String> runningNumberList = new ArrayList<>(listSelectedData.size());
			for (ListSelectedRow selectedRow : listSelectedData) {
				Long id = (Long) selectedRow.getPrimaryKeyValue();
				boolean configEnded = ArchiveManager.get().checkConfigEnd(id);
				if (!configEnded) {
					runningNumberList.add(selectedRow.getNumber());
				}
			}
			if (!runningNumberList.isEmpty()) {
				String runningNumbers = ActionUtil.joinArray(runningNumberList.toArray(new String[0]), ",");
				this.getView().showTipNotification(String.format(
						ResManager.loadKDString("%s配置正在后台调度任务中运行，不允许操作。",
								"ArchiveConfigListPlugin_0", "bos-cbs-plugin"),
						runningNumbers));
				e.setCancel(true);
				return;
			}
		}

		// Rows are checked one by one against references from the schema-clear and schedule
		// entities. The first referenced row cancels the whole delete, so detail records are
		// removed only once every row has passed.
		if ("delete".equalsIgnoreCase(operateKey)) {
			ListSelectedRowCollection listSelectedData = e.getListSelectedData();
			for (ListSelectedRow selectedRow : listSelectedData) {
				Long id = (Long) selectedRow.getPrimaryKeyValue();
				List<String> errMsgList = BasedataRefValidator.validate("bos_cbs_archi_config", new Object[] { id },
						Arrays.asList("bos_cbs_archi_schema_clr", "bos_cbs_archi_schedule"), null);
				if (!CollectionUtils.isEmpty(errMsgList)) {
					this.getView().showMessage(ResManager.loadKDString("删除出错。", "ArchiveConfigListPlugin_1",
							"bos-cbs-plugin"), String.join("\n", errMsgList), MessageTypes.Default);
					e.setCancel(true);
					return;
				}
			}
			for (ListSelectedRow selectedRow : listSelectedData) {
				Long id = (Long) selectedRow.getPrimaryKeyValue();
				// Detail deletion happens here, before the delete itself runs. Its failures are
				// only logged, so they never cancel the operation.
				try {
					if (ArchiveDetailUpgradUtil.isUpgraded()) {
						DynamicObject queryObj = BusinessDataServiceHelper.loadSingle(id, "bos_cbs_archi_config");
						ArchiveDetailRepository.get().deleteDetail(queryObj.getString("number"));
					}
				} catch (Exception exception) {
					logger.error("delete detail error", exception);
				}

			}
		}

		if ("enable".equals(operateKey)) {
			ListSelectedRowCollection listSelectedData = e.getListSelectedData();
			List<String> numbers = new ArrayList<>(listSelectedData.size());
			for (ListSelectedRow selectedRow : listSelectedData) {
				Long id = (Long) selectedRow.getPrimaryKeyValue();
				DynamicObject queryObj = BusinessDataServiceHelper.loadSingle(id, "bos_cbs_archi_config");
				String number = queryObj.getString("number");
				DynamicObject database = queryObj.getDynamicObject("group");
				// A missing archive database group marks the operation cancelled, but the loop
				// does not return. Every row without a group gets its own notification, and the
				// detail deletion below runs only when no row was refused.
				if (Objects.isNull(database)) {
					this.getView().showTipNotification(
							String.format(ResManager.loadKDString("%s请先关联归档库，再启用归档规则。",
									"ArchiveConfigListPlugin_2", "bos-cbs-plugin"), number));
					e.setCancel(true);
				}
				numbers.add(number);
			}
			if (e.isCancel()) {
				return;
			}
			for (String number : numbers) {
				try {
					if (ArchiveDetailUpgradUtil.isUpgraded()) {
						ArchiveDetailRepository.get().deleteDetail(number);
					}
				} catch (Exception exception) {
					logger.error("delete detail error", exception);
				}
			}
		}
	}

	@Override
	public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
		OperationResult operationResult = afterDoOperationEventArgs.getOperationResult();
		if (operationResult != null) {
			// billNos maps primary key to configuration number. Success keys are converted through
			// toString to Long, so both Long and String keys match.
			Map<Object, String> billNos = afterDoOperationEventArgs.getOperationResult().getBillNos();
			List<Long> successPkIds = afterDoOperationEventArgs.getOperationResult().getSuccessPkIds().stream()
					.map(id -> Long.parseLong(id.toString())).collect(Collectors.toList());
			String operateKey = afterDoOperationEventArgs.getOperateKey();
			if ("disable".equals(operateKey) || "delete".equals(operateKey) || "enable".equals(operateKey)) {
				for (Long successPkId : successPkIds) {
					this.clearArchiDetail(successPkId);
				}

			}
			// Capacity is a rough estimate of 128 characters per succeeded row.
			StringBuilder opDesc = new StringBuilder(successPkIds.size() * 128);
			if (!successPkIds.isEmpty()) {
				opDesc.append("ArchiveId:\tArchiveConfigNumber:\n");
				// Only entries whose key succeeded are logged. For example, if ids 1 and 2 were
				// chosen and only 1 succeeded, the text is the header line plus "1\t" followed by
				// its number.
				billNos.forEach((k, v) -> {
					if (successPkIds.contains(Long.parseLong(k.toString()))) {
						opDesc.append(k).append('\t').append(v).append('\n');
					}
				});
			}
			// The text is non-empty only when at least one key succeeded, so failed operations
			// write no log.
			if (opDesc.length() > 0) {
				ListShowParameter showParameter = (ListShowParameter) this.getView().getFormShowParameter();
				ArchiveOperateLog.insertOperateLog(afterDoOperationEventArgs, showParameter.getBillFormId(),
						showParameter.getCaption(), opDesc.toString(), this.getView(), true);
			}
		}
	}

	/**
	 * Called once per succeeded id. Exceptions are caught and logged here, so one failing id does
	 * not stop the loop for the others.
	 */
	private void clearArchiDetail(Long id) {
		try {
			DynamicObject queryObj = BusinessDataServiceHelper.loadSingle(id, "bos_cbs_archi_config");
			String entityNumber = queryObj.getString("number");
			if (ArchiveDetailUpgradUtil.isUpgraded()) {
				ArchiveDetailRepository.get().deleteDetail(entityNumber);
			}
		} catch (Exception exception) {
			logger.error("delete detail error", exception);
		}

	}

}
