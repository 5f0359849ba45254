/*
 * Stand-in for the host platform's entity sync bill: a config's id, statuses, routes, entity and
 * table entries, as the sync engine gets it.
 */
package kd.bos.entitysync.task.entity;

import java.util.ArrayList;
import java.util.List;

public class EntitySyncBill extends SyncBill {

    private long id;
    private String entityNumber;
    private List<EntitySyncEntry> entry = new ArrayList<>();

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public String getEntityNumber() {
        return entityNumber;
    }

    public void setEntityNumber(String entityNumber) {
        this.entityNumber = entityNumber;
    }

    public List<EntitySyncEntry> getEntry() {
        return entry;
    }

    public void setEntry(List<EntitySyncEntry> entry) {
        this.entry = entry;
    }
}
