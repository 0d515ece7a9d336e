/*
 * Operation plugin that registers a validator checking each entity's idcard against the format
 * rules for its ID type. Entities with no idtype or a blank idcard are skipped. The check calls
 * I18nServiceHelper.validIdentityCardNo with the ID type's number. If the result's isSuccess is
 * false, an error built from the card number, a base message and the returned msg is added for
 * that entity.
 */
package kd.bos.sec.user;

import java.util.Map;

import kd.bos.base.utils.msg.BaseMessage;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.i18n.mservice.I18nServiceHelper;

public class UserIdCardFormatValidatorPlugin extends AbstractOperationServicePlugIn {

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        super.onAddValidators(e);
        e.addValidator(new UserIdCardFormatValidator());
    }

    private static class UserIdCardFormatValidator extends AbstractValidator {

        @Override
        public void validate() {
            String msg;
            for (ExtendedDataEntity dataEntity : this.dataEntities) {
                DynamicObject userObj = dataEntity.getDataEntity();
                DynamicObject idType = userObj.getDynamicObject("idtype");
                if (idType == null) {
                    continue;
                }
                String idCard = userObj.getString("idcard");
                if (StringUtils.isNotBlank(idCard)) {
                    // null is passed as the first argument; the returned map is read only for
                    // isSuccess and msg.
                    Map<String, Object> validResult = I18nServiceHelper.validIdentityCardNo(null, idType.getString("number"), idCard);
                    // Boolean.FALSE.equals means a missing or non-Boolean isSuccess is not treated
                    // as a failure.
                    if (Boolean.FALSE.equals(validResult.get("isSuccess"))) {
                        msg = idCard + BaseMessage.getMessage("M00067") + validResult.get("msg");
                        this.addErrorMessage(dataEntity, msg);
                    }
                }
            }
        }
    }
}
