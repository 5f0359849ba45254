/*
 * Stand-in for the host platform's ORM: entity types from the metadata registry and objects from
 * the entity store.
 */
package kd.bos.orm;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.ICollectionProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.orm.query.QFilter;

public class ORM {

    public static ORM create() {
        return new ORM();
    }

    public MainEntityType getDataEntityType(String entityName) {
        return EntityMetadataCache.getDataEntityType(entityName);
    }

    public boolean exists(String entityName, QFilter... filters) {
        return EntityStore.exists(entityName, filters);
    }

    public boolean exists(String entityName, Object pk) {
        return EntityStore.loadSingle(entityName, pk) != null;
    }

    /** The first object of the entity that passes the filters, or null. */
    public DynamicObject queryOne(String entityName, QFilter[] filters) {
        DynamicObject[] found = EntityStore.load(entityName, filters);
        return found.length == 0 ? null : found[0];
    }

    /** A new object of the entity, or of one of its entries ("entity.entry"). */
    public DynamicObject newDynamicObject(String entityName) {
        int dot = entityName.indexOf('.');
        if (dot < 0) {
            return new DynamicObject(getDataEntityType(entityName));
        }
        IDataEntityProperty entry = getDataEntityType(entityName.substring(0, dot)).getProperties()
            .get(entityName.substring(dot + 1));
        return new DynamicObject((DynamicObjectType) ((ICollectionProperty) entry).getItemType());
    }

    public DataSet queryDataSet(String algoKey, String entityName, String selectFields, QFilter[] filters) {
        return EntityStore.queryDataSet(entityName, selectFields, filters, null, -1);
    }

    public DataSet queryDataSet(String algoKey, String entityName, String selectFields, QFilter[] filters,
        String orderBys, int top) {
        return EntityStore.queryDataSet(entityName, selectFields, filters, orderBys, top);
    }
}
