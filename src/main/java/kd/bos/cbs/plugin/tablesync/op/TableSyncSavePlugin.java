/*
 * After a save transaction ends, collects the distinct source and target routes of every saved
 * record, then adds connections for all of them before adding sync schemes for the source routes
 * only.
 */
package kd.bos.cbs.plugin.tablesync.op;

import java.util.HashSet;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.bos.entitysync.common.EntitySyncServiceHelper;

public class TableSyncSavePlugin extends AbstractOperationServicePlugIn {

    public void endOperationTransaction(EndOperationTransactionArgs e) {

        DynamicObject[] dataEntities = e.getDataEntities();
        Set<String> sourceRouteSet = new HashSet<>(2);
        Set<String> targetRouteSet = new HashSet<>(2);

        for (DynamicObject dynamicObject : dataEntities) {
            sourceRouteSet.add(dynamicObject.getString("sourceroute"));
            targetRouteSet.add(dynamicObject.getString("targetroute"));
        }
        // Merging makes targetRouteSet the union, so a route used only as a source still gets a
        // connection, while sourceRouteSet stays unchanged for the scheme call.
        targetRouteSet.addAll(sourceRouteSet);

        // add connections for both source and target routes.
        EntitySyncServiceHelper.addConn(targetRouteSet);

        // dynamically add entity sync schemes for the source routes.
        EntitySyncServiceHelper.addScheme(sourceRouteSet);
    }
}
