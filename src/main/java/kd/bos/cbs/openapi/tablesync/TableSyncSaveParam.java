/*
 * Request body for a table sync save, holding a list of TableSyncSave entries in data; with no
 * JSON name override, the key follows the getter name.
 */
package kd.bos.cbs.openapi.tablesync;

import java.io.Serializable;
import java.util.List;

import kd.bos.openapi.common.custom.annotation.ApiModel;

@ApiModel
public class TableSyncSaveParam implements Serializable {

    private static final long serialVersionUID = 2714660839626206041L;

    private List<TableSyncSave> data;

    public List<TableSyncSave> getData() {
        return data;
    }

    public void setData(List<TableSyncSave> data) {
        this.data = data;
    }
}
