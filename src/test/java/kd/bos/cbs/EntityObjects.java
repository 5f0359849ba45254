/*
 * The host's entity objects (bos_entityobject) of the entity types that tests use: what a user
 * picks in an entity field.
 */
package kd.bos.cbs;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

public final class EntityObjects {

    private EntityObjects() {
    }

    /** A new, unsaved entity object of the entity type: its number as key and number, its name. */
    public static DynamicObject of(String entity) {
        DynamicObject object = BusinessDataServiceHelper.newDynamicObject("bos_entityobject");
        object.set("id", entity);
        object.set("number", entity);
        object.set("name", EntityMetadataCache.getDataEntityType(entity).getDisplayName());
        return object;
    }

    /** Saves the entity objects of the entity types. */
    public static void save(String... entities) {
        for (String entity : entities) {
            SaveServiceHelper.save(new DynamicObject[] {of(entity)});
        }
    }
}
