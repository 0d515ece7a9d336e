/*
 * Save-time check for the Yzj sync: while users are synced to Yzj (sync mode 3 and the operation
 * does not turn it off), an enabled staff user (a user type of category "1") needs a phone or an
 * email, because Yzj identifies its members by them.
 */
package kd.bos.sec.user;

import kd.bos.base.utils.BaseUtils;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.yzj.interfaces.IYzjUserService;
import kd.bos.yzj.model.YzjConfig;

/**
 * 云之家同步校验
 */
public class UserSyncYzjValidator extends AbstractValidator {

    private final IYzjUserService yzjUserService;

    public UserSyncYzjValidator(IYzjUserService yzjUserService) {
        this.yzjUserService = yzjUserService;
    }

    @Override
    public void validate() {
        YzjConfig config = yzjUserService.getConfig();
        if (config == null || !BaseUtils.isSyncToYzj(3 == config.getSyncMode(), getOption())) {
            return;
        }
        for (ExtendedDataEntity entity : dataEntities) {
            DynamicObject user = entity.getDataEntity();
            // A blank enable counts as enabled: a new user is enabled unless set otherwise.
            if ("0".equals(user.getString("enable")) || !isStaff(user)) {
                continue;
            }
            if (StringUtils.isBlank(user.getString("phone")) && StringUtils.isBlank(user.getString("email"))) {
                addErrorMessage(entity, ResManager.getKDString("UserSyncYzjValidator_0", "bos-sec-user",
                        new Object[]{user.getString("number")}));
            }
        }
    }

    private boolean isStaff(DynamicObject user) {
        DynamicObjectCollection userTypes = user.getDynamicObjectCollection("usertypes");
        if (userTypes == null) {
            return false;
        }
        for (DynamicObject userTypeRow : userTypes) {
            DynamicObject userType = userTypeRow.getDynamicObject("fbasedataId");
            if (userType != null && "1".equals(userType.getString("category"))) {
                return true;
            }
        }
        return false;
    }
}
