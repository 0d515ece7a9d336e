/*
 * Adds save-specific steps on top of UserOperPlugin. It registers a save validator fed by the
 * "sources" option and a Yzj sync validator. Before the transaction, an executor checks each row
 * and may add entries to userChangeList. At the end of the transaction, the ids of new users are
 * written into the option as JSON, and new staff users that are not forbidden are remembered.
 * After the parent's after-steps run, those remembered users are added to all license groups.
 */
package kd.bos.sec.user;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.base.utils.user.UserUtils;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.bos.license.api.ILicenseService;
import kd.bos.org.utils.Utils;
import kd.bos.sec.user.utils.UserOperationExecutor;
import kd.bos.service.ServiceFactory;

public class UserSaveServicePlugin extends UserOperPlugin {

    /**
     * Filled in endOperationTransaction and read in afterExecuteOperationTransaction, so both
     * hooks must run on the same instance.
     */
    private Set<Long> addLicenseUserIds = new HashSet<>(16);

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        super.onAddValidators(e);

        String sources = this.getOption().getVariableValue("sources", null);
        UserSaveValidator userSaveValidator = new UserSaveValidator();
        userSaveValidator.setSource(sources);
        e.addValidator(userSaveValidator);

        // 云之家同步校验
        e.addValidator(new UserSyncYzjValidator(getYzjUserService()));
    }

    public void beforeExecuteOperationTransaction(BeforeOperationArgs e) {
        List<ExtendedDataEntity> selectRows = e.getValidExtDataEntities();

        if (Utils.isListEmpty(selectRows)) {
            return;
        }

        UserOperationExecutor executor = new UserOperationExecutor();

        for (ExtendedDataEntity entityObj : selectRows) {
            DynamicObject user = entityObj.getDataEntity();
            // Every row is processed even after one fails; each failure overwrites the cancel
            // message, so the last nonblank one is shown.
            String msg = executor.beforeSaveOperation(user, userChangeList);
            if (StringUtils.isNotBlank(msg)) {
                e.setCancelMessage(msg);
                e.cancel = true;
            }
        }
    }

    @Override
    public void endOperationTransaction(EndOperationTransactionArgs e) {
        super.endOperationTransaction(e);

        DynamicObject[] dataEntities = e.getDataEntities();
        String operationKey = e.getOperationKey();

        // Unlike the parent, this compares the operation key case-sensitively, so only exactly
        // "save" continues.
        if (!"save".equals(operationKey)) {
            return;
        }

        // 新增用户放入参数中，其中未禁用的员工用户另记入待加许可的用户
        Set<Long> newUserIds = new HashSet<>(dataEntities.length);

        for (DynamicObject dynamicObject : dataEntities) {
            boolean fromDatabase = dynamicObject.getDataEntityState().getFromDatabase();
            // A record not loaded from the database is new. Its primary key is parsed through
            // toString, so it must be numeric.
            if (!fromDatabase) {
                long userId = Long.parseLong(dynamicObject.getPkValue().toString());
                newUserIds.add(userId);

                // A new user needs a license only if it is not forbidden and passes
                // UserUtils.checkUserType with 1L.
                if (!dynamicObject.getBoolean("isforbidden") && UserUtils.checkUserType(dynamicObject, 1L)) {
                    addLicenseUserIds.add(userId);
                }
            }
        }
        // The parameter is written even when newUserIds is empty, producing a single "newUserIds"
        // key with an empty collection.
        Map<String, Object> interNationalEventParam = new HashMap<>(1);
        interNationalEventParam.put("newUserIds", newUserIds);
        String userSaveEventOperationParams = SerializationUtils.toJsonString(interNationalEventParam);
        this.getOption().setVariableValue("userSaveEventOperationParams", userSaveEventOperationParams);
    }


    @Override
    public void afterExecuteOperationTransaction(AfterOperationArgs e) {
        super.afterExecuteOperationTransaction(e);

        // Runs after the parent's steps; an empty set skips the license service call entirely.
        if (!addLicenseUserIds.isEmpty()) {
            ILicenseService service = ServiceFactory.getService(ILicenseService.class);
            service.addUserAllUserLicGroup(new ArrayList<>(addLicenseUserIds));
        }
    }
}
