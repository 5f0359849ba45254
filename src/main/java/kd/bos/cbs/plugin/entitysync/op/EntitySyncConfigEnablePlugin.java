/*
 * Runs the enable operation. Before the transaction, each configuration is marked enabled, set to
 * PREPARE along with all its table entries, stamped with updatetime and given a retry count of 0.
 * After the transaction, and only when exactly one configuration was enabled, its saved state is
 * copied into an EntitySyncBill with one EntitySyncEntry per table entry. That bill goes to the
 * handler from HanlderFactory through handleRetry. onPreparePropertys loads the fields both steps
 * read, so removing one leaves that value unread.
 */
package kd.bos.cbs.plugin.entitysync.op;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.entitysync.service.Hanlder;
import kd.bos.entitysync.service.HanlderFactory;
import kd.bos.entitysync.task.entity.EntitySyncBill;
import kd.bos.entitysync.task.entity.EntitySyncEntry;

public class EntitySyncConfigEnablePlugin extends AbstractOperationServicePlugIn {

	@Override
	public void onPreparePropertys(PreparePropertysEventArgs e) {
		e.getFieldKeys().add("entitynumber");
		e.getFieldKeys().add("targetroute");
		e.getFieldKeys().add("enable");
		e.getFieldKeys().add("syncstatus");
		e.getFieldKeys().add("tableentry");
		e.getFieldKeys().add("tablesyncstatus");
		e.getFieldKeys().add("updatetime");
		e.getFieldKeys().add("sourceroute");

		// table and taskid are read only after the transaction, when the sync entries are built.
		e.getFieldKeys().add("table");
		e.getFieldKeys().add("taskid");

		e.getFieldKeys().add("retrycount");

	}

	@Override
	public void onAddValidators(AddValidatorsEventArgs e) {
		e.addValidator(new EntitySyncConfigEnableValidator());
	}

	@Override
	public void beforeExecuteOperationTransaction(BeforeOperationArgs e) {
		DynamicObject[] dataEntities = e.getDataEntities();
		for (DynamicObject dataEntity : dataEntities) {
			dataEntity.set("enable", 1);
			dataEntity.set("syncstatus", "PREPARE");
			DynamicObjectCollection tableentry = dataEntity.getDynamicObjectCollection("tableentry");
			for (DynamicObject entry : tableentry) {
				entry.set("tablesyncstatus", "PREPARE");
			}
			dataEntity.set("updatetime", new Date());
			// retrycount goes back to 0 on every enable, whatever earlier retries left in it.
			dataEntity.set("retrycount", 0);
		}
	}
	
	@Override
	public void afterExecuteOperationTransaction(AfterOperationArgs e) {
		DynamicObject[] dataEntities = e.getDataEntities();
        
        // A batch enable, or an empty selection, only updates status; the handler is started only
        // for a single configuration.
        if (dataEntities.length != 1) {
            return;
        }
        
        DynamicObject entitySync = dataEntities[0];
        
        EntitySyncBill bill = new EntitySyncBill();
        long id = entitySync.getLong("id");
        bill.setId(id);
        // The statuses passed on are the PREPARE values set before the transaction, because the
        // bill is built from the same data entities.
        bill.setSyncStatus(entitySync.getString("syncstatus"));
        bill.setSourceRoute(entitySync.getString("sourceroute"));
        bill.setTargetRoute(entitySync.getString("targetroute"));
        // The entity number is the raw entitynumber_id, the key of the referenced entitynumber
        // object, which the validator falls back to when the reference is absent.
        bill.setEntityNumber(entitySync.getString("entitynumber_id"));
        
        Hanlder handler = HanlderFactory.getHandler();
        
        DynamicObjectCollection entryCollection = entitySync.getDynamicObjectCollection("tableentry");
        
        List<EntitySyncEntry> entryList = new ArrayList<>(entryCollection.size());
        for (int i = 0; i < entryCollection.size(); i++) {
            EntitySyncEntry entry = new EntitySyncEntry();
            DynamicObject entryObj = entryCollection.get(i);
            entry.setEntryId(entryObj.getLong("id"));
            entry.setTableSyncStatus(entryObj.getString("tablesyncstatus"));
            // Each entry carries the parent configuration id, which links it back to the bill.
            entry.setId(id);
            entry.setTable(entryObj.getString("table"));
            entry.setTaskID(entryObj.getString("taskid"));
            entryList.add(entry);
        }
        bill.setEntry(entryList);
        
        Map<String, Object> params = new HashMap<>(2);
        params.put("isFromTask", false);
        handler.handleRetry(bill, params);
    }
}
