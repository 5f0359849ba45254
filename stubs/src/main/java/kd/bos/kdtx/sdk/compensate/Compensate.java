/*
 * Stand-in for the host platform's distributed-transaction compensation interface: the part the
 * project implements, the listing of the transaction scenes.
 */
package kd.bos.kdtx.sdk.compensate;

import java.util.List;

import kd.bos.kdtx.sdk.entity.BaseTxSceneInfo;

public interface Compensate {

    List<BaseTxSceneInfo> queryTxSceneInfo();
}
