/*
 * Stand-in for the host platform's entity sync bill: a config's id, statuses, routes, entity and
 * table entries, as the sync engine gets it.
 */
package kd.bos.entitysync.task.entity;

import java.util.ArrayList;
import java.util.List;

public class EntitySyncBill {

    private long id;
    private String syncStatus;
    private String sourceRoute;
    private String targetRoute;
    private String entityNumber;
    private List<EntitySyncEntry> entry = new ArrayList<>();

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public String getSyncStatus() {
        return syncStatus;
    }

    public void setSyncStatus(String syncStatus) {
        this.syncStatus = syncStatus;
    }

    public String getSourceRoute() {
        return sourceRoute;
    }

    public void setSourceRoute(String sourceRoute) {
        this.sourceRoute = sourceRoute;
    }

    public String getTargetRoute() {
        return targetRoute;
    }

    public void setTargetRoute(String targetRoute) {
        this.targetRoute = targetRoute;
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
