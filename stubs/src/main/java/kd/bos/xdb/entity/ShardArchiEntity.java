/*
 * Stand-in for the host platform's database-sharding (archive) config, a bos_cbs_shard_archi
 * record; here only the sharding config it belongs to.
 */
package kd.bos.xdb.entity;

public class ShardArchiEntity {

    private final long configId;

    public ShardArchiEntity(long configId) {
        this.configId = configId;
    }

    public long getConfigId() {
        return configId;
    }
}
