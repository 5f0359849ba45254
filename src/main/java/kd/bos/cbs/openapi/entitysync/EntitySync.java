/*
 * Carries one entity's synchronization status toward a target route as an open API payload.
 * Fastjson sets each field's JSON name, and the API annotations describe the field. The controller
 * fills instances either from a config table row or as a FAILED placeholder for an entity that has
 * no row.
 */
package kd.bos.cbs.openapi.entitysync;

import com.alibaba.fastjson.annotation.JSONField;

import java.io.Serializable;

import kd.bos.openapi.common.custom.annotation.ApiModel;
import kd.bos.openapi.common.custom.annotation.ApiParam;

/**
 * EntitySyncStatus.
 */
@ApiModel
public class EntitySync implements Serializable {

    private static final long serialVersionUID = 6831442946355561315L;

    @JSONField(name = "entitynumber_id")
    @ApiParam("实体名称")
    private String entityNumber;

    @JSONField(name = "syncstatus")
    @ApiParam("实体同步状态")
    private String syncStatus;

    @JSONField(name = "targetRoute")
    @ApiParam("目标库路由")
    private String targetRoute;

    /**
     * Holds the table's fid for the matched row. serialize = false keeps it out of the JSON reply,
     * and it stays 0 on placeholder entries.
     */
    @JSONField(serialize = false)
    private long id;

    @JSONField(name = "message")
    @ApiParam("异常信息")
    private String message;

    public String getEntityNumber() {
        return entityNumber;
    }

    public void setEntityNumber(String entityNumber) {
        this.entityNumber = entityNumber;
    }

    public String getSyncStatus() {
        return syncStatus;
    }

    public void setSyncStatus(String syncStatus) {
        this.syncStatus = syncStatus;
    }

    public String getTargetRoute() {
        return targetRoute;
    }

    public void setTargetRoute(String targetRoute) {
        this.targetRoute = targetRoute;
    }

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }
}
