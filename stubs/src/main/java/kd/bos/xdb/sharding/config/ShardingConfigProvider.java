/*
 * Stand-in for the host platform's provider of the sharding configs in force: those of every
 * bos_cbs_shard_config record that is not disabled, one per table of its entity. Tables are
 * matched without regard to case.
 */
package kd.bos.xdb.sharding.config;

import kd.bos.entity.EntityMetadataCache;
import kd.bos.xdb.entity.ShardConfigEntity;
import kd.bos.xdb.repository.ShardConfigRepository;

public class ShardingConfigProvider {

    public ShardingConfig getConfig(String table) {
        for (ShardConfigEntity entity : ShardConfigRepository.get().loadEnabledConfigs()) {
            for (ShardingConfig config : entity.toShardingConfigs()) {
                if (config.getTable().equalsIgnoreCase(table)) {
                    return config;
                }
            }
        }
        return null;
    }

    public MainTableConfig getConfigByEntity(String entityNumber) {
        for (ShardConfigEntity entity : ShardConfigRepository.get().loadEnabledConfigs()) {
            if (entity.getEntitynumber().equals(entityNumber)) {
                ShardingConfig main = entity.toShardingConfigs().get(0);
                return new MainTableConfig(main.getName(), main.getTable(),
                    EntityMetadataCache.getDataEntityType(entityNumber).getDBRouteKey());
            }
        }
        return null;
    }

    @Override
    public String toString() {
        return "ShardingConfigProvider" + ShardConfigRepository.get().loadEnabledConfigs();
    }
}
