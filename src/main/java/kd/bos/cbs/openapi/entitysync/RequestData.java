/*
 * Holds the data part of a sync query request: the entity numbers to look up and the single target
 * route they are matched against. The controller rejects the request when the list is null or
 * empty, or when the route is null or blank.
 */
package kd.bos.cbs.openapi.entitysync;

import java.io.Serializable;
import java.util.List;

import kd.bos.openapi.common.custom.annotation.ApiModel;
import kd.bos.openapi.common.custom.annotation.ApiParam;

/**
 * Entity synchronization openapi data class.
 */
@ApiModel
public class RequestData implements Serializable {

    private static final long serialVersionUID = -142525136773736903L;
    /**
     * 实体数组
     */
    @ApiParam(value = "实体编码", required = true)
    private List<String> entitynumber;

    /**
     * 目标路由
     */
    @ApiParam(value = "目标路由", required = true)
    private String targetroute;

    public List<String> getEntitynumber() {
        return entitynumber;
    }

    public void setEntitynumber(List<String> entitynumber) {
        this.entitynumber = entitynumber;
    }

    public String getTargetroute() {
        return targetroute;
    }

    public void setTargetroute(String targetroute) {
        this.targetroute = targetroute;
    }
}
