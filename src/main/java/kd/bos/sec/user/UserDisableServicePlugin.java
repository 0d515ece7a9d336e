/*
 * Plugin for the disable operation. It adds a validator that rejects a fixed set of built-in user
 * ids. For partner users, it marks the matching bos_bizpartneruser records as disabled, with the
 * current user and time. Removal from Yzj comes from the inherited
 * beforeExecuteOperationTransaction.
 */
package kd.bos.sec.user;

import java.util.Date;
import java.util.List;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

public class UserDisableServicePlugin extends UserDeleteYzjServicePlugin {

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        super.onAddValidators(e);
        e.addValidator(new UserDisableValidatorService());
    }

    /**
     * Adds one error for each entity whose id is 1, 2, 3 or 10; other entities in the same batch
     * are validated independently.
     */
    private static class UserDisableValidatorService extends AbstractValidator {
        public void validate() {
            for (ExtendedDataEntity dataEntity : this.dataEntities) {
                DynamicObject userObj = dataEntity.getDataEntity();
                long userId = userObj.getLong("id");
                // built-in users that must not be disabled
                if (userId == 1L || userId == 2L
                        || userId == 3L
                        || userId == 10L) {
                    String msg = ResManager.getKDString("UserDisableServicePlugin_0", "bos-sec-user", new Object[0]);
                    addErrorMessage(dataEntity, msg);
                }
            }
        }
    }

    @Override
    protected void operateBizPartnerUser(List<Long> userIds) {
        String selectFields = "enable,disabler,disabledate";
        QFilter userFilter = new QFilter("user", "in", userIds);
        QFilter[] filters = new QFilter[] {userFilter};
        DynamicObject[] partnerObjArr =
            BusinessDataServiceHelper.load("bos_bizpartneruser", selectFields, filters);
        // Nothing is saved when no partner record matches.
        if (partnerObjArr == null || partnerObjArr.length == 0) {
            return;
        }
        long currUserId = RequestContext.get().getCurrUserId();
        // A single Date is created so every record in one call gets the same disable time.
        Date date = new Date();
        for (DynamicObject partnerObj : partnerObjArr) {
            partnerObj.set("enable", "0");
            partnerObj.set("disabler", currUserId);
            partnerObj.set("disabledate", date);
        }
        SaveServiceHelper.save(partnerObjArr);
    }
}
