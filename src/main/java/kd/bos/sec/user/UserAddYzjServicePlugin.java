/*
 * Adds the selected users to Yzj before the operation transaction and writes the Yzj identifiers
 * back onto the local user records. It returns early if the operation key is in the config's
 * ignore list, if no user needs adding, or if the sync mode is not 3. Users that Yzj reports as
 * added are fetched back and matched to local records by phone or email. Matched records get eid,
 * tid, fuid and useropenid, and then every loaded user is saved.
 */
package kd.bos.sec.user;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.yzj.interfaces.IYzjUserService;
import kd.bos.yzj.model.YzjConfig;
import kd.bos.yzj.model.user.YzjUserModel;

public class UserAddYzjServicePlugin extends UserOperPlugin {

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        super.onPreparePropertys(e);
        e.getFieldKeys().add("number");
        e.getFieldKeys().add("idcard");
        e.getFieldKeys().add("username");
        e.getFieldKeys().add("email");
        e.getFieldKeys().add("phone");
    }

    @Override
    public void beforeExecuteOperationTransaction(final BeforeOperationArgs e) {
        this.addToYzj(e);
    }

    protected void addToYzj(final BeforeOperationArgs e) {
        IYzjUserService userService = getYzjUserService();
        // Subclasses that call addToYzj directly get the same ignore-list check on the operation
        // key.
        if (userService.getConfig().getUserToYzjIgnoreOperations().contains(operateMeta.get("key"))) {
            return;
        }

        List<String> openIds = new ArrayList<>();
        List<YzjUserModel> addUserList = new ArrayList<>();
        // userArr comes back from the parent, and addUserList is filled in as an output parameter.
        DynamicObject[] userArr = genSelectedUserChangeInfo(e, "5", false, openIds, addUserList);
        if (addUserList.isEmpty()) {
            return;
        }
        YzjConfig yzjConfig = userService.getConfig();
        // Users are only sent in sync mode 3; any other mode returns before Yzj is called.
        if (3 != yzjConfig.getSyncMode()) {
            return;
        }
        userService.add(addUserList);
		// Only models flagged as successful are looked up again in Yzj.
		List<YzjUserModel> successList = new ArrayList<>(addUserList.size());
        for (YzjUserModel userModel : addUserList) {
            if (userModel.isOperSuccess()) {
                successList.add(userModel);
            }
        }
		List<Map<String, Object>> yzjUserList = userService.getUsers(1, successList);
        for (Map<String, Object> yzjUser : yzjUserList) {
            // A blank local phone or email never matches. For example, with a local phone of ""
            // and an email equal to the Yzj user's email, the match comes from the email. The
            // break stops at the first match, so each Yzj user fills at most one local record.
            for (DynamicObject userObj : userArr) {
                String phone = userObj.getString("phone");
                String email = userObj.getString("email");
                boolean isSamePhone = StringUtils.isNotBlank(phone) && phone.equals(yzjUser.get("phone"));
                boolean isSameEmail = StringUtils.isNotBlank(email) && email.equals(yzjUser.get("email"));
                if (isSamePhone || isSameEmail) {
                    userObj.set("eid", yzjConfig.getEid());
                    // tid receives the same eid value as eid.
                    userObj.set("tid", yzjConfig.getEid());
                    userObj.set("fuid", yzjUser.get("uid"));
                    userObj.set("useropenid", yzjUser.get("openId"));
					break;
                }
            }
        }
        // Every loaded user is saved, including those that did not match a Yzj user.
        SaveServiceHelper.save(userArr);
    }
}
