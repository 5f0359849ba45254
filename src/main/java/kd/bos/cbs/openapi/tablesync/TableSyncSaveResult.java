/*
 * Response for a table sync save, holding one TableSyncSaveDetail per saved table plus a count of
 * failures.
 */
package kd.bos.cbs.openapi.tablesync;

import com.alibaba.fastjson.annotation.JSONField;

import java.io.Serializable;
import java.util.List;

import kd.bos.openapi.common.custom.annotation.ApiModel;
import kd.bos.openapi.common.custom.annotation.ApiParam;

@ApiModel
public class TableSyncSaveResult implements Serializable {

    private static final long serialVersionUID = 6784014745469646422L;
    @JSONField(name = "rows")
    @ApiParam(value = "详细状态")
    private List<TableSyncSaveDetail> rows;
    /**
     * Nothing here derives this count from rows; it matches the rows only if the caller counts the
     * details whose result is false when setting it.
     */
    @JSONField(name = "failcount")
    @ApiParam(value = "保存失败条数")
    private int failcount;

    public List<TableSyncSaveDetail> getRows() {
        return rows;
    }

    public void setRows(List<TableSyncSaveDetail> rows) {
        this.rows = rows;
    }

    public int getFailcount() {
        return failcount;
    }

    public void setFailcount(int failcount) {
        this.failcount = failcount;
    }
}
