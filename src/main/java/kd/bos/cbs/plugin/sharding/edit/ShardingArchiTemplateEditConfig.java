/*
 * Configures a sharding architecture template: the user picks a form, and its sharding properties
 * are chosen in a modal form, then the template is saved. Picking a form checks
 * bos_cbs_shard_archi_tpl, and a form that already has a template is rejected by clearing the
 * pick. Clicking shardingfields opens bos_cbs_shard_fields with the selected form's info. The
 * comma-joined result comes back through closedCallBack into shardingfields. Saving stamps
 * updatetime when data changed, and a successful save notifies the parent view and closes this
 * one.
 */
package kd.bos.cbs.plugin.sharding.edit;

import java.util.Date;
import java.util.EventObject;
import java.util.Map;
import java.util.Objects;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.form.operate.FormOperate;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;

/**
 * 分库模板配置
 *
 */
public class ShardingArchiTemplateEditConfig extends ShardingCommonPlugin {

	@Override
	public void preOpenForm(PreOpenFormEventArgs e) {
		// Flags the show parameter with configTemp before the form opens.
		e.getFormShowParameter().setCustomParam("configTemp", "true");
	}

	/**
	 * 事件监听
	 */
	@Override
	public void registerListener(EventObject e) {
		// Of the three click keys registered here, click below acts only on shardingfields.
		addItemClickListeners("toolbarap");
		// 分库属性等控件点击事件
		addClickListeners("shardingfields", "strategyzh_cn", "strategyparams");
	}

	@Override
	public void propertyChanged(PropertyChangedArgs e) {
		IDataModel model = this.getModel();
		String property = e.getProperty().getName();
		if ("entitynumber".equals(property)) {
			// 处理选择表单变更事件
			Map<String, String> numberAndNameMap = this.getSelectedEntityNumberAndNameMap();
			String number = numberAndNameMap.get("number");
			// 如果此表单已存在配置模板，则提示用户
			if (number != null && ORM.create()
					.exists("bos_cbs_shard_archi_tpl", new QFilter("entitynumber", "=", number).toArray())) {
				getView().showMessage(ResManager.loadKDString("%s已存在分库配置模板。", "ShardingArchiEditPlugin_5",
						"bos-cbs-plugin", number));
				model.setValue("entitynumber", null);
				return;
			}
			// The number field mirrors the selected form's number; when the map has no number
			// entry, null is written.
			model.setValue("number", numberAndNameMap.get("number"));
		}
	}

	@Override
	public void click(EventObject evt) {
		Control source = (Control) evt.getSource();
		String key = source.getKey();
		IDataModel model = this.getModel();
		IFormView view = getView();
		DynamicObject entity = (DynamicObject) model.getValue("entitynumber");
		Map<String, String> shardEntityInfoMap = this.getSelectedEntityNumberAndNameMap();
		if ("shardingfields".equals(key)) {
			// The chooser lists the selected form's properties, so it is not opened until a form
			// is picked.
			if (Objects.isNull(entity)) {
				view.showMessage(
						ResManager.loadKDString("请先选择水平分库表单。", "ShardingArchiEditPlugin_4", "bos-cbs-plugin"));
				return;
			} else {
				// The current shardingfields value lets the chooser pre-check those rows.
				shardEntityInfoMap.put("shardingfields", (String) model.getValue("shardingfields"));
				// This flag makes the chooser list only date-time or fiscal-period properties and
				// keep a single row checked.
				shardEntityInfoMap.put("bos_cbs_shard_archi_tpl", "true");
				// 打开选择分库属性界面
				FormShowParameter fsp_fields_form = new FormShowParameter();
				fsp_fields_form.setFormId("bos_cbs_shard_fields");
				fsp_fields_form.getOpenStyle().setShowType(ShowType.Modal);
				fsp_fields_form.getCustomParams().put("shardEntityInfoMap", shardEntityInfoMap);
				// This action id is matched in closedCallBack to route the returned value.
				fsp_fields_form.setCloseCallBack(new CloseCallBack(this, "FIELDS_FORM_CALL_BACK"));
				this.getView().showForm(fsp_fields_form);
			}
		}
	}

	@Override
	public void beforeDoOperation(BeforeDoOperationEventArgs args) {
		super.beforeDoOperation(args);
		FormOperate source = (FormOperate)args.getSource();
		String operateKey = source.getOperateKey();
		// The timestamp is set only when the model has changed, so saving unchanged data keeps the
		// earlier updatetime.
		if ("save".equalsIgnoreCase(operateKey) && this.getModel().getDataChanged()) {
			getModel().setValue("updatetime", new Date());
		}
	}

	@Override
	public void afterDoOperation(AfterDoOperationEventArgs e) {
		String operateKey = e.getOperateKey();
		OperationResult operationResult = e.getOperationResult();
		// 保存成功后关闭界面
		if ("save".equals(operateKey) && operationResult.isSuccess()) {
			// The notice goes to the parent view because this view is closed right after.
			this.getView().getParentView().showSuccessNotification(
					ResManager.loadKDString("保存成功。", "ShardingConfigTemplateEditConfig_1", "bos-cbs-plugin"));
			this.getView().invokeOperation("close");
		}
	}


	/**
	 * 监听表单关闭
	 * 选择分库属性表单关闭后回调
	 */
	@Override
	public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
		IDataModel model = this.getModel();
		String actionId = closedCallBackEvent.getActionId();
		Object retData = closedCallBackEvent.getReturnData();
		// The chooser returns null when it closes without a confirmed selection, and that leaves
		// shardingfields as it was.
		if (retData == null) {
			return;
		}
		switch (actionId) {
			case "FIELDS_FORM_CALL_BACK":
				model.setValue("shardingfields", retData);
				break;
		}
	}
}
