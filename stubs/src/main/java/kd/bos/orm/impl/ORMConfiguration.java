/*
 * Stand-in for the host platform's ORM configuration: property kinds and the entity type registry.
 */
package kd.bos.orm.impl;

import java.util.Map;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicLocaleProperty;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.MulBasedataProp;

public class ORMConfiguration {

    private ORMConfiguration() {
    }

    public static boolean isMultiLangPropertyType(IDataEntityProperty property) {
        return property instanceof DynamicLocaleProperty;
    }

    public static boolean isMulBasedataProp(IDataEntityProperty property) {
        return property instanceof MulBasedataProp;
    }

    public static boolean isEntryProPropertyType(IDataEntityProperty property) {
        return property instanceof EntryProp;
    }

    public static IDataEntityType innerGetDataEntityType(String number, Map<String, IDataEntityType> cache) {
        return cache == null ? EntityMetadataCache.getDataEntityType(number)
            : cache.computeIfAbsent(number, EntityMetadataCache::getDataEntityType);
    }
}
