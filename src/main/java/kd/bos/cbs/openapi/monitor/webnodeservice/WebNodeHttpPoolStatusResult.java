/*
 * The web node's HTTP pool status: how many of its worker threads are busy.
 */
package kd.bos.cbs.openapi.monitor.webnodeservice;

import java.io.Serializable;

import kd.bos.openapi.common.custom.annotation.ApiModel;
import kd.bos.openapi.common.custom.annotation.ApiParam;

@ApiModel
public class WebNodeHttpPoolStatusResult implements Serializable {

    private static final long serialVersionUID = -6032154716431349726L;

    @ApiParam("The number of busy HTTP worker threads")
    private final int active;

    public WebNodeHttpPoolStatusResult(int active) {
        this.active = active;
    }

    public int getActive() {
        return active;
    }
}
