/*
 * Request body for a rolling restart. It names the services to restart, how many nodes restart per
 * batch, the restart mode, and a forced wait time.
 */
package kd.bos.cbs.openapi.monitor.webnodeservice;

import java.io.Serializable;

import kd.bos.openapi.common.custom.annotation.ApiModel;
import kd.bos.openapi.common.custom.annotation.ApiParam;

@ApiModel
public class GracefulRestartFormParam implements Serializable {
    /**
     * Each entry is compared exactly, case included, with service app names.
     */
    @ApiParam(value = "The app names of services that need to be restarted", required = true)
    private String[] selectAppNames;
    @ApiParam(value = "The number of nodes restarted in each batch", required = true)
    private int parallelType;
    /**
     * Unless set, this int field stays 0, which selects graceful restart.
     */
    @ApiParam(value = "Type of restart execution, 0: graceful restart, 1: no wait, 2: custom wait time", required = true)
    private int restartType;
    /**
     * Unless set, this int field stays 0. When restartType is 2, the value is used as the forced
     * wait in seconds.
     */
    @ApiParam(value = "Waiting time(seconds) for forced restart, only takes effect when parameter restartType = 2", required = true)
    private int customWaitTime;

    /**
     * The array itself is returned and stored, not a copy, so changes made by the caller are
     * visible in this object.
     */
    public String[] getSelectAppNames() {
        return selectAppNames;
    }

    public void setSelectAppNames(String[] selectAppNames) {
        this.selectAppNames = selectAppNames;
    }

    public int getParallelType() {
        return parallelType;
    }

    public void setParallelType(int parallelType) {
        this.parallelType = parallelType;
    }

    public int getRestartType() {
        return restartType;
    }

    public void setRestartType(int restartType) {
        this.restartType = restartType;
    }

    public int getCustomWaitTime() {
        return customWaitTime;
    }

    public void setCustomWaitTime(int customWaitTime) {
        this.customWaitTime = customWaitTime;
    }
}
