/*
 * Hooks into the delete operation for entity sync configurations. It loads the fields the
 * validator reads and registers EntitySyncConfigDeleteValidator. Before the delete transaction it
 * clears the distribute version through EntitySyncUtil.
 */
package kd.bos.cbs.plugin.entitysync.op;

import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.entitysync.common.EntitySyncUtil;

public class EntitySyncConfigDeletePlugin extends AbstractOperationServicePlugIn {

	@Override
	public void onPreparePropertys(PreparePropertysEventArgs e) {
		// Fields not listed here are not loaded for the operation, so the validator could not read
		// them.
		e.getFieldKeys().add("entitynumber");
		e.getFieldKeys().add("targetroute");
		e.getFieldKeys().add("enable");
		e.getFieldKeys().add("syncstatus");
	}

	@Override
	public void onAddValidators(AddValidatorsEventArgs e) {
		e.addValidator(new EntitySyncConfigDeleteValidator());
	}

	@Override
	public void beforeExecuteOperationTransaction(BeforeOperationArgs e) {
		EntitySyncUtil.clearDistributeVersion();
	}

}
