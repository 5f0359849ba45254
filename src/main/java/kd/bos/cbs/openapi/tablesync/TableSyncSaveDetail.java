/*
 * Carries the outcome of saving one table in a table sync request, and is written and read by
 * fastjson under the keys given in each @JSONField. A result flag, an optional error code and an
 * optional error message describe the outcome. The table, sourceRoute and targetRoute fields
 * identify which table was saved and between which routes.
 */
package kd.bos.cbs.openapi.tablesync;

import com.alibaba.fastjson.annotation.JSONField;

import java.io.Serializable;

import kd.bos.openapi.common.custom.annotation.ApiModel;
import kd.bos.openapi.common.custom.annotation.ApiParam;

@ApiModel
public class TableSyncSaveDetail implements Serializable {

    private static final long serialVersionUID = 1513194979754321784L;
    /**
     * Boolean flag that fastjson writes under "result" through the isResult getter.
     */
    @JSONField(name = "result")
    @ApiParam(value = "明细保存结果")
    private boolean result;
    /**
     * The two error keys are all lower case, while the Java fields and the setter parameters use
     * different casing.
     */
    @JSONField(name = "detailerrorcode")
    @ApiParam(value = "错误码")
    private String detailErrorCode;
    @JSONField(name = "detailerrormsg")
    @ApiParam(value = "错误信息")
    private String detailErrorMsg;
    @JSONField(name = "table")
    @ApiParam(value = "表名")
    private String table;
    /**
     * Unlike the error keys, the two route keys keep camel case in JSON, so clients must send and
     * expect "targetRoute" and "sourceRoute" exactly.
     */
    @JSONField(name = "targetRoute")
    @ApiParam(value = "目标库")
    private String targetRoute;
    @JSONField(name = "sourceRoute")
    @ApiParam(value = "源库")
    private String sourceRoute;
    /**
     * Excluded from JSON in both directions, so it never reaches a client and is never filled from
     * a request; it lives only on the Java side and is set through setIndex.
     */
    @JSONField(deserialize = false, serialize = false)
    private int index;

    public boolean isResult() {
        return result;
    }

    public void setResult(boolean result) {
        this.result = result;
    }

    public String getDetailErrorCode() {
        return detailErrorCode;
    }

    public void setDetailErrorCode(String detailerrorcode) {
        this.detailErrorCode = detailerrorcode;
    }

    public String getDetailErrorMsg() {
        return detailErrorMsg;
    }

    public void setDetailErrorMsg(String detailerrormsg) {
        this.detailErrorMsg = detailerrormsg;
    }

    public String getTable() {
        return table;
    }

    public void setTable(String table) {
        this.table = table;
    }

    public String getTargetRoute() {
        return targetRoute;
    }

    public void setTargetRoute(String targetroute) {
        this.targetRoute = targetroute;
    }

    public String getSourceRoute() {
        return sourceRoute;
    }

    public void setSourceRoute(String sourceroute) {
        this.sourceRoute = sourceroute;
    }

    public int getIndex() {
        return index;
    }

    public void setIndex(int index) {
        this.index = index;
    }
}
