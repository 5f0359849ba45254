/*
 * Retries a failed entity sync configuration on demand. Before the transaction it clears the
 * distributed version; it changes and saves no fields itself. After the transaction, the
 * configuration's loaded values are copied into an EntitySyncBill. For a single configuration,
 * that bill goes to the handler from HanlderFactory.getHandler, together with flags marking the
 * call as a manual retry. The registered validator decides beforehand which configurations may be
 * retried.
 */
package kd.bos.cbs.plugin.entitysync.op;

import java.util.ArrayList;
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
import kd.bos.entitysync.common.EntitySyncUtil;
import kd.bos.entitysync.service.Hanlder;
import kd.bos.entitysync.service.HanlderFactory;
import kd.bos.entitysync.task.entity.EntitySyncBill;
import kd.bos.entitysync.task.entity.EntitySyncEntry;

/**
 * @Description 实体同步配置重试Plugin
 */
public class EntitySyncConfigRetryPlugin extends AbstractOperationServicePlugIn {

    /**
     * Loads the fields the validator and afterExecuteOperationTransaction read, including the
     * entry fields table, taskid and tablesyncstatus.
     */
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
        e.getFieldKeys().add("table");
        e.getFieldKeys().add("taskid");
        e.getFieldKeys().add("retrycount");
    }

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        e.addValidator(new EntitySyncConfigRetryValidator());
    }

    @Override
    public void afterExecuteOperationTransaction(AfterOperationArgs e) {
        DynamicObject[] dataEntities = e.getDataEntities();
        // Only a one-configuration operation leads to a retry; with more, this method does
        // nothing.
        if (dataEntities.length == 1) {
            DynamicObject entitySync = dataEntities[0];

            EntitySyncBill bill = new EntitySyncBill();
            long id = entitySync.getLong("id");
            bill.setId(id);
            bill.setSyncStatus(entitySync.getString("syncstatus"));
            bill.setSourceRoute(entitySync.getString("sourceroute"));
            bill.setTargetRoute(entitySync.getString("targetroute"));
            bill.setEntityNumber(entitySync.getString("entitynumber_id"));
            Hanlder handler = HanlderFactory.getHandler();
            DynamicObjectCollection entryCollection = entitySync.getDynamicObjectCollection("tableentry");
            List<EntitySyncEntry> entryList = new ArrayList<>(entryCollection.size());
            for (int i = 0; i < entryCollection.size(); i++) {
                EntitySyncEntry entry = new EntitySyncEntry();
                DynamicObject entryObj = entryCollection.get(i);
                entry.setEntryId(entryObj.getLong("id"));
                entry.setTableSyncStatus(entryObj.getString("tablesyncstatus"));
                entry.setId(id);
                // Table names are passed as stored, without the lower-casing done by the resync
                // plugin.
                entry.setTable(entryObj.getString("table"));
                entry.setTaskID(entryObj.getString("taskid"));
                entryList.add(entry);
            }
            bill.setEntry(entryList);

            // Marks the call for handleRetry with isFromTask set to false and retryButton set to
            // true.
            Map<String, Object> params = new HashMap<>(2);
            params.put("isFromTask", false);
            params.put("retryButton", true);
            handler.handleRetry(bill, params);
        }
    }

    @Override
    public void beforeExecuteOperationTransaction(BeforeOperationArgs e) {
        // Runs before the transaction, once per operation, however many configurations it carries.
        EntitySyncUtil.clearDistributeVersion();
    }
}
