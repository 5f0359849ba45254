/*
 * Stand-in for the host platform's query service: flat rows of selected fields from the entity
 * store.
 */
package kd.bos.servicehelper;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.EntityStore;
import kd.bos.orm.query.QFilter;

public class QueryServiceHelper {

    private QueryServiceHelper() {
    }

    public static boolean exists(String entityName, QFilter[] filters) {
        return EntityStore.exists(entityName, filters);
    }

    public static boolean exists(String entityName, Object pk) {
        return EntityStore.loadSingle(entityName, pk) != null;
    }

    public static DynamicObject queryOne(String entityName, String selectFields, QFilter[] filters) {
        DynamicObjectCollection rows = EntityStore.query(entityName, selectFields, filters, null, 1);
        return rows.isEmpty() ? null : rows.get(0);
    }

    public static DynamicObjectCollection query(String entityName, String selectFields, QFilter[] filters) {
        return EntityStore.query(entityName, selectFields, filters, null, -1);
    }

    public static DynamicObjectCollection query(String entityName, String selectFields, QFilter[] filters,
        String orderBys) {
        return EntityStore.query(entityName, selectFields, filters, orderBys, -1);
    }

    public static DataSet queryDataSet(String algoKey, String entityName, String selectFields, QFilter[] filters,
        String orderBys) {
        // algoKey is ignored in this stub, while the platform passes it to the data set it builds.
        return EntityStore.queryDataSet(entityName, selectFields, filters, orderBys, -1);
    }
}
