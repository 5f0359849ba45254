/*
 * One entry of a table sync save request: the table with its source and target routes. The index
 * (its place in the request) and the id of a stored row it re-arms live only on the Java side.
 */
package kd.bos.cbs.openapi.tablesync;

import com.alibaba.fastjson.annotation.JSONField;

import java.io.Serializable;

import kd.bos.openapi.common.custom.annotation.ApiModel;
import kd.bos.openapi.common.custom.annotation.ApiParam;

@ApiModel
public class TableSyncSave implements Serializable {

    private static final long serialVersionUID = 4930472785134608126L;

    @JSONField(name = "table")
    @ApiParam(value = "表名", required = true)
    private String table;
    @JSONField(name = "sourceRoute")
    @ApiParam(value = "源库", required = true)
    private String sourceRoute;
    @JSONField(name = "targetRoute")
    @ApiParam(value = "目标库", required = true)
    private String targetRoute;
    @JSONField(deserialize = false, serialize = false)
    private int index;
    @JSONField(deserialize = false, serialize = false)
    private Long id;

    public String getTable() {
        return table;
    }

    public void setTable(String table) {
        this.table = table;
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

    public int getIndex() {
        return index;
    }

    public void setIndex(int index) {
        this.index = index;
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }
}
