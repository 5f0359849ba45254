/*
 * Stand-in for the host platform's delete service: removes objects from the entity store.
 */
package kd.bos.servicehelper.operation;

import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.orm.EntityStore;
import kd.bos.orm.query.QFilter;

/**
 * Deletes by key through EntityStore; a filter delete first loads matches for their keys.
 */
public class DeleteServiceHelper {

    private DeleteServiceHelper() {
    }

    public static int delete(IDataEntityType type, Object[] pks) {
        return EntityStore.delete(type.getName(), pks);
    }

    public static int delete(String entityName, QFilter[] filters) {
        Object[] pks = java.util.Arrays.stream(EntityStore.load(entityName, filters))
            .map(o -> o.getPkValue()).toArray();
        return EntityStore.delete(entityName, pks);
    }
}
