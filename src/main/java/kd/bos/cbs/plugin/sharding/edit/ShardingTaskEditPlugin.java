/*
 * Drives the form that monitors and controls one sharding task (sharding enable, index move,
 * archive move or unarchive move), keyed by the loaded record's primary key. Each progress bar
 * tick runs onProgress. It reads the moved and total record counts from bos_cbs_shard_task,
 * redraws the three-step wizard, reloads the status fields into the model and refreshes the
 * embedded task list, whose rows get a per-shard percentage from the custom list data provider.
 * Toolbar clicks retry, pause, continue or terminate the task by updating progress rows,
 * split-task rows and the task row. Terminate first asks for confirmation, then drops the process
 * tables, restores config statuses and waits for cluster nodes to confirm the read-write notice.
 */
package kd.bos.cbs.plugin.sharding.edit;

import com.alibaba.fastjson.JSONObject;

import java.math.BigDecimal;
import java.util.EventObject;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.TimeUnit;

import kd.bos.bill.OperationStatus;
import kd.bos.cbs.plugin.sharding.common.constant.Const;
import kd.bos.cbs.plugin.sharding.common.entity.ComboDate;
import kd.bos.cbs.plugin.sharding.common.util.ShardingStrategyFormUtils;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.sharding.ShardingManager;
import kd.bos.db.sharding.tablerw.DBTableRWNotifier;
import kd.bos.db.sharding.tablerw.ZKWatichConfirmNotifier;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.BizDataEventArgs;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.container.Wizard;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.Label;
import kd.bos.form.control.ProgressBar;
import kd.bos.form.control.StepsOption;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.ProgressEvent;
import kd.bos.form.control.events.ProgresssListener;
import kd.bos.form.control.events.StepEvent;
import kd.bos.form.control.events.WizardStepsListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeCreateListDataProviderArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.events.SetFilterListener;
import kd.bos.form.field.TextEdit;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.inte.api.IInteService;
import kd.bos.list.BillList;
import kd.bos.list.events.CreateListDataProviderListener;
import kd.bos.mvc.list.ListDataProvider;
import kd.bos.orm.ORM;
import kd.bos.orm.impl.ORMConfiguration;
import kd.bos.orm.query.QFilter;
import kd.bos.service.ServiceFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.util.StringUtils;
import kd.bos.xdb.entity.ShardArchiEntity;
import kd.bos.xdb.entity.ShardFastIndexConfigEntity;
import kd.bos.xdb.entity.ShardTaskEntity;
import kd.bos.xdb.enums.ShardArchiStatusEnum;
import kd.bos.xdb.enums.ShardConfigStatusEnum;
import kd.bos.xdb.enums.ShardFastIndexStatusEnum;
import kd.bos.xdb.enums.ShardTaskNodeEnum;
import kd.bos.xdb.enums.ShardTaskStatusEnum;
import kd.bos.xdb.enums.ShardTaskTypeEnum;
import kd.bos.xdb.enums.ShardTaskWarningStatusEnum;
import kd.bos.xdb.exception.ExceptionUtil;
import kd.bos.xdb.repository.ShardArchiRepository;
import kd.bos.xdb.repository.ShardConfigRepository;
import kd.bos.xdb.repository.ShardFastIndexConfigRepository;
import kd.bos.xdb.repository.ShardLogRepository;
import kd.bos.xdb.repository.ShardProgressRepository;
import kd.bos.xdb.repository.ShardSplitTaskRepository;
import kd.bos.xdb.repository.ShardTaskRepository;
import kd.bos.xdb.service.ShardTaskService;
import kd.bos.xdb.service.ShardingTerminateServiceHelper;
import kd.bos.xdb.task.progress.MainProgress;

/**
 * 任务编辑插件.
 */
public class ShardingTaskEditPlugin extends AbstractFormPlugin
		implements Const, ProgresssListener, SetFilterListener, CreateListDataProviderListener, WizardStepsListener {

	/**
	 * Multiplier that turns a record ratio into a percentage in the list data provider, and also
	 * the value a rounded percentage is compared with before its fraction digit is dropped.
	 */
	private static final BigDecimal HUNDRED = new BigDecimal(100);
	/**
	 * Percent sign, placed before the number for right-to-left languages and after it otherwise.
	 */
	private static final String PERCENT = "%";

	/**
	 * Registers a package-data hook on the entry grid so that the archicondi text cell, which
	 * holds a JSON ComboDate, is shown as that object's description instead of raw JSON; empty
	 * values are left as they are.
	 */
	@Override
	public void initialize() {
		EntryGrid entryGrid = this.getView().getControl("entryentity");
		entryGrid.addPackageDataListener(e -> {
			if (e.getSource() instanceof TextEdit
					&& "archicondi".equals(((TextEdit) e.getSource()).getFieldKey())
					&& !StringUtils.isEmpty(e.getFormatValue().toString())) {
				// Only the formatted display value is replaced here; the code never writes back to
				// the model value.
				ComboDate comboDate = JSONObject.parseObject(e.getFormatValue().toString(), ComboDate.class);
				e.setFormatValue(comboDate.toDesc());
			}
		});
		super.initialize();
	}

	/**
	 * Wires four controls: the embedded task list (filter and data provider), the progress bar
	 * whose ticks call onProgress, the tbmain toolbar whose clicks reach itemClick, and the wizard
	 * whose step clicks reach update.
	 */
	@Override
	public void registerListener(EventObject e) {
		BillList taskList = this.getControl("task_billlistap");
		taskList.addSetFilterListener(this);
		taskList.addCreateListDataProviderListener(this);
		ProgressBar progressbar = this.getControl("progressbarap");
		progressbar.addProgressListener(this);
		this.addItemClickListeners("tbmain");
		Wizard wizard = this.getControl("wizardap");
		wizard.addWizardStepsListener(this);
	}

	/**
	 * Dispatches the toolbar buttons. Retry, pause and continue each update the progress rows and
	 * split-task rows before the task row itself. Each treats the task row's update count as an
	 * optimistic-lock check: zero means the stored status no longer allowed the change.
	 */
	@Override
	public void itemClick(ItemClickEvent evt) {
		String itemKey = evt.getItemKey();
		IDataModel model = getModel();
		IFormView view = this.getView();
		// 关闭当前页面.
		if ("bar_close".equals(itemKey)) {
			// Values that onProgress and the buttons write into the model would otherwise leave it
			// flagged as changed when close runs.
			model.setDataChanged(false);
			view.invokeOperation("close");
			// 任务刷新.
		} else if ("bar_refresh".equals(itemKey)) {
			// 提交任务操作按钮变更事务.
			ShardTaskService.get().submitChangeTask(itemKey);
			// 任务重试.
		} else if ("bar_retry".equals(itemKey)) {
			// 提交任务操作按钮变更事务.
			ShardTaskService.get().submitChangeTask(itemKey);
			// Retry is allowed only from EXECUTING or PAUSE; for any other status the click does
			// nothing beyond the submitChangeTask call above.
			String taskStatus = (String) model.getValue("taskstatus");
			// 仅暂停或执行中的任务可重试
			if (taskStatus.equals(ShardTaskStatusEnum.EXECUTING.getKey()) ||
					taskStatus.equals(ShardTaskStatusEnum.PAUSE.getKey())) {
				// 获取实体名称.
				String entityNumber = (String) model.getValue("entitynumber");
				// 获取分库配置锁.
				Boolean lockValid = ShardingStrategyFormUtils.shardingLock(null, entityNumber);
				// Null and false from shardingLock both stop the retry before any row is changed.
				// Only true lets it continue, and that path always reaches
				// releaseShardingConfigLock and the refresh below.
				if (lockValid == null) {
					view.showErrorNotification(ResManager.loadKDString("ZK曾中断，未正确释放锁，请等待释放或请进monitor解锁。",
							"ShardingTaskEditPlugin_9", "bos-cbs-plugin"));
					return;
				}
				if (!lockValid) {
					view.showTipNotification(ResManager.loadKDString("任务正常执行中，操作无效。",
							"ShardingTaskEditPlugin_4", "bos-cbs-plugin"));
					return;
				}
				DynamicObject dataEntity = model.getDataEntity();
				long pkValue = (long) dataEntity.getPkValue();
				// 重置task下的shard_progress为未执行.
				ShardProgressRepository.get().setProgressUnexecuted(pkValue);
				// 重置task下的shard_split_task为未执行.
				ShardSplitTaskRepository.get().setSplitTaskUnexecuted(pkValue);
				// 重置当前task为未执行.
				int ret = ShardTaskRepository.get().setTaskUnexecuted(pkValue);
				// When the task row was reset, the monitor gets the table's pause flag: a task
				// that was EXECUTING is unpaused (false), and a PAUSE task stays paused (true). A
				// zero count only skips this notice; the lock release and the refresh still run.
				if(ret > 0) {
					// The monitor is addressed by the table alias of the task's entity, not by the
					// entity number.
					IDataEntityType dt = ORM.create().getDataEntityType((String) model.getValue("entitynumber"));
					if (taskStatus.equals(ShardTaskStatusEnum.EXECUTING.getKey())) {
						// 通知监控程序任务继续.
						ShardingManager.get().notifyLimitTaskPaused(false,dt.getAlias());
					} else {
						// 通知监控程序任务暂停.
						ShardingManager.get().notifyLimitTaskPaused(true,dt.getAlias());
					}
					// 提示任务重启.
					view.showTipNotification(ResManager.loadKDString("已执行重试操作，正在通知任务重启。",
							"ShardingTaskEditPlugin_3", "bos-cbs-plugin"));
				}
				// 释放分库配置锁.
				ShardingStrategyFormUtils.releaseShardingConfigLock();
				// 页面重新加载数据.
				view.invokeOperation("refresh");
			}
		} else {
			// Pause, continue and terminate all act on the task identified by this primary key.
			DynamicObject dataEntity = model.getDataEntity();
			long pkValue = (long) dataEntity.getPkValue();
			// 迁移进度条.
			ProgressBar progressbar = this.getControl("progressbarap");
			ORM orm = ORM.create();// 获取orm框架
			// 任务暂停.
			if ("bar_pause".equals(itemKey)) {
				// 提交任务操作按钮变更事务.
				ShardTaskService.get().submitChangeTask(itemKey);
				// 获取分库配置锁.
				Boolean lockValid = ShardingStrategyFormUtils.shardingLock(null, (String) model.getValue("entitynumber"));
				// Pause reads the lock result differently from retry. Null stops with an error.
				// True means the lock could be taken, so pause is refused and the lock released at
				// once. Only false lets the pause go ahead, and this path releases no lock.
				if (lockValid == null) {
					view.showErrorNotification(ResManager.loadKDString("ZK曾中断，未正确释放锁，请等待释放或请进monitor解锁。",
							"ShardingTaskEditPlugin_9", "bos-cbs-plugin"));
					return;
				}
				if (lockValid) {
					view.showErrorNotification(ResManager.loadKDString("节点已被重启，请点击重试按钮建立分片连接。",
							"ShardingTaskEditPlugin_6", "bos-cbs-plugin"));
					// 释放分库配置锁.
					ShardingStrategyFormUtils.releaseShardingConfigLock();
					return;
				}
				// shard_split_task状态改为暂停.
				ShardSplitTaskRepository.get().setSplitTaskPause(pkValue);
				// shard_progress状态改为暂停.
				ShardProgressRepository.get().setProgressPause(pkValue);
				// 当前task状态改为暂停.
				int success = ShardTaskRepository.get().setTaskPause(pkValue);
				// A zero count means the task row no longer matched, so the model keeps its status
				// and only a refresh hint is shown; the split-task and progress rows stay as
				// updated above.
				if (success > 0) {
					// 任务状态改为暂停
					model.setValue("taskstatus", ShardTaskStatusEnum.PAUSE.getKey());
					// 通知监控程序任务暂停.
					IDataEntityType dt = orm.getDataEntityType((String) model.getValue("entitynumber"));
					ShardingManager.get().notifyLimitTaskPaused(true,dt.getAlias());
				// 乐观锁
				} else {
					view.showTipNotification(ResManager.loadKDString("操作无效，任务状态已变更，请刷新页面。",
							"ShardingTaskEditPlugin_7", "bos-cbs-plugin"));
				}
				// 任务继续.
			} else if ("bar_continue".equals(itemKey)) {
				// shard_split_task状态改为继续.
				ShardSplitTaskRepository.get().setSplitTaskContinue(pkValue);
				// shard_progress状态改为继续.
				ShardProgressRepository.get().setProgressContinue(pkValue);
				// 当前task状态改为继续.
				int success = ShardTaskRepository.get().setTaskContinue(pkValue);
				// 乐观锁
				if (success > 0) {
					// Continue clears any warning, puts the task back to UNEXECUTED and unpauses
					// the table, then starts the progress bar again in case onProgress had stopped
					// it.
					model.setValue("warningstatus", ShardTaskWarningStatusEnum.NORMAL.getKey());
					model.setValue("taskstatus", ShardTaskStatusEnum.UNEXECUTED.getKey());
					// 通知监控程序任务继续.
					IDataEntityType dt = orm.getDataEntityType((String) model.getValue("entitynumber"));
					ShardingManager.get().notifyLimitTaskPaused(false,dt.getAlias());
					// 迁移进度条.
					progressbar.start();
				} else {
					view.showTipNotification(ResManager.loadKDString("操作无效，任务状态已变更，请刷新页面。",
							"ShardingTaskEditPlugin_7", "bos-cbs-plugin"));
				}
				// 提交任务操作按钮变更事务.
				ShardTaskService.get().submitChangeTask(itemKey);
				// 任务终止.
			} else if ("bar_terminate".equals(itemKey)) {
				// Terminate only asks for confirmation here. The callback id chosen below tells
				// confirmCallBack and terminalTask which clean-up branch to run, so every id set
				// here must match a branch in terminalTask.
				String taskType = (String) model.getValue("tasktype");
				String confirmTip;
				ConfirmCallBackListener confirmCallBackListener;
				if (ShardTaskTypeEnum.MOVEINDEX == ShardTaskTypeEnum.from(taskType)) {
					confirmTip = ResManager.loadKDString("终止操作后，索引迁移过程所有中间表都会被删除，是否确认？",
							"ShardingTaskEditPlugin_11", "bos-cbs-plugin");
					confirmCallBackListener = new ConfirmCallBackListener("terminateMoveIndex");
				} else if (ShardTaskTypeEnum.SHARDARCHIVE == ShardTaskTypeEnum.from(taskType)
						|| ShardTaskTypeEnum.SHARDUNARCHIVE == ShardTaskTypeEnum.from(taskType)) {
					// 判断当前进度是否可终止.
					ShardTaskEntity taskEntity = ShardTaskRepository.get().loadTask(pkValue);
					// Archive and unarchive tasks are checked first. The main progress, built from
					// the task id, entity number and progress sign, tells whether the current
					// stage can still be stopped; if it cannot, no confirmation is shown.
					MainProgress mainProgress = MainProgress.of(taskEntity.getId(), taskEntity.getEntitynumber(), taskEntity.getProgresssign());
					if (!mainProgress.isTerminable()) {
						String tip = ResManager.loadKDString("任务当前进度已无法终止。", "ShardingTaskEditPlugin_18", "bos-cbs-plugin");
						getView().showMessage(tip);
						return;
					}
					confirmTip = ResManager.loadKDString("终止操作后，分库迁移过程所有中间表都会被删除，是否确认？",
							"ShardingTaskEditPlugin_17", "bos-cbs-plugin");
					// Both archive directions share one prompt; the id tells them apart:
					// terminateShardArchi for SHARDARCHIVE, terminateShardUnarchi otherwise.
					confirmCallBackListener = new ConfirmCallBackListener(ShardTaskTypeEnum.SHARDARCHIVE
							== ShardTaskTypeEnum.from(taskType) ? "terminateShardArchi" : "terminateShardUnarchi");
				} else if (ShardTaskTypeEnum.SHARDENABLE_LOG == ShardTaskTypeEnum.from(taskType)) {
					// SHARDENABLE_LOG gets its own id so that termination expects the config in
					// ENABLING_LOG rather than ENABLING; every other type falls through to
					// terminateSharding.
					confirmTip = ResManager.loadKDString("终止操作后分片过程所有中间表都会被删除，是否确认？",
							"ShardingTaskEditPlugin_5", "bos-cbs-plugin");
					confirmCallBackListener = new ConfirmCallBackListener("terminateShardingLog");
				} else {
					confirmTip = ResManager.loadKDString("终止操作后分片过程所有中间表都会被删除，是否确认？",
							"ShardingTaskEditPlugin_5", "bos-cbs-plugin");
					confirmCallBackListener = new ConfirmCallBackListener("terminateSharding");
				}
				// Nothing changes until the user answers; the answer arrives in confirmCallBack
				// carrying this listener's id.
				view.showConfirm(confirmTip, MessageBoxOptions.YesNo, ConfirmTypes.Default, confirmCallBackListener);
			}
		}
	}

	/**
	 * After a refresh operation, sends the client a setGridFilter command for the task list with
	 * an empty filter array, clearing any filter set on the client grid.
	 */
	@Override
	public void afterDoOperation(AfterDoOperationEventArgs e) {
		String operateKey = e.getOperateKey();
		if ("refresh".equals(operateKey)) {
			this.getView().executeClientCommand("setGridFilter", new Object[] {"task_billlistap", new Object[0]});
		}
	}

	/**
	 * Runs only on a Yes answer. The progress, split-task and task rows are marked terminated
	 * first. A zero task update shows the refresh hint and stops there; otherwise the clean-up
	 * reloads the task, resolves its table alias and hands the callback id to terminalTask.
	 */
	@Override
	public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
		super.confirmCallBack(messageBoxClosedEvent);
		if (messageBoxClosedEvent.getResult() == MessageBoxResult.Yes) {
			IDataModel model = getModel();
			long pkValue = (Long) model.getDataEntity().getPkValue();
			// shard_progress状态改为终止.
			ShardProgressRepository.get().setProgressTerminated(pkValue);
			// shard_split_task状态改为终止.
			ShardSplitTaskRepository.get().setSplitTaskTerminated(pkValue);
			// 当前task状态改为终止.
			int success = ShardTaskRepository.get().setTaskTerminated(pkValue);
			if (success <= 0) {
				this.getView().showTipNotification(ResManager.loadKDString("操作无效，任务状态已变更，请刷新页面。",
						"ShardingTaskEditPlugin_7", "bos-cbs-plugin"));
				return;
			}
			ShardTaskEntity taskEntity = ShardTaskRepository.get().loadTask(pkValue);
			String entityNumber = taskEntity.getEntitynumber();
			// The entity's alias serves as the table name in the read-write and pause
			// notifications sent during termination.
			String tableName = ORMConfiguration.innerGetDataEntityType(entityNumber, null).getAlias();
			terminalTask(messageBoxClosedEvent.getCallBackId(), taskEntity, tableName, entityNumber);
		}
	}

	/**
	 * Undoes a terminated task according to the callback id, then runs a shared tail. Each branch
	 * drops that task type's process tables and asks ShardingManager to lift the table's
	 * read-write limit for its move kind (datamove, indexmove, archivemove or unarchivemove). It
	 * then stores the returned mark on the config. The tail reloads the sharding config on the
	 * cluster, unpauses the table, logs the termination, waits for nodes to confirm the mark and
	 * sets the model status to TERMINATED. An unmatched id skips every branch and leaves the mark
	 * empty.
	 */
	public void terminalTask(String callBackId, ShardTaskEntity taskEntity, String tableName, String entityNumber) {
		String rwMark = "";
		if (callBackId.equals("terminateSharding")) {
			ShardingTerminateServiceHelper.dropShardingProcessTable(taskEntity);
			// 配置状态改为未启用
			ShardConfigRepository.get().setConfigstatus(taskEntity.getConfigid(), ShardConfigStatusEnum.ENABLING,
					ShardConfigStatusEnum.DISABLE);
			// 通知任务关联字段允许修改
			rwMark = ShardingManager.get().notifyLimitTableRW(tableName, true, "datamove");
			// The config has just moved from ENABLING to DISABLE, so the mark is written with
			// DISABLE. In every branch, the status given to setConfigRWmark matches the config
			// status at that step of the sequence.
			ShardConfigRepository.get().setConfigRWmark(taskEntity.getConfigid(), rwMark, ShardConfigStatusEnum.DISABLE);
		} else if (callBackId.equals("terminateShardingLog")) {
			// Same steps as terminateSharding; only the expected old config status differs,
			// ENABLING_LOG instead of ENABLING.
			ShardingTerminateServiceHelper.dropShardingProcessTable(taskEntity);
			// 配置状态改为未启用
			ShardConfigRepository.get().setConfigstatus(taskEntity.getConfigid(), ShardConfigStatusEnum.ENABLING_LOG,
					ShardConfigStatusEnum.DISABLE);
			// 通知任务关联字段允许修改
			rwMark = ShardingManager.get().notifyLimitTableRW(tableName, true, "datamove");
			ShardConfigRepository.get().setConfigRWmark(taskEntity.getConfigid(), rwMark, ShardConfigStatusEnum.DISABLE);
		} else if (callBackId.equals("terminateMoveIndex")) {
			// The fast-index config below is loaded before this branch writes anything, so the
			// last and current fast index passed to resetFastIndex are the values read before
			// termination changed them.
			ShardingTerminateServiceHelper.dropMoveIndexProcessTable(taskEntity);
			// 通知任务关联字段允许修改
			rwMark = ShardingManager.get().notifyLimitTableRW(tableName, true, "indexmove");

			// 设置索引配置读写标记
			ShardFastIndexConfigEntity fastIndexConfigEntity = ShardFastIndexConfigRepository.get()
					.loadFastIndexConfig(taskEntity.getConfigid());
			// The fast-index config gets the mark while it is still ENABLING, and only afterwards
			// moves from ENABLING to CONFIGURABLE.
			ShardFastIndexConfigRepository.get().setFastIndexConfigRWMark(taskEntity.getConfigid(), rwMark,
					ShardFastIndexStatusEnum.ENABLING);
			// 索引配置状态改为可配置
			ShardFastIndexConfigRepository.get().setFastIndexConfigStatus(taskEntity.getConfigid(),
					ShardFastIndexStatusEnum.ENABLING, ShardFastIndexStatusEnum.CONFIGURABLE);

			// 回滚索引
			ShardFastIndexConfigRepository.get().resetFastIndex(taskEntity.getConfigid(),
					fastIndexConfigEntity.getLastFastIndex(), fastIndexConfigEntity.getFastIndex());

			// 分片配置状态改为已启用
			ShardConfigRepository.get().setConfigRWmark(fastIndexConfigEntity.getConfigId(), rwMark,
					ShardConfigStatusEnum.MOVEINDEX);
			// The sharding config is reached through the fast-index config's configId; it moves
			// from MOVEINDEX back to ENABLE after it has received the mark.
			ShardConfigRepository.get().setConfigstatus(fastIndexConfigEntity.getConfigId(),
					ShardConfigStatusEnum.MOVEINDEX, ShardConfigStatusEnum.ENABLE);

		} else if (callBackId.equals("terminateShardArchi")) {
			// Archive move mirrors the index-move branch on the archive config. The mark is
			// written while the config is ENABLING, then the config moves from ENABLING to
			// CONFIGURABLE. Then the linked sharding config gets the mark and moves from
			// ARCHIVEMOVE to ENABLE.
			ShardingTerminateServiceHelper.dropArchiveMoveProcessTable(taskEntity);
			// 通知任务关联字段允许修改
			rwMark = ShardingManager.get().notifyLimitTableRW(tableName, true, "archivemove");
			ShardArchiEntity shardArchiEntity = ShardArchiRepository.get().loadShardArchi(taskEntity.getConfigid());
			// 设置归档配置读写标记
			ShardArchiRepository.get().setShardArchiRWMark(taskEntity.getConfigid(), rwMark,
					ShardArchiStatusEnum.ENABLING);
			// 归档配置状态改为可配置
			ShardArchiRepository.get().setShardArchiStatus(taskEntity.getConfigid(),
					ShardArchiStatusEnum.ENABLING, ShardArchiStatusEnum.CONFIGURABLE);
			// 分片配置状态改为已启用
			ShardConfigRepository.get().setConfigRWmark(shardArchiEntity.getConfigId(), rwMark,
					ShardConfigStatusEnum.ARCHIVEMOVE);
			ShardConfigRepository.get().setConfigstatus(shardArchiEntity.getConfigId(),
					ShardConfigStatusEnum.ARCHIVEMOVE, ShardConfigStatusEnum.ENABLE);
		} else if (callBackId.equals("terminateShardUnarchi")) {
			// Unarchive move writes no read-write mark on the archive config, only its ENABLING to
			// CONFIGURABLE change; the linked sharding config gets the mark and moves from
			// UNARCHIVEMOVE to ENABLE.
			ShardingTerminateServiceHelper.dropUnArchiveMoveProcessTable(taskEntity);
			// 通知任务关联字段允许修改
			rwMark = ShardingManager.get().notifyLimitTableRW(tableName, true, "unarchivemove");
			ShardArchiEntity shardArchiEntity = ShardArchiRepository.get().loadShardArchi(taskEntity.getConfigid());
			// 归档配置状态改为可配置
			ShardArchiRepository.get().setShardArchiStatus(taskEntity.getConfigid(),
					ShardArchiStatusEnum.ENABLING, ShardArchiStatusEnum.CONFIGURABLE);
			// 分片配置状态改为已启用
			ShardConfigRepository.get().setConfigRWmark(shardArchiEntity.getConfigId(), rwMark,
					ShardConfigStatusEnum.UNARCHIVEMOVE);
			ShardConfigRepository.get().setConfigstatus(shardArchiEntity.getConfigId(),
					ShardConfigStatusEnum.UNARCHIVEMOVE, ShardConfigStatusEnum.ENABLE);
		}
		// 通知集群重新加载分片配置.
		ShardingManager.get().notifyReloadShardingConfig(entityNumber);
		// 取消限制栏。
		ShardingManager.get().notifyLimitTaskPaused(false,tableName);
		// 写任务操作日志.
		ShardLogRepository.get().insertOperationLog(taskEntity.getId(), entityNumber, ResManager.loadKDString(
				"任务已成功终止，配置状态已更改为可配置。", "ShardingTaskEditPlugin_12", "bos-cbs-plugin"), "MoveIndexTerminal");
		// 确认集群节点已收到读写通知.
		confirmNotifierCluster(entityNumber, tableName, rwMark);
		// 刷新状态栏
		this.getModel().setValue("taskstatus", ShardTaskStatusEnum.TERMINATED.getKey());
		// 提示
		this.getView().showTipNotification(ResManager.loadKDString("任务终止成功。",
				"ShardingTaskEditPlugin_8", "bos-cbs-plugin"));

	}

	private void secondSleep(long second) {
		try {
			TimeUnit.SECONDS.sleep(second);
		} catch (InterruptedException e) {
			throw ExceptionUtil.wrap(e);
		}
	}

	/**
	 * Checks up to three times whether every cluster node has confirmed the read-write mark for
	 * the table. After a failed check it sends the config reload notice again and waits one
	 * second. After the third failure it returns normally, so terminalTask still reports success.
	 * An interrupt is rethrown as a runtime exception.
	 */
	private void confirmNotifierCluster(String entityNumber, String tableName, String rwMark) {
		int n = 3;
		// With n starting at 3, n-- > 0 gives exactly three passes, with n at 3, 2 and 1 when
		// tested.
		while (n-- > 0) {
			ZKWatichConfirmNotifier confirmNotifier = DBTableRWNotifier.confirmNotifierTableRW(entityNumber, tableName, rwMark);
			boolean confirmAll = confirmNotifier.isConfirmAll();
			if (confirmAll) {
				break;
			}
			ShardingManager.get().notifyReloadShardingConfig(entityNumber);
			try {
				Thread.sleep(1000L);
			} catch (InterruptedException e) {
				throw ExceptionUtil.asRuntimeException(e);
			}
		}
	}

	/**
	 * Restricts the embedded task list to rows whose entitynumber equals this task's and whose
	 * task field is this task's primary key.
	 */
	@Override
	public void setFilter(SetFilterEvent setFilterEvent) {
		// 任务列表设置过滤条件.
		DynamicObject dataEntity = this.getModel().getDataEntity();
		Object taskID = dataEntity.getPkValue();
		String entityNumber = dataEntity.getString("entitynumber");
		setFilterEvent.getCustomQFilters()
				.add(new QFilter("entitynumber", "=", entityNumber).and(new QFilter("task", "=", taskID)));
	}

	/**
	 * Sets the same entitynumber and task filter as setFilter directly on the list control before
	 * data is bound.
	 */
	@Override
	public void beforeBindData(EventObject e) {
		IFormView view = this.getView();
		IDataModel model = this.getModel();
		DynamicObject dataEntity = model.getDataEntity();
		BillList taskList = view.getControl("task_billlistap");
		Object taskID = dataEntity.getPkValue();
		String entityNumber = dataEntity.getString("entitynumber");
		taskList.setFilter(
				new QFilter("entitynumber", "=", entityNumber).and(new QFilter("task", "=", taskID)));
		taskList.addCreateListDataProviderListener(this);
	}

	/**
	 * Draws the wizard from the loaded model once, then starts the progress bar; from then on
	 * every tick runs onProgress until onProgress stops the bar.
	 */
	@Override
	public void afterBindData(EventObject e) {
		ProgressBar progressbar = this.getControl("progressbarap");
		// 引导步骤显示.
		guideStepDisplay();
		// 开启进度条.
		progressbar.start();
	}

	/**
	 * In ADDNEW status the form shows a message and closes, so a task can never be created from a
	 * blank form; per the message, tasks come from enabling a configuration.
	 */
	@Override
	public void createNewData(BizDataEventArgs e) {
		IFormView view = this.getView();
		OperationStatus status = view.getFormShowParameter().getStatus();
		if (status == OperationStatus.ADDNEW) {
			view.showMessage(ResManager.loadKDString("不能凭空创建任务，请从配置中启用。", "ShardingTaskEditPlugin_1",
					"bos-cbs-plugin"));
			view.close();
		}
	}

	// 迁移进度条.
	@Override
	public void onProgress(ProgressEvent progressEvent) {
		// 引导步骤显示.
		guideStepDisplay();
		// The wizard above was drawn from model values left by the previous tick; the database
		// values that refreshTaskModel loads at the end appear on the next tick.
		IDataModel model = getModel();
		// 是否是启用任务，用来修改进度条文言.
		String taskType = (String) model.getValue("tasktype");
		boolean isToEnable = ShardTaskTypeEnum.SHARDENABLE.getKey().equals(taskType);
		ProgressBar progressbar = this.getControl("progressbarap");
		// The bar keeps running while the status is EXECUTING, UNEXECUTED, PAUSE or empty; any
		// other status stops it after this tick's update.
		String taskStatus = (String) model.getValue("taskstatus");
		// 仍启用中
		boolean progressStart = ShardTaskStatusEnum.EXECUTING.getKey().equals(taskStatus)
				|| ShardTaskStatusEnum.UNEXECUTED.getKey().equals(taskStatus)
				|| ShardTaskStatusEnum.PAUSE.getKey().equals(taskStatus) || StringUtils.isEmpty(taskStatus);
		// 执行成功
		boolean isSuccess = ShardTaskStatusEnum.SUCCESS.getKey().equals(taskStatus);
		// 获取当前迁移进度信息
		Map<String, Long> currentMovingProgress = getCurrentMovingProgress();
		// 当执行成功时，进度条为100
		if (isSuccess) {
			// SUCCESS always shows 100. Otherwise a computed 100 is shown as 99, so a full bar
			// appears only for a finished task: 1000 of 1000 records moved while still EXECUTING
			// shows 99.
			progressEvent.setProgress(100);
		} else {
			int progress = currentMovingProgress.get("progress").intValue();
			// 未成功时进度不显示为100
			if (progress == 100) {
				progressEvent.setProgress(progress - 1);
			} else {
				progressEvent.setProgress(progress);
			}
		}

		// 加载当前迁移数据量/当前表总数据量.
		Label label = this.getControl("label_desc");
		// The label shows moved/total from the same query as the bar, for example 250/1000; only
		// SHARDENABLE tasks use the wording that mentions the header table.
		label.setText((isToEnable
				? ResManager.loadKDString("已迁移数据量/表头总数据量：", "ShardingTaskEditPlugin_2", "bos-cbs-plugin")
				: ResManager.loadKDString("已迁移数据量/总数据量：", "ShardingTaskEditPlugin_10", "bos-cbs-plugin"))
				+ currentMovingProgress.get("moving_record") + "/" + currentMovingProgress.get("total_record"));
		// 任务不再执行时停止进度条
		if (!progressStart) {
			progressbar.stop();
		}
		// 用数据库状态覆盖模型状态.
		refreshTaskModel();
		// 刷新任务列表.
		BillList taskList = this.getView().getControl("task_billlistap");
		// Refreshing the list runs the per-shard rows through the provider from
		// createListDataProvider again, so their percentages follow the task.
		taskList.refresh();
	}

	/**
	 * Reads moving_record and total_record for this task from bos_cbs_shard_task and returns them,
	 * with a whole-number percentage, under the keys moving_record, total_record and progress. A
	 * missing row counts as zero records, and a zero total gives progress 0 instead of a division
	 * by zero. The percentage is truncated, not rounded: 2 of 3 gives 66.66, stored as 66.
	 */
	private Map<String, Long> getCurrentMovingProgress() {
		final Map<String, Long> ret = new HashMap<>(3);
		IDataModel model = getModel();
		final Object pkValue = model.getDataEntity().getPkValue();
		final Object entityNumber = model.getDataEntity().get("entitynumber");
		QFilter qf = new QFilter("entitynumber", "=", entityNumber);
		qf.and("id", "=", pkValue);
		DynamicObject dyObj = BusinessDataServiceHelper.loadSingle("bos_cbs_shard_task",
				"moving_record,total_record", qf.toArray());
		// 当前表迁移数据量.
		long movingRecord = 0;
		// 当前表总数据量.
		long totalRecord = 0;
		if (Objects.nonNull(dyObj)) {
			movingRecord = dyObj.getLong("moving_record");
			totalRecord = dyObj.getLong("total_record");
		}
		ret.put("moving_record", movingRecord);
		ret.put("total_record", totalRecord);
		// 当总量为零时，直接返回0
		if (totalRecord == 0) {
			ret.put("progress", 0L);
			return ret;
		}
		ret.put("progress", (long) ((movingRecord * 100.0) / totalRecord));
		return ret;
	}

	// 重新加载数据.
	private void refreshTaskModel() {
		// Overwrites warningstatus, taskstatus, tasknode and COUNT in the model with the stored
		// task row, so that status changes made elsewhere reach the form and the next
		// guideStepDisplay.
		IDataModel model = getModel();
		final Object pkValue = model.getDataEntity().getPkValue();
		final DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingle(pkValue, "bos_cbs_shard_task");
		model.setValue("warningstatus", dynamicObject.getString("warningstatus"));
		model.setValue("taskstatus", dynamicObject.getString("taskstatus"));
		model.setValue("tasknode", dynamicObject.getString("tasknode"));
		model.setValue("COUNT", dynamicObject.getString("COUNT"));
	}

	// 引导步骤显示.
	private void guideStepDisplay() {
		// Sets the wizard's current step and its status from tasknode, warningstatus and
		// taskstatus. CLUSTERTBLOCK maps to step 0 with the record label hidden, CLUSTERTBUNLOCK
		// to step 2, and any other node to step 1. A TIMEOUT warning marks step 0 or 2 as error,
		// and clicking that step is handled by update. At step 2, SUCCESS shows finish; at step 1,
		// FAILED shows error. First, step 1's title is renamed for index move, archive and
		// unarchive tasks.
		IFormView view = this.getView();
		IDataModel model = getModel();
		Wizard wizard = this.getControl("wizardap");
		String taskType = (String) getModel().getValue("tasktype");
		if (ShardTaskTypeEnum.MOVEINDEX == ShardTaskTypeEnum.from(taskType)) {
			StepsOption stepsOption = wizard.getStepsOptions().get(1);
			stepsOption.setTitle(new LocaleString(ResManager.loadKDString("索引迁移", "ShardingTaskEditPlugin_13", "bos-cbs-plugin")));
		} else if (ShardTaskTypeEnum.SHARDARCHIVE == ShardTaskTypeEnum.from(taskType)) {
			StepsOption stepsOption = wizard.getStepsOptions().get(1);
			stepsOption.setTitle(new LocaleString(ResManager.loadKDString("分库迁移", "ShardingConfigEditPlugin_28", "bos-cbs-plugin")));
		} else if (ShardTaskTypeEnum.SHARDUNARCHIVE == ShardTaskTypeEnum.from(taskType)) {
			StepsOption stepsOption = wizard.getStepsOptions().get(1);
			stepsOption.setTitle(new LocaleString(ResManager.loadKDString("分库还原", "ShardingConfigEditPlugin_56", "bos-cbs-plugin")));
		}
		String warningStatus = (String) model.getValue("warningstatus");
		String taskStatus = (String) model.getValue("taskstatus");
		String taskNode = (String) model.getValue("tasknode");
		//集群锁表节点.
		if (ShardTaskNodeEnum.CLUSTERTBLOCK.getKey().equals(taskNode)) {
			view.setVisible(false, "label_desc");
			Map<String, Object> currentStepMap = new HashMap<String, Object>(2);
			StepsOption stepsOption = wizard.getStepsOptions().get(0);
			currentStepMap.put("currentStep", 0);
			//任务超时，显示错误.
			if (ShardTaskWarningStatusEnum.TIMEOUT.getKey().equals(warningStatus)) {
				stepsOption.setDescription(new LocaleString(ResManager.loadKDString("集群中节点同步异常，点击此处查看详情。", "ShardingTaskEditPlugin_14","bos-cbs-plugin")));
				currentStepMap.put("currentStatus", "error");
			} else {
				currentStepMap.put("currentStatus", "process");
			}
			// The step options are sent back on every branch, then the current-step map with its
			// keys currentStep and currentStatus.
			wizard.setWizardStepsOptions(wizard.getStepsOptions());
			wizard.setWizardCurrentStep(currentStepMap);
		} else if (ShardTaskNodeEnum.CLUSTERTBUNLOCK.getKey().equals(taskNode)) {
			view.setVisible(true, "label_desc");
			Map<String, Object> currentStepMap = new HashMap<String, Object>(2);
			StepsOption stepsOption = wizard.getStepsOptions().get(2);
			currentStepMap.put("currentStep", 2);
			if (ShardTaskWarningStatusEnum.TIMEOUT.getKey().equals(warningStatus)) {
				stepsOption.setDescription(new LocaleString(ResManager.loadKDString("集群中节点同步异常，点击此处查看详情。", "ShardingTaskEditPlugin_14","bos-cbs-plugin")));
				currentStepMap.put("currentStatus", "error");
			} else {
				if (ShardTaskStatusEnum.SUCCESS.getKey().equals(taskStatus)) {
					currentStepMap.put("currentStatus", "finish");
				} else {
					currentStepMap.put("currentStatus", "process");
				}
			}
			wizard.setWizardStepsOptions(wizard.getStepsOptions());
			wizard.setWizardCurrentStep(currentStepMap);
		} else {
			view.setVisible(true, "label_desc");
			Map<String, Object> currentStepMap = new HashMap<String, Object>(2);
			currentStepMap.put("currentStep", 1);
			if (ShardTaskStatusEnum.FAILED.getKey().equals(taskStatus)) {
				wizard.getStepsOptions().get(1)
						.setDescription(new LocaleString(ResManager.loadKDString("任务失败，请查看日志。", "ShardingTaskEditPlugin_15",
								"bos-cbs-plugin")));
				currentStepMap.put("currentStatus", "error");
			} else {
				wizard.getStepsOptions().get(1)
						.setDescription(new LocaleString(ResManager.loadKDString("数据分析迁移中。", "ShardingTaskEditPlugin_16",
								"bos-cbs-plugin")));
				currentStepMap.put("currentStatus", "process");
			}
			wizard.setWizardStepsOptions(wizard.getStepsOptions());
			wizard.setWizardCurrentStep(currentStepMap);
		}
	}

	// 调整进度条数据
	@Override
	public void createListDataProvider(BeforeCreateListDataProviderArgs beforeCreateListDataProviderArgs) {
		// Wraps the task list's data provider so that each page of rows gets a shard_progress text
		// computed from shard_moving_record and shard_total_record. Pages whose rows have no
		// shard_progress property come back unchanged.
		beforeCreateListDataProviderArgs.setListDataProvider(new ListDataProvider() {
			@Override
			public DynamicObjectCollection getData(int start, int limit) {
				DynamicObjectCollection rows = super.getData(start, limit);
				if (rows.isEmpty())
					return rows;

				if (!(rows.get(0)).getDataEntityType().getProperties().containsKey("shard_progress"))
					return rows;

				IInteService service = ServiceFactory.getService(IInteService.class);
				String lang = RequestContext.get().getLang().toString();
				// Text direction comes from the current request language; for right-to-left
				// languages the percent sign goes in front, for example %50.0.
				boolean isRTL = "rtl".equalsIgnoreCase(service.queryDirectionByLang(lang));
				for (DynamicObject row : rows) {
					BigDecimal shardTotalRecord = row.getBigDecimal("shard_total_record");
					BigDecimal shardMovingRecord = row.getBigDecimal("shard_moving_record");
					// A zero total gives no ratio: a row whose taskstatus is "2" shows 100%, and
					// any other row keeps the value it was loaded with.
					if (shardTotalRecord.compareTo(BigDecimal.ZERO) == 0) {
						// 当执行成功时，进度条为100
						if ("2".equals(row.getString("taskstatus"))) {
							row.set("shard_progress", isRTL ? "%100" : "100%");
						}
						continue;
					}
					// When nothing has moved yet, the row shows 0% without any division.
					if (shardMovingRecord.compareTo(BigDecimal.ZERO) == 0) {
						row.set("shard_progress", isRTL ? "%0" : "0%");
						continue;
					}
					// One decimal, rounded half up: 1 of 3 gives 33.3% and 2 of 3 gives 66.7%. A
					// result of exactly 100.0 loses its decimal below and shows as 100%.
					BigDecimal progress = shardMovingRecord.multiply(HUNDRED).divide(shardTotalRecord, 1,
							BigDecimal.ROUND_HALF_UP);
					if (progress.compareTo(HUNDRED) == 0) {
						row.set("shard_progress", isRTL ? PERCENT + progress.setScale(0) : progress.setScale(0) + PERCENT);
						continue;
					}
					row.set("shard_progress", isRTL ? PERCENT + progress : progress + PERCENT);
				}
				return rows;
			}

		});
	}

	/**
	 * Opens the bos_cbs_shard_cluster form as a modal only when step 0 or 2 is clicked while the
	 * warning status is TIMEOUT, which are the error steps drawn by guideStepDisplay. It passes
	 * the table alias, the entity number and a config id chosen by task type.
	 */
	@Override
	public void update(StepEvent stepEvent) {
		int value = stepEvent.getValue();
		IDataModel model = this.getModel();
		String warningStatus = (String) model.getValue("warningstatus");
		if ( !(value == 0 || value == 2) || !warningStatus.equals(ShardTaskWarningStatusEnum.TIMEOUT.getKey()) ) {
			return;
		}
		FormShowParameter fsp = new FormShowParameter();
		fsp.setFormId("bos_cbs_shard_cluster");
		fsp.getOpenStyle().setShowType(ShowType.Modal);
		// 任务实体编码.
		String entityNumber = (String) model.getValue("entitynumber");
		// 获取orm框架，转换表名.
		ORM orm = ORM.create();
		String tableName = orm.getDataEntityType(entityNumber).getAlias();
		fsp.getCustomParams().put("tableName", tableName);
		fsp.getCustomParams().put("entityNumber", entityNumber);
		// 归档迁移.
		if (ShardTaskTypeEnum.SHARDARCHIVE.getKey().equals(model.getValue("tasktype"))
				|| ShardTaskTypeEnum.SHARDUNARCHIVE.getKey().equals(model.getValue("tasktype"))) {
			// For archive and unarchive tasks, config points to a bos_cbs_shard_archi record; the
			// id of its configid reference is what gets passed on.
			DynamicObject configLoad = BusinessDataServiceHelper.loadSingle(model.getValue("config"), "bos_cbs_shard_archi");
			Long configid = configLoad.getDynamicObject("configid").getLong("id");
			fsp.getCustomParams().put("config", configid);
			// 索引迁移.
		} else if (ShardTaskTypeEnum.MOVEINDEX.getKey().equals(model.getValue("tasktype"))) {
			// For index move tasks, config points to a bos_cbs_shard_fast_index record, and its
			// config reference supplies the id.
			DynamicObject configLoad = BusinessDataServiceHelper.loadSingle(model.getValue("config"),
					"bos_cbs_shard_fast_index");
			Long configid = configLoad.getDynamicObject("config").getLong("id");
			fsp.getCustomParams().put("config", configid);
			// 分片启用.
		} else {
			// For all other task types the config value is passed on as it is.
			fsp.getCustomParams().put("config", model.getValue("config"));
		}
		this.getView().showForm(fsp);

	}

}
