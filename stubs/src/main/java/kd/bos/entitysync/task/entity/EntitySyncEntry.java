/*
 * Stand-in for the host platform's table entry of an entity sync bill: its entry id, config id,
 * status, table and sync task id.
 */
package kd.bos.entitysync.task.entity;

public class EntitySyncEntry {

    private long entryId;
    private long id;
    private String tableSyncStatus;
    private String table;
    private String taskID;

    public long getEntryId() {
        return entryId;
    }

    public void setEntryId(long entryId) {
        this.entryId = entryId;
    }

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public String getTableSyncStatus() {
        return tableSyncStatus;
    }

    public void setTableSyncStatus(String tableSyncStatus) {
        this.tableSyncStatus = tableSyncStatus;
    }

    public String getTable() {
        return table;
    }

    public void setTable(String table) {
        this.table = table;
    }

    public String getTaskID() {
        return taskID;
    }

    public void setTaskID(String taskID) {
        this.taskID = taskID;
    }
}
