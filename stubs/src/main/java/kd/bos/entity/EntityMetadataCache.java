/*
 * Stand-in for the host platform's metadata cache: one in-memory registry of entity types by
 * number, filled as the host loads metadata.
 */
package kd.bos.entity;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.exception.BosErrorCode;
import kd.bos.exception.KDException;

public class EntityMetadataCache {

    private static final Map<String, MainEntityType> TYPES = new ConcurrentHashMap<>();

    private EntityMetadataCache() {
    }

    public static MainEntityType getDataEntityType(String number) {
        MainEntityType type = TYPES.get(number);
        if (type == null) {
            throw new KDException(BosErrorCode.bOS, "No metadata for entity " + number);
        }
        return type;
    }

    /** Loads an entity type into the registry, as the host does when it reads metadata. */
    public static void register(MainEntityType type) {
        TYPES.put(type.getName(), type);
    }
}
