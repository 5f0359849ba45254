/*
 * Stand-in for the host platform's fast-index config (a bos_cbs_shard_fast_index record): its
 * sharding config, status and its current and previous fast indexes.
 */
package kd.bos.xdb.entity;

import kd.bos.xdb.enums.ShardFastIndexStatusEnum;

public class ShardFastIndexConfigEntity {

    private final long configId;
    private final ShardFastIndexStatusEnum shardFastIndexStatus;
    private final String fastIndex;
    private final String lastFastIndex;

    public ShardFastIndexConfigEntity(long configId, ShardFastIndexStatusEnum status, String fastIndex,
        String lastFastIndex) {
        this.configId = configId;
        this.shardFastIndexStatus = status;
        this.fastIndex = fastIndex;
        this.lastFastIndex = lastFastIndex;
    }

    public long getConfigId() {
        return configId;
    }

    public ShardFastIndexStatusEnum getShardFastIndexStatus() {
        return shardFastIndexStatus;
    }

    public String getFastIndex() {
        return fastIndex;
    }

    public String getLastFastIndex() {
        return lastFastIndex;
    }
}
