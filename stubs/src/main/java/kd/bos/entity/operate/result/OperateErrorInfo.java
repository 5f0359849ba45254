/*
 * Stand-in for the host platform's error of an operation: the message, the object it is about (its
 * primary key and index in the operation) and the validator that gave it.
 */
package kd.bos.entity.operate.result;

public class OperateErrorInfo {

    private final String message;
    private final Object pkValue;
    private final String validatorKey;
    private final int dataEntityIndex;

    public OperateErrorInfo(String message, Object pkValue, String validatorKey, int dataEntityIndex) {
        this.message = message;
        this.pkValue = pkValue;
        this.validatorKey = validatorKey;
        this.dataEntityIndex = dataEntityIndex;
    }

    public String getMessage() {
        return message;
    }

    public Object getPkValue() {
        return pkValue;
    }

    public String getValidatorKey() {
        return validatorKey;
    }

    /** The index of the object in the operation. */
    public int getDataEntityIndex() {
        return dataEntityIndex;
    }
}
