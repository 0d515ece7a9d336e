/*
 * Handler of the userinfoclean operation that UserInfoCleanTask runs with the scheme id as an
 * operation variable. It clears, on each user of the operation, the fields listed in the scheme's
 * field entry, saves the users and records one bos_user_clean row per user with the scheme id,
 * the current user as cleaner and the clean time.
 */
package kd.bos.sec.user;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.sec.user.utils.UserConsts;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * 人员信息清理
 */
public class UserInfoCleanServicePlugin extends AbstractOperationServicePlugIn {

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        DynamicObject[] users = e.getDataEntities();
        String schemeId = this.getOption().getVariableValue(UserConsts.PARAM_USERINFOCLEANSCHEMEID, null);
        if (users == null || users.length == 0 || StringUtils.isBlank(schemeId)) {
            return;
        }
        DynamicObject scheme = BusinessDataServiceHelper.loadSingleFromCache(Long.valueOf(schemeId),
                EntityMetadataCache.getDataEntityType(UserConsts.ENTITY_BOS_INFOCLEANSCHEME));
        if (scheme == null) {
            return;
        }

        List<String> fieldNumbers = new ArrayList<>();
        for (DynamicObject fieldRow : scheme.getDynamicObjectCollection(UserConsts.ENTRY_FIELDENTRY)) {
            String fieldNumber = fieldRow.getString(UserConsts.PRO_FIELDNUMBER);
            if (StringUtils.isNotBlank(fieldNumber)) {
                fieldNumbers.add(fieldNumber);
            }
        }

        long cleaner = RequestContext.get().getCurrUserId();
        Date cleanTime = new Date();
        List<DynamicObject> cleanRecords = new ArrayList<>(users.length);
        for (DynamicObject user : users) {
            for (String fieldNumber : fieldNumbers) {
                // Fields the user entity does not have are skipped.
                if (user.getDynamicObjectType().getProperty(fieldNumber) != null) {
                    user.set(fieldNumber, null);
                }
            }
            DynamicObject cleanRecord = BusinessDataServiceHelper.newDynamicObject(UserConsts.ENTITY_BOS_USER_CLEAN);
            cleanRecord.set("user", user.getPkValue());
            cleanRecord.set(UserConsts.PRO_USERINFOCLEANSCHEMEID, scheme.getPkValue());
            cleanRecord.set(UserConsts.PRO_CLEANER, cleaner);
            cleanRecord.set(UserConsts.PRO_CLEANTIME, cleanTime);
            cleanRecords.add(cleanRecord);
        }
        SaveServiceHelper.save(users);
        SaveServiceHelper.save(cleanRecords.toArray(new DynamicObject[0]));
    }
}
