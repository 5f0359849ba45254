/*
 * Stand-in for the host platform's common part of a sync bill: its status and its source and
 * target routes.
 */
package kd.bos.entitysync.task.entity;

public class SyncBill {

    private String syncStatus;
    private String sourceRoute;
    private String targetRoute;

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
}
