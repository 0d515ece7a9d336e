/*
 * Rejects users whose username contains characters outside an allowed set, unless the bos_user
 * bill parameter enableusernamecheck is set to false. The plugin registers a nested validator that
 * reads the parameter once per validation run. It checks every non-blank username against
 * USERNAME_REGEX and attaches a localized error to each entity that fails.
 */
package kd.bos.sec.user;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.servicehelper.parameter.SystemParamServiceHelper;

/**
 * 根据系统参数对用户名中的特殊字符进行校验
 */
public class UsernameValidatorServicePlugin extends AbstractOperationServicePlugIn {
    /**
     * Allows letters, digits, underscores and CJK unified ideographs from 4E00 to 9FA5, with
     * lookaheads forbidding a leading or trailing underscore: "a_b" passes, while "_ab", "ab_" and
     * "a-b" fail.
     */
    private static final String USERNAME_REGEX = "^(?!_)(?!.*?_$)[a-zA-Z0-9_\\u4e00-\\u9fa5]+$";
    private static final String BOS_USER = "bos_user";
    private static final String ENABLE_USER_NAME_CHECK = "enableusernamecheck";

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        super.onAddValidators(e);
        e.addValidator(new UsernameValidatorService());
    }

    private static class UsernameValidatorService extends AbstractValidator {
        @Override
        public void validate() {
            Boolean billParameter =
                    (Boolean) SystemParamServiceHelper.getBillParameter(BOS_USER, ENABLE_USER_NAME_CHECK);
            // Only an explicit false skips the check; a missing parameter leaves it on.
            if (billParameter != null && !billParameter) {
                return ;
            }
            for (ExtendedDataEntity dataEntity : dataEntities) {
                DynamicObject userObj = dataEntity.getDataEntity();
                String userName = userObj.getString("username");
                if (StringUtils.isNotBlank(userName)) {
                    String msg = verifyCharacter(userName);
                    if (StringUtils.isNotBlank(msg)) {
                        addErrorMessage(dataEntity, msg);
                    }
                }
            }
        }

        /**
         * Returns an empty string when the name is valid, or the localized message with the name
         * inserted when it is not; a blank name counts as valid.
         */
        private String verifyCharacter(String username) {
            if (StringUtils.isNotBlank(username)) {
                Pattern pattern = Pattern.compile(USERNAME_REGEX);
                Matcher matcher = pattern.matcher(username);
                // 根据正则判断
                if (!matcher.matches()) {
                    return ResManager.getKDString("BosSecUser_8", "bos-sec-user", new Object[]{username});
                }
            }
            return "";
        }
    }
}
