/*
 * Registers a validator that normalizes every nonblank user phone through PhoneI18nValidator. It
 * writes the normalized value back to the record and adds the validator's error message, if any,
 * for that row. Blank phones are skipped and left unchanged.
 */
package kd.bos.sec.user;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.permission.util.PhoneI18nValidator;

public class UserPhoneFormatValidatorPlugin extends AbstractOperationServicePlugIn {

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        super.onAddValidators(e);
        e.addValidator(new UserPhoneFormatValidator());
    }

    private static class UserPhoneFormatValidator extends AbstractValidator {

        @Override
        public void validate() {
            for (ExtendedDataEntity dataEntity : this.dataEntities) {
                DynamicObject userObj = dataEntity.getDataEntity();
                String phone = userObj.getString("phone");
                if (StringUtils.isBlank(phone)) {
                    continue;
                }

                PhoneI18nValidator phoneNewValidator = new PhoneI18nValidator(phone, true);
                // The stored form is written back before the error check, so a row with an invalid
                // phone still has its value replaced.
                userObj.set("phone", phoneNewValidator.getStore());

                String err = phoneNewValidator.getErrorMsg();
                if (StringUtils.isNotBlank(err)) {
                    this.addErrorMessage(dataEntity, err);
                }

            }
        }
    }
}
