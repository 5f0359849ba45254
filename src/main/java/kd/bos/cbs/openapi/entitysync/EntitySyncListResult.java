/*
 * Wraps the list of EntitySync entries that the controller returns, in request order, with each
 * entity's base data entries after it. The list is set once per query.
 */
package kd.bos.cbs.openapi.entitysync;

import java.io.Serializable;
import java.util.List;

import kd.bos.openapi.common.custom.annotation.ApiModel;

/**
 * Entity synchronization openapi result class.
 */
@ApiModel
public class EntitySyncListResult implements Serializable {

    private static final long serialVersionUID = 2990122286388683677L;

    private List<EntitySync> rows;

    public List<EntitySync> getRows() {
        return rows;
    }

    public void setRows(List<EntitySync> rows) {
        this.rows = rows;
    }
}
