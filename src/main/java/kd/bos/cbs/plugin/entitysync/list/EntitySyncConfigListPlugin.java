/*
 * Drives the entity sync configuration list. The resyncentity and retryentity buttons are caught
 * in beforeDoOperation, which cancels them and shows a Yes/No confirm tagged entityresync or
 * entityretry. confirmCallBack then runs the real resync or retry operation only on Yes, and
 * afterDoOperation refreshes the list once either one finishes. setFilter fixes the row order, and
 * packageData shows the name of the matching database instance in place of the raw targetroute
 * combo value.
 */
package kd.bos.cbs.plugin.entitysync.list;

import com.alibaba.fastjson.JSONObject;

import java.util.Map;

import kd.bos.cbs.plugin.entitysync.EntitySyncConfigUtil;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.events.PackageDataEvent;
import kd.bos.entity.list.column.ComboColumnDesc;
import kd.bos.entity.property.ComboProp;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

public class EntitySyncConfigListPlugin extends AbstractListPlugin {

	private static final Log logger = LogFactory.getLog(EntitySyncConfigListPlugin.class);

	@Override
	public void afterDoOperation(AfterDoOperationEventArgs eventArgs) {
		String operateKey = eventArgs.getOperateKey();
		// Only the real operations trigger a refresh, so the list shows the updated sync status.
		// The resyncentity and retryentity triggers are cancelled before they run and never reach
		// this point.
		if ("resync".equals(operateKey) || "retry".equals(operateKey)) {
			this.getView().invokeOperation("refresh");
		}
	}

	@Override
	public void beforeDoOperation(BeforeDoOperationEventArgs e) {
		FormOperate op = (FormOperate) e.getSource();
		String operateKey = op.getOperateKey();
		if ("resyncentity".equals(operateKey)) {
			String confirmTip = ResManager.loadKDString("重新同步会将目标库中该实体的所有对应相关表的所有数据清除，再重新全量同步，是否确认重新同步?",
					"EntitySyncConfigEditPlugin_3", "bos-cbs-plugin");
			ConfirmCallBackListener confirmCallBackListener = new ConfirmCallBackListener("entityresync");
			this.getView().showConfirm(confirmTip, MessageBoxOptions.YesNo, ConfirmTypes.Default,
					confirmCallBackListener);
			// Cancelling stops the trigger operation itself; the work moves to confirmCallBack,
			// which matches the callback id set above.
			e.setCancel(true);
		} else if ("retryentity".equals(operateKey)) {
			String confirmTip = ResManager.loadKDString(
					"如果表同步曾经启用失败，再次重试时，会重新启用表可能导致重复创建复制槽，可能影响性能，是否确认重试?",
					"EntitySyncConfigEditPlugin_4", "bos-cbs-plugin");
			ConfirmCallBackListener confirmCallBackListener = new ConfirmCallBackListener("entityretry");
			this.getView().showConfirm(confirmTip, MessageBoxOptions.YesNo, ConfirmTypes.Default,
					confirmCallBackListener);
			e.setCancel(true);
		}
	}

	@Override
	public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
		super.confirmCallBack(messageBoxClosedEvent);
		// Any result other than Yes, such as No or closing the box, leaves the configuration
		// untouched.
		if (messageBoxClosedEvent.getResult() == MessageBoxResult.Yes) {
			if (messageBoxClosedEvent.getCallBackId().equals("entityresync")) {
				this.getView().invokeOperation("resync");
			} else if (messageBoxClosedEvent.getCallBackId().equals("entityretry")) {
				this.getView().invokeOperation("retry");
			}
		}
	}

	@Override
	public void setFilter(SetFilterEvent e) {
		// Newest configurations come first (descending id), and each configuration's table entries
		// stay in seq order.
		e.setOrderBy("id desc,tableentry.seq");
	}
	
	@Override
	public void packageData(PackageDataEvent e) {
		try {
			Object source = e.getSource();
			if (source instanceof ComboColumnDesc) {
				ComboColumnDesc comboColumnDesc = (ComboColumnDesc) source;
				ComboProp comboProp = comboColumnDesc.getComboProp();
				// Only the targetroute column is reformatted. Its stored value is the key into the
				// instance map, and the cell shows that entry's name field instead of the key.
				if ("targetroute".equals(comboProp.getName())) {
					String targetRoute = (String) comboProp.getValue(e.getRowData());
					Map<String, JSONObject> dbInstanceMap = EntitySyncConfigUtil.getDbInstanceMap();
					JSONObject object = dbInstanceMap.get(targetRoute);
					// If no instance matches the route, no format value is set and the cell keeps
					// its default display. An exception anywhere in the lookup is caught and
					// ignored, with the same result.
					if (object != null) {
						String name = object.getString("name");
						e.setFormatValue(name);
					}
				}
			}
		} catch (Exception ex) {

		}
	}
}
