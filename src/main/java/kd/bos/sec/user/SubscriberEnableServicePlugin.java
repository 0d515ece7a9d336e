/*
 * This is the enable counterpart of the disable plugin: it collects change info with code "12",
 * sends the changed user models to Yzj and logs any failures. It then extends expired use end
 * dates, saves the users and runs the inherited Yzj add step. The save happens before addToYzj,
 * which loads the users again and saves them a second time with their Yzj identifiers.
 */
package kd.bos.sec.user;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.org.utils.Utils;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.yzj.interfaces.IYzjUserService;
import kd.bos.yzj.model.user.YzjUserModel;

public class SubscriberEnableServicePlugin extends UserAddYzjServicePlugin {

    @Override
    public void beforeExecuteOperationTransaction(final BeforeOperationArgs e) {

        List<String> openIds = new ArrayList<>();
        List<YzjUserModel> changeUserList = new ArrayList<>();
        DynamicObject[] userArr = genSelectedUserChangeInfo(e, "12", false, openIds, changeUserList);
        if (userArr == null) {
            logger.info("没有查询到人员信息。");
            return;
        }

        if (!CollectionUtils.isEmpty(changeUserList)) {
            IYzjUserService userService = this.getYzjUserService();
            userService.update(changeUserList);
        }
        for (YzjUserModel userModel : changeUserList) {
            if (!userModel.isOperSuccess()) {
                logger.info(e.getOperationKey() + userModel.getName() + userModel.getOperMsg());
            }
        }

        // Utils.getDate(0) is the reference point; any use end date earlier than it counts as
        // expired.
        Date currDateStartTime = Utils.getDate(0);
        for (DynamicObject userObj : userArr) {
            // Null end dates are left as they are. For example, an end date before the reference
            // date is replaced by Utils.getEndDate(), while one on or after it stays unchanged.
            if (userObj.getDate("useenddate") != null && userObj.getDate("useenddate").compareTo(currDateStartTime) < 0) {
                userObj.set("useenddate", Utils.getEndDate());
            }
        }
        SaveServiceHelper.save(userArr);
        super.addToYzj(e);
    }

}
