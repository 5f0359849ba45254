/*
 * The project's compensation service for distributed transactions. It lists the transaction
 * scenes registered with the transaction app (the kdtx_scene records), ordered by number, as
 * id (the number) and name.
 */
package kd.bos.cbs.plugin.kdtx;

import java.util.ArrayList;
import java.util.List;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.cbs.plugin.kdtx.common.Constant;
import kd.bos.kdtx.sdk.compensate.Compensate;
import kd.bos.kdtx.sdk.entity.BaseTxSceneInfo;
import kd.bos.orm.ORM;

public class DtxCompensate implements Compensate {

    @Override
    public List<BaseTxSceneInfo> queryTxSceneInfo() {
        List<BaseTxSceneInfo> scenes = new ArrayList<>();
        try (DataSet dataSet = ORM.create().queryDataSet("dtx scenes", Constant.ENTITY_TX_SCENE, "number,name", null,
                "number", -1)) {
            for (Row row : dataSet) {
                scenes.add(new BaseTxSceneInfo(row.getString("number"), row.getString("name")));
            }
        }
        return scenes;
    }
}
