/*
 * Stand-in for the host platform's validator of an operation: the operation runs validate() on the
 * objects it acts on; an object that gets an error drops out of the operation.
 */
package kd.bos.entity.validate;

import java.util.ArrayList;
import java.util.List;

import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.operate.result.OperateErrorInfo;

public abstract class AbstractValidator {

    private ExtendedDataEntity[] dataEntities = new ExtendedDataEntity[0];
    private String entityKey;
    private String operateKey;
    private final List<OperateErrorInfo> errors = new ArrayList<>();

    public abstract void validate();

    /** Hands the validator the operation's entity, key and objects, as the host does. */
    public void initialize(String entityKey, String operateKey, ExtendedDataEntity[] dataEntities) {
        this.entityKey = entityKey;
        this.operateKey = operateKey;
        this.dataEntities = dataEntities;
    }

    public ExtendedDataEntity[] getDataEntities() {
        return dataEntities;
    }

    public String getEntityKey() {
        return entityKey;
    }

    public String getOperateKey() {
        return operateKey;
    }

    public void addErrorMessage(ExtendedDataEntity dataEntity, String message) {
        errors.add(new OperateErrorInfo(message, dataEntity.getBillPkId(), getClass().getSimpleName(),
            dataEntity.getDataEntityIndex()));
    }

    public List<OperateErrorInfo> getErrors() {
        return errors;
    }
}
