/*
 * Stand-in for the host platform's operation plug-in: the events of the operation pipeline that
 * OperationServiceHelper runs, in this order: onPreparePropertys, onAddValidators (then the
 * validators), beforeExecuteOperationTransaction, beginOperationTransaction, the operation's own
 * write, endOperationTransaction, afterExecuteOperationTransaction.
 */
package kd.bos.entity.plugin;

import kd.bos.dataentity.OperateOption;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;

public abstract class AbstractOperationServicePlugIn {

    private String operateKey;
    private OperateOption option;
    private OperationResult operationResult;

    /** Hands the plug-in its operation, as the host does before the first event. */
    public void initialize(String operateKey, OperateOption option, OperationResult operationResult) {
        this.operateKey = operateKey;
        this.option = option;
        this.operationResult = operationResult;
    }

    public String getOperateKey() {
        return operateKey;
    }

    public OperateOption getOption() {
        return option;
    }

    public OperationResult getOperationResult() {
        return operationResult;
    }

    public void onPreparePropertys(PreparePropertysEventArgs e) {
    }

    public void onAddValidators(AddValidatorsEventArgs e) {
    }

    public void beforeExecuteOperationTransaction(BeforeOperationArgs e) {
    }

    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
    }

    public void endOperationTransaction(EndOperationTransactionArgs e) {
    }

    public void afterExecuteOperationTransaction(AfterOperationArgs e) {
    }
}
