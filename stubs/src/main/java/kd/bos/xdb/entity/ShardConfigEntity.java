/*
 * Stand-in for the host platform's sharding config of an entity (a bos_cbs_shard_config record):
 * its sharding fields, strategy and parameters. toShardingConfigs checks the config against the
 * entity's metadata and gives one table config for the entity's main table and one for each entry
 * table; a config that cannot work throws.
 */
package kd.bos.xdb.entity;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicCollectionProperty;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.EntryProp;
import kd.bos.xdb.enums.ShardConfigStatusEnum;
import kd.bos.xdb.sharding.config.ShardingConfig;

/**
 * Only the eight strategy names in STRATEGIES pass. Sharding fields set through
 * setShardingProperties take precedence over the comma-split shardingfields string. Each field
 * must be a non-collection property of the entity. A Date strategy checks only that the first
 * field is a Date. Entries whose table alias is empty are left out of the returned configs.
 */
public class ShardConfigEntity {

    private static final List<String> STRATEGIES = Arrays.asList("IDSequenceStrategy", "HashModStrategy", "DateDayStrategy",
        "DateMonthStrategy", "DateYearStrategy", "DateModStrategy", "MapStrategy", "custom_strategy");

    private long id;
    private String entitynumber;
    private String shardingfields;
    private String strategy;
    private String strategyparams;
    private String[] shardingProperties;
    private ShardConfigStatusEnum configstatus;

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public String getEntitynumber() {
        return entitynumber;
    }

    public void setEntitynumber(String entitynumber) {
        this.entitynumber = entitynumber;
    }

    public String getShardingfields() {
        return shardingfields;
    }

    public void setShardingfields(String shardingfields) {
        this.shardingfields = shardingfields;
    }

    public String getStrategy() {
        return strategy;
    }

    public void setStrategy(String strategy) {
        this.strategy = strategy;
    }

    public String getStrategyparams() {
        return strategyparams;
    }

    public void setStrategyparams(String strategyparams) {
        this.strategyparams = strategyparams;
    }

    public void setShardingProperties(String[] shardingProperties) {
        this.shardingProperties = shardingProperties;
    }

    public ShardConfigStatusEnum getConfigstatus() {
        return configstatus;
    }

    public void setConfigstatus(ShardConfigStatusEnum configstatus) {
        this.configstatus = configstatus;
    }

    public List<ShardingConfig> toShardingConfigs() {
        if (entitynumber == null || entitynumber.isEmpty()) {
            throw new IllegalArgumentException("no entity");
        }
        if (!STRATEGIES.contains(strategy)) {
            throw new IllegalArgumentException("unknown sharding strategy: " + strategy);
        }
        MainEntityType type = EntityMetadataCache.getDataEntityType(entitynumber);
        if (type.getAlias() == null || type.getAlias().isEmpty()) {
            throw new IllegalArgumentException("entity " + entitynumber + " has no table");
        }
        String[] properties = shardingProperties != null ? shardingProperties
            : shardingfields == null ? new String[0] : shardingfields.split(",");
        if (properties.length == 0 || properties[0].trim().isEmpty()) {
            throw new IllegalArgumentException("no sharding field");
        }
        for (String name : properties) {
            IDataEntityProperty property = type.getProperties().get(name.trim());
            if (property == null || property instanceof DynamicCollectionProperty) {
                throw new IllegalArgumentException("entity " + entitynumber + " has no field " + name);
            }
        }
        if (strategy.startsWith("Date")
            && type.getProperties().get(properties[0].trim()).getPropertyType() != Date.class) {
            throw new IllegalArgumentException(strategy + " needs a date field: " + properties[0]);
        }
        List<ShardingConfig> configs = new ArrayList<>();
        configs.add(new ShardingConfig(entitynumber, type.getAlias()));
        for (IDataEntityProperty property : type.getProperties()) {
            if (property instanceof EntryProp) {
                String alias = ((EntryProp) property).getItemType().getAlias();
                if (alias != null && !alias.isEmpty()) {
                    configs.add(new ShardingConfig(entitynumber, alias));
                }
            }
        }
        return configs;
    }

    @Override
    public String toString() {
        return entitynumber + ":" + strategy + "(" + shardingfields + ")";
    }
}
