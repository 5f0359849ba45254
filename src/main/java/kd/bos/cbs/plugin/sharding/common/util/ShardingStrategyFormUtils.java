/*
 * Helpers of the sharding forms: the fields of an entity that can shard it, the entity's sharding
 * lock (one distributed lock per entity, held by a running sharding task or by a form while it
 * changes the config), the operation-log history and the strategy parameters.
 */
package kd.bos.cbs.plugin.sharding.common.util;

import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import kd.bos.dataentity.metadata.ICollectionProperty;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.dlock.DLock;
import kd.bos.entity.EntityMetadataCache;

public class ShardingStrategyFormUtils {

    /** The lock this thread took through shardingLock, until it releases it. */
    private static final ThreadLocal<DLock> HELD_LOCK = new ThreadLocal<>();

    private ShardingStrategyFormUtils() {
    }

    /**
     * The fields of the entity's main table, in metadata order, as a new list: the primary key,
     * plain fields and references, but no entry or multi-value field. Sharding fields and index
     * fields are both chosen from these.
     */
    public static List<IDataEntityProperty> getEntityPropertiesForSharding(String entityNumber, boolean selectIndices) {
        List<IDataEntityProperty> properties = new ArrayList<>();
        for (IDataEntityProperty property : EntityMetadataCache.getDataEntityType(entityNumber).getProperties()) {
            if (!(property instanceof ICollectionProperty)) {
                properties.add(property);
            }
        }
        return properties;
    }

    /**
     * Takes the entity's sharding lock for this thread: true when taken, false when someone else
     * (a running task, another form) holds it. The type says who asks ("config" for a form
     * changing the config, null for a form acting on a task); all share the one lock.
     */
    public static Boolean shardingLock(String type, String entityNumber) {
        DLock lock = DLock.create("/xdbsharding/lock/" + entityNumber);
        if (!lock.tryLock()) {
            return false;
        }
        HELD_LOCK.set(lock);
        return true;
    }

    /** Releases the lock this thread took, if any. */
    public static void releaseShardingConfigLock() {
        DLock lock = HELD_LOCK.get();
        if (lock != null) {
            HELD_LOCK.remove();
            lock.close();
        }
    }

    /** The stored log history with the new line appended on a line of its own. */
    public static String getSpliceOperationLog(String storedLog, String line) {
        return StringUtils.isEmpty(storedLog) ? line : storedLog + "\n" + line;
    }

    /** Strategy parameters as properties, one "key=value" a line (e.g. pattern=yyyy, indices=a,b). */
    public static Properties convertString2Properties(String strategyParams) {
        Properties properties = new Properties();
        if (strategyParams != null) {
            try {
                properties.load(new StringReader(strategyParams));
            } catch (IOException e) {
                throw new IllegalArgumentException(e);
            }
        }
        return properties;
    }
}
