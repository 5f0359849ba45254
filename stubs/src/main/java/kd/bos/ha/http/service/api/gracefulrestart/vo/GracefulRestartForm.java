/*
 * Stand-in for the host platform's rolling-restart request body sent to a node's monitor port.
 */
package kd.bos.ha.http.service.api.gracefulrestart.vo;

public class GracefulRestartForm {

    private String[] selectAppNames;
    private int restartType;
    private int parallelType;
    private int customWaitTime;
    private String action;

    public String[] getSelectAppNames() {
        return selectAppNames;
    }

    public void setSelectAppNames(String[] selectAppNames) {
        this.selectAppNames = selectAppNames;
    }

    public int getRestartType() {
        return restartType;
    }

    public void setRestartType(int restartType) {
        this.restartType = restartType;
    }

    public int getParallelType() {
        return parallelType;
    }

    public void setParallelType(int parallelType) {
        this.parallelType = parallelType;
    }

    public int getCustomWaitTime() {
        return customWaitTime;
    }

    public void setCustomWaitTime(int customWaitTime) {
        this.customWaitTime = customWaitTime;
    }

    public String getAction() {
        return action;
    }

    public void setAction(String action) {
        this.action = action;
    }
}
