/*
 * Removes the selected users from Yzj before the transaction, except for operations listed in the
 * config's ignore list. Change info is collected with code "4", which fills openIds. If delYzjUser
 * succeeds for those open ids, the loaded users are saved. Otherwise the operation is cancelled
 * and logged, so no local change is kept when the remote delete fails.
 */
package kd.bos.sec.user;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.yzj.interfaces.IYzjUserService;

public class UserDeleteYzjServicePlugin extends UserOperPlugin {

    @Override
    public void beforeExecuteOperationTransaction(final BeforeOperationArgs e) {
        this.deleteFromYzj(e);
    }

    protected void deleteFromYzj(final BeforeOperationArgs e) {
        IYzjUserService userService = getYzjUserService();
        if (userService.getConfig().getUserToYzjIgnoreOperations().contains(operateMeta.get("key"))) {
            return;
        }

        List<String> openIds = new ArrayList<>();
        // null is passed for the model list because only openIds is needed here.
        DynamicObject[] userArr = genSelectedUserChangeInfo(e, "4", true, openIds, null);
        if (delYzjUser(e, openIds)) {
            SaveServiceHelper.save(userArr);
        } else {
            e.cancel = true;
            logger.info(e.getOperationKey() + "：人员执行禁用操作前，从云之家删除人员失败，取消操作。");
        }
    }
}
