/*
 * One stored table sync config row as the query endpoint returns it: the table, its routes, its
 * sync status, the last error and the retry count.
 */
package kd.bos.cbs.openapi.tablesync;

import com.alibaba.fastjson.annotation.JSONField;

import java.io.Serializable;

import kd.bos.openapi.common.custom.annotation.ApiModel;
import kd.bos.openapi.common.custom.annotation.ApiParam;

@ApiModel
public class TableSync implements Serializable {

    private static final long serialVersionUID = -3525802335297652218L;

    /**
     * Left out when fastjson writes this object, so the answer never shows the stored row id; it
     * is skipped only on output, and reading JSON can still set it.
     */
    @JSONField(serialize = false)
    private Long id;
    @JSONField(name = "table")
    @ApiParam(value = "表名")
    private String table;
    /**
     * The name attribute, not the Java field name, is the JSON key, so renaming the field keeps
     * the key "syncstatus", while changing the attribute changes what clients read.
     */
    @JSONField(name = "syncstatus")
    @ApiParam(value = "同步状态")
    private String syncStatus;
    /**
     * The route keys stay camelCase while the status, error and retry keys are all lowercase; each
     * key is exactly what its name attribute says.
     */
    @JSONField(name = "targetRoute")
    @ApiParam(value = "目标库")
    private String targetRoute;
    @JSONField(name = "sourceRoute")
    @ApiParam(value = "源库")
    private String sourceRoute;
    @JSONField(name = "errormsg")
    @ApiParam(value = "错误信息")
    private String errorMsg;
    /**
     * Integer, so a row whose retry count was never set gives null here rather than zero; unbox it
     * only after checking.
     */
    @JSONField(name = "retrycount")
    @ApiParam(value = "重试次数")
    private Integer retryCount;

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

    public String getSourceRoute() {
        return sourceRoute;
    }

    public void setSourceRoute(String sourceRoute) {
        this.sourceRoute = sourceRoute;
    }

    public String getErrorMsg() {
        return errorMsg;
    }

    public void setErrorMsg(String errorMsg) {
        this.errorMsg = errorMsg;
    }

    public Integer getRetryCount() {
        return retryCount;
    }

    public void setRetryCount(Integer retryCount) {
        this.retryCount = retryCount;
    }
}
