/*
 * Plugin for the enable operation. It adds a uniqueness validator over number, idcard, phone and
 * email, and re-enables the matching bos_bizpartneruser records. Through its parent, it also adds
 * the users to Yzj before the transaction.
 */
package kd.bos.sec.user;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

public class UserEnableServicePlugin extends UserAddYzjServicePlugin {

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        super.onAddValidators(e);
        // The list decides which properties UserPropertyUniquenessValidator checks; its capacity
        // of 5 holds the four names.
        List<String> propertyList = new ArrayList<>(5);
        propertyList.add("number");
        propertyList.add("idcard");
        propertyList.add("phone");
        propertyList.add("email");
        UserPropertyUniquenessValidator uniquenessValidator = new UserPropertyUniquenessValidator(propertyList);
        e.addValidator(uniquenessValidator);
    }

    @Override
    protected void operateBizPartnerUser(List<Long> userIds) {
        String selectFields = "enable,disabler,disabledate";
        QFilter userFilter = new QFilter("user", "in", userIds);
        QFilter[] filters = new QFilter[] {userFilter};
        DynamicObject[] partnerObjArr = BusinessDataServiceHelper.load("bos_bizpartneruser", selectFields, filters);
        // Returns without saving when no record matches.
        if (partnerObjArr == null || partnerObjArr.length == 0) {
            return;
        }
        for (DynamicObject partnerObj : partnerObjArr) {
            partnerObj.set("enable", "1");
            partnerObj.set("disabler", 0L);
            partnerObj.set("disabledate", null);
        }
        SaveServiceHelper.save(partnerObjArr);
    }
}
