// Stand-in for the absent platform: base of operation validators; records errors per data entity.
package kd.bos.entity.validate;

import java.util.ArrayList;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.OperateOption;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.operate.result.OperateErrorInfo;

public abstract class AbstractValidator {

    protected ExtendedDataEntity[] dataEntities = new ExtendedDataEntity[0];
    private final List<OperateErrorInfo> errorInfos = new ArrayList<>();
    private final Set<ExtendedDataEntity> errorEntities = Collections.newSetFromMap(new IdentityHashMap<>());

    private String operateKey;
    private OperateOption option;

    public abstract void validate();

    public String getOperateKey() {
        return operateKey;
    }

    public OperateOption getOption() {
        return option;
    }

    /** Internal (operation engine): the operation this validator runs in. */
    public void setContext(String operateKey, OperateOption option) {
        this.operateKey = operateKey;
        this.option = option;
    }

    public ExtendedDataEntity[] getDataEntities() {
        return dataEntities;
    }

    public void addErrorMessage(ExtendedDataEntity dataEntity, String message) {
        errorEntities.add(dataEntity);
        errorInfos.add(new OperateErrorInfo(ErrorLevel.Error, message, dataEntity.getDataEntity().getPkValue()));
    }

    public void addMessage(ExtendedDataEntity dataEntity, String message) {
        addErrorMessage(dataEntity, message);
    }

    /** Internal (operation engine): the rows to validate. */
    public void setDataEntities(ExtendedDataEntity[] dataEntities) {
        this.dataEntities = dataEntities;
    }

    /** Internal (operation engine): the rows that got an error. */
    public Set<ExtendedDataEntity> getErrorDataEntities() {
        return errorEntities;
    }

    /** Internal (operation engine): this validator's errors, keyed by its class name. */
    public ValidateResult getValidateResult() {
        ValidateResult result = new ValidateResult();
        result.setValidatorKey(getClass().getName());
        result.setSuccess(errorInfos.isEmpty());
        result.setAllErrorInfo(new ArrayList<>(errorInfos));
        return result;
    }
}
