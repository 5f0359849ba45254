/*
 * Stand-in for the host platform's database-sharding kanban (a bos_cbs_shard_archikanban record);
 * here only its id.
 */
package kd.bos.xdb.entity;

public class ShardArchiKanbanEntity {

    private final long id;

    public ShardArchiKanbanEntity(long id) {
        this.id = id;
    }

    public long getId() {
        return id;
    }
}
