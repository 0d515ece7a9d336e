// Stand-in for the absent platform: arguments after an operation's transaction.
package kd.bos.entity.plugin.args;

import java.util.List;

import kd.bos.entity.ExtendedDataEntity;

public class AfterOperationArgs {

    private final String operationKey;
    private final List<ExtendedDataEntity> selectedRows;

    public AfterOperationArgs(String operationKey, List<ExtendedDataEntity> selectedRows) {
        this.operationKey = operationKey;
        this.selectedRows = selectedRows;
    }

    public String getOperationKey() {
        return operationKey;
    }

    public List<ExtendedDataEntity> getSelectedRows() {
        return selectedRows;
    }
}
