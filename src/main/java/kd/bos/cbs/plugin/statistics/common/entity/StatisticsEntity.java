/*
 * A stored shard statistics record: its primary key and the number of the entity it counts. An
 * empty record (nothing stored) has neither.
 */
package kd.bos.cbs.plugin.statistics.common.entity;

public class StatisticsEntity {

    private final Object id;
    private final String entityNumber;

    public StatisticsEntity() {
        this(null, null);
    }

    public StatisticsEntity(Object id, String entityNumber) {
        this.id = id;
        this.entityNumber = entityNumber;
    }

    public Object getId() {
        return id;
    }

    public String getEntityNumber() {
        return entityNumber;
    }
}
