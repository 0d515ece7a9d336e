/*
 * Checks the end date of each user being validated. A missing end date is filled with the default
 * end date and no further check runs. An end date that has not changed is skipped. A changed end
 * date that falls before currDateStartTime is an error, and so is any changed end date on a user
 * flagged isforbidden.
 */
package kd.bos.sec.user;

import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.org.utils.Utils;
import kd.bos.sec.user.utils.UserOperationUtils;

/**
 * 用户管理-校验启用期限
 */
public class UserPeriodValidator extends AbstractValidator {
    @Override
    public void validate() {
        ExtendedDataEntity[] extendedDataEntities = this.getDataEntities();
        Date currDateStartTime = Utils.getDate(0);

        for (ExtendedDataEntity extendedDataEntity : extendedDataEntities) {
            DynamicObject dataEntity = extendedDataEntity.getDataEntity();

            if (ObjectUtils.isEmpty(dataEntity.getDate("useenddate"))) {//未设置失效日期时，设为默认结束日期
                dataEntity.set("useenddate", Utils.getEndDate());
                continue;
            }

            if (!UserOperationUtils.isPropertyChanged(dataEntity, "useenddate")) {
                continue;
            }

            Date entTime = dataEntity.getDate("useenddate");
            // An end date equal to currDateStartTime gives compareTo 0 and passes.
            if (entTime.compareTo(currDateStartTime) < 0) {
                this.addErrorMessage(extendedDataEntity, ResManager.getKDString("UserPeriodValidator_0", "bos-sec-user", new Object[0]));
            }

            // This check is independent, so one row can receive both error messages.
            if (dataEntity.getBoolean("isforbidden")) {
                this.addErrorMessage(extendedDataEntity, ResManager.getKDString("UserPeriodValidator_1", "bos-sec-user", new Object[0]));
            }
        }
    }
}
