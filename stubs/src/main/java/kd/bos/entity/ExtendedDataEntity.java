/*
 * Stand-in for the host platform's data object as a validator sees it: the object with its index
 * in the operation and its bill number.
 */
package kd.bos.entity;

import kd.bos.dataentity.entity.DynamicObject;

public class ExtendedDataEntity {

    private final DynamicObject dataEntity;
    private final int dataEntityIndex;
    private final String billNo;

    public ExtendedDataEntity(DynamicObject dataEntity, int dataEntityIndex, String billNo) {
        this.dataEntity = dataEntity;
        this.dataEntityIndex = dataEntityIndex;
        this.billNo = billNo;
    }

    public DynamicObject getDataEntity() {
        return dataEntity;
    }

    public int getDataEntityIndex() {
        return dataEntityIndex;
    }

    public String getBillNo() {
        return billNo;
    }

    public Object getBillPkId() {
        return dataEntity.getPkValue();
    }
}
