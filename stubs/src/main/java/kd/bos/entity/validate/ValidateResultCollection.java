// Stand-in for the absent platform: the validators' results of one operation.
package kd.bos.entity.validate;

import java.util.ArrayList;
import java.util.List;

public class ValidateResultCollection {

    private final List<ValidateResult> validateErrors = new ArrayList<>();

    public void addValidateError(String validatorKey, ValidateResult result) {
        result.setValidatorKey(validatorKey);
        validateErrors.add(result);
    }

    public List<ValidateResult> getValidateErrors() {
        return validateErrors;
    }

    @Override
    public String toString() {
        return validateErrors.toString();
    }
}
