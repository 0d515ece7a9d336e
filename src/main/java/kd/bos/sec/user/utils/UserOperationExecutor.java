/*
 * Per-row pre-save step of the user save. It adds the user's change record to the operation's
 * change list: type "1" for a new user, type "2" for a stored user whose number, name or phone
 * differs from the stored one. It returns a non-blank message, which cancels the save, when the
 * stored user no longer exists.
 */
package kd.bos.sec.user.utils;

import java.util.List;
import java.util.Map;
import java.util.Objects;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class UserOperationExecutor {

    public String beforeSaveOperation(DynamicObject user, List<Map<String, Object>> userChangeList) {
        if (!user.getDataEntityState().getFromDatabase()) {
            // 新增用户
            userChangeList.add(UserOperationUtils.genUserChange(user, "1"));
            return "";
        }
        DynamicObject stored = BusinessDataServiceHelper.loadSingleFromCache("bos_user", "number,name,phone",
                new QFilter[]{new QFilter("id", "=", user.getPkValue())});
        if (stored == null) {
            return ResManager.getKDString("UserOperationExecutor_0", "bos-sec-user", new Object[]{user.getString("number")});
        }
        // 工号、姓名、手机号变更时记录变更
        if (!sameText(user.getString("number"), stored.getString("number"))
                || !sameText(UserOperationUtils.getDefaultName(user), UserOperationUtils.getDefaultName(stored))
                || !sameText(user.getString("phone"), stored.getString("phone"))) {
            userChangeList.add(UserOperationUtils.genUserChange(user, "2"));
        }
        return "";
    }

    /** A null and an empty text are the same value. */
    private static boolean sameText(String a, String b) {
        return Objects.equals(a == null ? "" : a, b == null ? "" : b);
    }
}
