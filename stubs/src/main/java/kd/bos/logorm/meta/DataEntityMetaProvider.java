/*
 * Stand-in for the host platform's entity types of the log ORM: answered from the entity metadata
 * registry (the log ORM's own entities ship as host entity files).
 */
package kd.bos.logorm.meta;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.EntityMetadataCache;

public class DataEntityMetaProvider {

    public DynamicObjectType getDynamicObjectType(String entityName) {
        return EntityMetadataCache.getDataEntityType(entityName);
    }
}
