/*
 * Registered by UserOperPlugin for every user operation. It rejects a row the operation would not
 * change: enable on an enabled user, disable on a disabled one, subscriberenable on a user that is
 * not forbidden and subscriberdisable on a forbidden one. Other operations pass.
 */
package kd.bos.sec.user;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;

/**
 * 用户操作校验
 */
public class UserOperationValidator extends AbstractValidator {

    @Override
    public void validate() {
        String operateKey = getOperateKey();
        if (operateKey == null) {
            return;
        }
        for (ExtendedDataEntity entity : dataEntities) {
            DynamicObject user = entity.getDataEntity();
            boolean enabled = "1".equals(user.getString("enable"));
            boolean forbidden = user.getBoolean("isforbidden");
            String msgKey = null;
            switch (operateKey.toLowerCase()) {
                case "enable":
                    msgKey = enabled ? "UserOperationValidator_0" : null;
                    break;
                case "disable":
                    msgKey = enabled ? null : "UserOperationValidator_1";
                    break;
                case "subscriberenable":
                    msgKey = forbidden ? null : "UserOperationValidator_2";
                    break;
                case "subscriberdisable":
                    msgKey = forbidden ? "UserOperationValidator_3" : null;
                    break;
                default:
                    break;
            }
            if (msgKey != null) {
                addErrorMessage(entity, ResManager.getKDString(msgKey, "bos-sec-user", new Object[]{user.getString("number")}));
            }
        }
    }
}
