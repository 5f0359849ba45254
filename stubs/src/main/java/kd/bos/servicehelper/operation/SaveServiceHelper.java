/*
 * Stand-in for the host platform's save service: writes objects to the entity store.
 */
package kd.bos.servicehelper.operation;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.orm.EntityStore;

/**
 * Forwards saves and updates to EntityStore, ignoring the type argument and copying Object arrays
 * into DynamicObject arrays.
 */
public class SaveServiceHelper {

    private SaveServiceHelper() {
    }

    public static Object[] save(DynamicObject[] dataEntities) {
        return EntityStore.save(dataEntities);
    }

    public static Object[] save(IDataEntityType type, Object[] dataEntities) {
        return EntityStore.save(asObjects(dataEntities));
    }

    public static void update(DynamicObject dataEntity) {
        EntityStore.update(new DynamicObject[] {dataEntity});
    }

    public static void update(DynamicObject[] dataEntities) {
        EntityStore.update(dataEntities);
    }

    public static void update(IDataEntityType type, Object[] dataEntities) {
        EntityStore.update(asObjects(dataEntities));
    }

    private static DynamicObject[] asObjects(Object[] dataEntities) {
        DynamicObject[] objects = new DynamicObject[dataEntities.length];
        System.arraycopy(dataEntities, 0, objects, 0, objects.length);
        return objects;
    }
}
