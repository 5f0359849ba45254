/*
 * Runs the disable operation and registers EntitySyncConfigDisableValidator. Before the
 * transaction it marks each configuration disabled, sets it and every table entry to UNCONFIG, and
 * stamps updatetime. It then clears the distribute version.
 */
package kd.bos.cbs.plugin.entitysync.op;

import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.entitysync.common.EntitySyncUtil;

public class EntitySyncConfigDisablePlugin extends AbstractOperationServicePlugIn {

	@Override
	public void onPreparePropertys(PreparePropertysEventArgs e) {
		e.getFieldKeys().add("entitynumber");
		e.getFieldKeys().add("targetroute");
		e.getFieldKeys().add("enable");
		e.getFieldKeys().add("syncstatus");
		// tableentry and tablesyncstatus must be loaded; otherwise the per-table status reset
		// below has no entries to change.
		e.getFieldKeys().add("tableentry");
		e.getFieldKeys().add("tablesyncstatus");
		e.getFieldKeys().add("updatetime");
	}

	@Override
	public void onAddValidators(AddValidatorsEventArgs e) {
		e.addValidator(new EntitySyncConfigDisableValidator());
	}

	@Override
	public void beforeExecuteOperationTransaction(BeforeOperationArgs e) {
		DynamicObject[] dataEntities = e.getDataEntities();
		for (DynamicObject dataEntity : dataEntities) {
			dataEntity.set("enable", 0);
			dataEntity.set("syncstatus", "UNCONFIG");
			DynamicObjectCollection tableentry = dataEntity.getDynamicObjectCollection("tableentry");
			for (DynamicObject entry : tableentry) {
				entry.set("tablesyncstatus", "UNCONFIG");
			}
			dataEntity.set("updatetime", new Date());
		}
		// Called once, after all rows are updated, not once per row.
		EntitySyncUtil.clearDistributeVersion();
	}

}
