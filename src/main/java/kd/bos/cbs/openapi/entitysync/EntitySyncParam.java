/*
 * Request body of the entity sync query: the entities and target route in data, and the page
 * wanted.
 */
package kd.bos.cbs.openapi.entitysync;

import java.io.Serializable;

import kd.bos.openapi.common.custom.annotation.ApiModel;
import kd.bos.openapi.common.custom.annotation.ApiParam;

@ApiModel
public class EntitySyncParam implements Serializable {

    /**
     * Fixed serial version, so Java-serialized instances stay readable across builds; changing it
     * makes earlier serialized forms fail to deserialize.
     */
    private static final long serialVersionUID = -7020981470373166398L;

    @ApiParam(value = "查询数据", required = true)
    private RequestData data;

    /**
     * Integer rather than int, so a request without a page number leaves this null; callers must
     * check it before unboxing, or arithmetic on it throws NullPointerException.
     */
    @ApiParam(value = "页码", required = true)
    private Integer pageNo;

    @ApiParam(value = "每页条数", required = true)
    private Integer pageSize;

    public RequestData getData() {
        return data;
    }

    public void setData(RequestData data) {
        this.data = data;
    }

    public Integer getPageNo() {
        return pageNo;
    }

    public void setPageNo(Integer pageNo) {
        this.pageNo = pageNo;
    }

    public Integer getPageSize() {
        return pageSize;
    }

    public void setPageSize(Integer pageSize) {
        this.pageSize = pageSize;
    }
}
