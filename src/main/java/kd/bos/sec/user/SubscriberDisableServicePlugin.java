/*
 * Before the disable transaction runs, this collects change info for the selected users with code
 * "13" and saves the users, then sends the changed user models to the Yzj user service. It logs any
 * user the service reports as failed and finally runs the inherited Yzj delete step. The
 * parent's genSelectedUserChangeInfo fills the openIds and changeUserList lists passed in and
 * returns the loaded user objects. If the current user is among the selection, a fatal validation
 * error is added to the shared operation result and the operation is cancelled instead of saved,
 * before anything is sent to Yzj.
 */
package kd.bos.sec.user;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.entity.validate.ErrorLevel;
import kd.bos.entity.validate.ValidateResult;
import kd.bos.entity.validate.ValidateResultCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.yzj.interfaces.IYzjUserService;
import kd.bos.yzj.model.user.YzjUserModel;

public class SubscriberDisableServicePlugin extends UserDeleteYzjServicePlugin {

    @Override
    public void beforeExecuteOperationTransaction(final BeforeOperationArgs e) {
        List<String> openIds = new ArrayList<>();
        List<YzjUserModel> changeUserList = new ArrayList<>();
        // The two empty lists are output parameters filled by this call; openIds is not read again
        // here.
        DynamicObject[] userArr = genSelectedUserChangeInfo(e, "13", false, openIds, changeUserList);
        // A null array means no users were loaded, so the Yzj update, the save and the delete are
        // all skipped.
        if (userArr == null) {
            logger.info("没有查询到人员信息。");
            return;
        }

        // The self-disable check and the save run first, so a cancel sends nothing to Yzj and skips
        // deleteFromYzj.
        disableUser(userArr, e);
        if (e.cancel) {
            return;
        }

        IYzjUserService userService = this.getYzjUserService();
        // An empty list skips the remote call, and the loop below then does nothing.
        if (!CollectionUtils.isEmpty(changeUserList)) {
            userService.update(changeUserList);
        }
        // Failed models are only logged; they do not cancel the operation.
        for (YzjUserModel yzjUserModel : changeUserList) {
            if (!yzjUserModel.isOperSuccess()) {
                logger.info(e.getOperationKey() + yzjUserModel.getName() + yzjUserModel.getOperMsg());
            }
        }

        super.deleteFromYzj(e);
    }

    private void disableUser(DynamicObject[] users, BeforeOperationArgs e) {
        // Duplicate ids collapse into one entry, which is enough for the membership test below.
        Set<Long> userIdSet = new HashSet<>(users.length);
        for (DynamicObject userObj : users) {
            userIdSet.add(userObj.getLong("id"));
        }

        Long currentUserId = RequestContext.get().getCurrUserId();
        // This stops users from disabling their own account. For example, if the current user id
        // 100 is in the selected ids {100, 200}, nothing is saved and the whole operation is
        // cancelled, not just the row for 100.
        if (userIdSet.contains(currentUserId)) {

            // Only the number field of the current user is loaded, for the message; the returned
            // map is keyed by id.
            Map<Object, DynamicObject> numberObj = BusinessDataServiceHelper.loadFromCache("bos_user", "number",
                new QFilter[] {new QFilter("id", "=", currentUserId)});
            OperationResult operationResults = this.getOperationResult();
            List<OperateErrorInfo> operateErrorInfos = new ArrayList<>(1);
            OperateErrorInfo errorInfo = new OperateErrorInfo();
            errorInfo.setLevel(ErrorLevel.FatalError);
            errorInfo.setMessage(
                    String.format(ResManager.getKDString("SubscriberDisableServicePlugin_0", "bos-sec-user", new Object[0]),  numberObj.get(currentUserId).get("number")));
            operateErrorInfos.add(errorInfo);

            // The error goes into the operation result's existing collection, which is written
            // back so the caller sees the failure.
            ValidateResultCollection validateResultCollection = operationResults.getValidateResult();
            ValidateResult validateResult = new ValidateResult();
            validateResult.setValidatorKey(ResManager.getKDString("SubscriberDisableServicePlugin_1", "bos-sec-user", new Object[0]));
            validateResult.setSuccess(false);
            validateResult.setAllErrorInfo(operateErrorInfos);
            validateResultCollection.addValidateError(ResManager.getKDString("SubscriberDisableServicePlugin_1", "bos-sec-user", new Object[0]),
                    validateResult);
            this.getOperationResult().setValidateResult(validateResultCollection);
            e.setCancel(true);
            // Returning here skips the save, so none of the selected users are saved.
            return;
        }
        SaveServiceHelper.save(users);
    }
}
