/*
 * Stand-in for the host platform's business data service: whole objects from the entity store.
 */
package kd.bos.servicehelper;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.orm.EntityStore;
import kd.bos.orm.query.QFilter;

public class BusinessDataServiceHelper {

    private BusinessDataServiceHelper() {
    }

    public static DynamicObject newDynamicObject(String entityName) {
        return new DynamicObject(EntityMetadataCache.getDataEntityType(entityName));
    }

    public static DynamicObject loadSingle(Object pk, String entityName) {
        return EntityStore.loadSingle(entityName, pk);
    }

    /**
     * selectProperties is ignored in this stub and the whole object comes back, while the platform
     * loads only the listed properties.
     */
    public static DynamicObject loadSingle(Object pk, String entityName, String selectProperties) {
        return EntityStore.loadSingle(entityName, pk);
    }

    public static DynamicObject loadSingle(Object pk, DynamicObjectType type) {
        return EntityStore.loadSingle(type.getName(), pk);
    }

    public static DynamicObject loadSingle(String entityName, String selectProperties, QFilter[] filters) {
        DynamicObject[] found = EntityStore.load(entityName, filters);
        return found.length == 0 ? null : found[0];
    }

    public static DynamicObject[] load(String entityName, String selectProperties, QFilter[] filters) {
        return EntityStore.load(entityName, filters);
    }

    public static DynamicObject[] load(Object[] pks, DynamicObjectType type) {
        return EntityStore.load(type.getName(), new QFilter("id", "in", pks).toArray());
    }

    /**
     * Reads the entity store directly, while the platform looks in its cache first.
     */
    public static DynamicObject loadSingleFromCache(Object pk, String entityName) {
        return EntityStore.loadSingle(entityName, pk);
    }

    public static Map<Object, DynamicObject> loadFromCache(Object[] pks, String entityName) {
        Map<Object, DynamicObject> found = new LinkedHashMap<>();
        for (DynamicObject object : EntityStore.load(entityName, new QFilter("id", "in", pks).toArray())) {
            found.put(object.getPkValue(), object);
        }
        return found;
    }
}
