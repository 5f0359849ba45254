/*
 * The stored state of one table-sharding config (a bos_cbs_shard_config record) that the config
 * form checks before it changes the config: its entity, status and operation log.
 */
package kd.bos.cbs.plugin.sharding.common.entity;

public class ShardingConfigEntity {

    private final String entityNumber;
    private final String configStatus;
    private final String operationLog;

    public ShardingConfigEntity(String entityNumber, String configStatus, String operationLog) {
        this.entityNumber = entityNumber;
        this.configStatus = configStatus;
        this.operationLog = operationLog;
    }

    public String getEntityNumber() {
        return entityNumber;
    }

    public String getConfigStatus() {
        return configStatus;
    }

    public String getOperationLog() {
        return operationLog;
    }
}
