/*
 * Stand-in for the host platform's common part of an operation plug-in's event args: the
 * operation's key and the objects it acts on.
 */
package kd.bos.entity.plugin.args;

import kd.bos.dataentity.entity.DynamicObject;

public class OperationEventArgs {

    private final String operationKey;
    private final DynamicObject[] dataEntities;

    public OperationEventArgs(String operationKey, DynamicObject[] dataEntities) {
        this.operationKey = operationKey;
        this.dataEntities = dataEntities;
    }

    public String getOperationKey() {
        return operationKey;
    }

    public DynamicObject[] getDataEntities() {
        return dataEntities;
    }
}
