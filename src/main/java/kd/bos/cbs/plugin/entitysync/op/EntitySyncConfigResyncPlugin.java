/*
 * Resets a finished entity sync configuration so that it can be synchronised again. Before the
 * transaction it marks the configuration and every table entry as PREPARE, re-enables it, stamps
 * the update time, zeroes the retry count and clears the distributed version. Inside the
 * transaction it saves those changes. Afterwards, when there is a single configuration, it copies
 * the saved values into an EntitySyncBill and hands it to TableHandler.reinitTable. The registered
 * validator runs first, so only configurations that pass its checks are reset.
 */
package kd.bos.cbs.plugin.entitysync.op;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.entitysync.common.EntitySyncUtil;
import kd.bos.entitysync.service.TableHandler;
import kd.bos.entitysync.task.entity.EntitySyncBill;
import kd.bos.entitysync.task.entity.EntitySyncEntry;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * @Description 重新初始化实体同步信息
 */
public class EntitySyncConfigResyncPlugin extends AbstractOperationServicePlugIn {

    /**
     * Requests every field that the validator and the later events read or write, including the
     * entry fields tablesyncstatus, table and taskid, so they are present on the data entities.
     */
    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        e.getFieldKeys().add("entitynumber");
        e.getFieldKeys().add("targetroute");
        e.getFieldKeys().add("sourceroute");
        e.getFieldKeys().add("enable");
        e.getFieldKeys().add("syncstatus");
        e.getFieldKeys().add("tableentry");
        e.getFieldKeys().add("tablesyncstatus");
        e.getFieldKeys().add("updatetime");
        e.getFieldKeys().add("table");
        e.getFieldKeys().add("taskid");
        e.getFieldKeys().add("retrycount");
    }

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        e.addValidator(new EntitySyncConfigResyncValidator());
    }

    @Override
    public void beforeExecuteOperationTransaction(BeforeOperationArgs e) {
        DynamicObject[] dataEntities = e.getDataEntities();
        for (DynamicObject dataEntity : dataEntities) {
            DynamicObjectCollection tableentry = dataEntity.getDynamicObjectCollection("tableentry");
            boolean allSuccess = true;
            // Every table entry is put back to PREPARE whatever its previous status, so each table
            // is initialised again.
            for (DynamicObject entry : tableentry) {
                entry.set("tablesyncstatus", "PREPARE");
            }
            if (allSuccess) {
                dataEntity.set("syncstatus", "PREPARE");
            }
            // Re-enables the configuration and zeroes retrycount so the retry counter starts over
            // for the new run.
            dataEntity.set("enable", 1);
            dataEntity.set("updatetime", new Date());
            dataEntity.set("retrycount", 0);
        }
        // Called once per operation after all entities are updated, not once per entity.
        EntitySyncUtil.clearDistributeVersion();
    }

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        DynamicObject[] dataEntities = e.getDataEntities();
        // Persists the values set in beforeExecuteOperationTransaction inside the operation's
        // transaction, before afterExecuteOperationTransaction reads them back into the bill.
        SaveServiceHelper.save(dataEntities);
    }

    @Override
    public void afterExecuteOperationTransaction(AfterOperationArgs e) {
        DynamicObject[] dataEntities = e.getDataEntities();
        // Reinitialisation runs only when the operation holds exactly one configuration. With two
        // or more, the statuses are still reset and saved, but reinitTable is never called.
        if (dataEntities.length == 1) {
            DynamicObject entitySync = dataEntities[0];

            EntitySyncBill bill = new EntitySyncBill();
            long id = entitySync.getLong("id");
            bill.setId(id);
            bill.setSyncStatus(entitySync.getString("syncstatus"));
            bill.setSourceRoute(entitySync.getString("sourceroute"));
            bill.setTargetRoute(entitySync.getString("targetroute"));
            // The entity number passed on is the raw entitynumber_id, the key of the referenced
            // entitynumber object, which the validator falls back to when the reference is absent.
            bill.setEntityNumber(entitySync.getString("entitynumber_id"));
            DynamicObjectCollection entryCollection = entitySync.getDynamicObjectCollection("tableentry");
            List<EntitySyncEntry> entryList = new ArrayList<>(entryCollection.size());

            for (int i = 0; i < entryCollection.size(); i++) {
                EntitySyncEntry entry = new EntitySyncEntry();
                DynamicObject entryObj = entryCollection.get(i);
                entry.setEntryId(entryObj.getLong("id"));
                entry.setTableSyncStatus(entryObj.getString("tablesyncstatus"));
                entry.setId(id);
                // Table names are lower-cased with Locale.ENGLISH so the result does not depend on
                // the server's default locale.
                entry.setTable(entryObj.getString("table").toLowerCase(Locale.ENGLISH));
                entry.setTaskID(entryObj.getString("taskid"));
                entryList.add(entry);
            }
            bill.setEntry(entryList);

            TableHandler handler = new TableHandler();
            handler.reinitTable(bill);
        }
    }
}
