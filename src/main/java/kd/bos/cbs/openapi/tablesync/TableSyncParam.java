/*
 * Request body for the query and delete endpoints: a list of table names and one target route,
 * both required and checked by the controller before use.
 */
package kd.bos.cbs.openapi.tablesync;

import java.io.Serializable;
import java.util.List;

import kd.bos.openapi.common.custom.annotation.ApiModel;
import kd.bos.openapi.common.custom.annotation.ApiParam;

@ApiModel
public class TableSyncParam implements Serializable{
    private static final long serialVersionUID = 8731770200921220116L;

    @ApiParam(value = "表名", required = true)
    private List<String> tables;

    /**
     * Blank or whitespace-only values are rejected with code 601 before any SQL runs.
     */
    @ApiParam(value = "目标路由", required = true)
    private String targetroute;


    public List<String> getTables() {
        return tables;
    }

    public void setTables(List<String> tables) {
        this.tables = tables;
    }

    public String getTargetroute() {
        return targetroute;
    }

    public void setTargetroute(String targetroute) {
        this.targetroute = targetroute;
    }
}
