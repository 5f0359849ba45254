/*
 * Stand-in for the host platform's table sync bill: a table sync config's id, status, table, routes
 * and sync task id.
 */
package kd.bos.entitysync.task.entity;

public class TableSyncBill extends SyncBill {

    private Long id;
    private String table;
    private String taskID;

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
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
