/*
 * Request body for the service list API. Its single field is a comma-separated list of property
 * names to read from each node; when it is null, only node information is returned.
 */
package kd.bos.cbs.openapi.monitor.webnodeservice;

import java.io.Serializable;

import kd.bos.openapi.common.custom.annotation.ApiModel;
import kd.bos.openapi.common.custom.annotation.ApiParam;

@ApiModel
public class GetServiceInfoParam implements Serializable {
    @ApiParam("The properties information of the node")
    private String properties;


    /**
     * Returns the raw string as received; splitting and whitelist filtering happen in
     * ClusterServiceInfoQuery.
     */
    public @ApiParam("The properties information of the node")
    String getProperties() {
        return properties;
    }

    public void setProperties(@ApiParam("The properties information of the node")
        String properties) {
        this.properties = properties;
    }
}
