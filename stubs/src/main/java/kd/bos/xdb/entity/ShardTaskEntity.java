/*
 * Stand-in for the host platform's sharding task (a bos_cbs_shard_task record): its id, entity,
 * the config it works for and the sign of the step its main progress has reached.
 */
package kd.bos.xdb.entity;

public class ShardTaskEntity {

    private final long id;
    private final String entitynumber;
    private final long configid;
    private final String progresssign;

    public ShardTaskEntity(long id, String entitynumber, long configid, String progresssign) {
        this.id = id;
        this.entitynumber = entitynumber;
        this.configid = configid;
        this.progresssign = progresssign;
    }

    public long getId() {
        return id;
    }

    public String getEntitynumber() {
        return entitynumber;
    }

    public long getConfigid() {
        return configid;
    }

    public String getProgresssign() {
        return progresssign;
    }
}
