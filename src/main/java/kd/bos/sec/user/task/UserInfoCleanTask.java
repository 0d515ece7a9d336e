/*
 * Scheduled job that applies every enabled user information cleaning scheme to bos_user. For each
 * scheme it turns the scheme's rule into a query filter and excludes users already recorded in
 * bos_user_clean for that scheme. It then runs the userinfoclean operation on the remaining users,
 * passing the scheme id as an operation variable. Operation failures are logged, and the loop
 * moves on to the next scheme.
 */
package kd.bos.sec.user.task;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.schedule.executor.AbstractTask;
import kd.bos.sec.user.utils.UserOperationUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.util.CollectionUtils;

/**
 * 人员信息清理 定时任务
 *
 */
public class UserInfoCleanTask extends AbstractTask {


    private static final Log logger = LogFactory.getLog(UserInfoCleanTask.class);

    protected static final int BATCH_COUNT = 100;

    @Override
    public void execute(RequestContext requestContext, Map<String, Object> map) throws KDException {

        logger.info("UserInfoCleanTask#execute start");

        QFilter enable = new QFilter("enable", "=", "1");

        Map<Object, DynamicObject> infoCleanSchemeObjs = BusinessDataServiceHelper.loadFromCache(
                "bos_user_infocleanscheme", new QFilter[]{enable});

        for (Map.Entry<Object, DynamicObject> entry : infoCleanSchemeObjs.entrySet()) {

            DynamicObject infoCleanSchemeObj = entry.getValue();

            String entityNumber = "bos_user";
            QFilter filter = UserOperationUtils.convertRule2Filter(entityNumber, infoCleanSchemeObj.getString("rule"));
            // A scheme whose rule gives an empty filter is skipped; the remaining schemes still run.
            if (ObjectUtils.isEmpty(filter)) {
                continue;
            }

            // 查询已经清理的人员
            List<Object> hasCleanUserIds = queryHasCleanUserIds(infoCleanSchemeObj);
            if (CollectionUtils.isNotEmpty(hasCleanUserIds)) {
                // This exclusion keeps the same scheme from cleaning a user twice; the full list
                // of cleaned ids goes into a single not in condition.
                filter.and(new QFilter("id", "not in", hasCleanUserIds));
            }

            List<Object> needCleanUserIds = new ArrayList<>(BATCH_COUNT);
            try (DataSet ds = QueryServiceHelper.queryDataSet("UserInfoCleanTask#needCleanUserIds", entityNumber, "id", new QFilter[]{filter}, "")) {
                // A scheme that matches no users is skipped without calling the operation.
                if (!ds.hasNext()) {
                    continue;
                }
                for (Row row : ds) {
                    // All matching ids are collected into one array for a single operation call.
                    needCleanUserIds.add(row.get("id"));
                }
            }

            OperateOption operateOption = OperateOption.create();
            operateOption.setVariableValue("userinfocleanschemeid", infoCleanSchemeObj.getPkValue().toString());
            // Both values are set as string variables on the option; the scheme id is the primary
            // key of the current scheme.
            operateOption.setVariableValue("needvalidate", "false");
            OperationResult operationResult = OperationServiceHelper.executeOperate("userinfoclean", "bos_user", needCleanUserIds.toArray(new Object[needCleanUserIds.size()]), operateOption);
            // Validation messages count as failure even when isSuccess is true, and either case is
            // only logged, never rethrown.
            if (!operationResult.isSuccess() || CollectionUtils.isNotEmpty(operationResult.getAllErrorOrValidateInfo())) {
                logger.info("UserInfoCleanTask#execute operation fail,message:{},error:{}",
                        operationResult.getMessage(), operationResult.getAllErrorOrValidateInfo());
            }
        }
        logger.info("UserInfoCleanTask#execute end");
    }

    private List<Object> queryHasCleanUserIds(DynamicObject infoCleanSchemeObj) {
        List<Object> res = new ArrayList<>();

        try(DataSet dataSet = QueryServiceHelper.queryDataSet("UserInfoCleanTask#queryHasCleanUserIds",
                "bos_user_clean", "user",
                new QFilter[]{new QFilter("userinfocleanschemeid", "=", infoCleanSchemeObj.getPkValue())}, "")) {

            // Returns an empty list when the scheme has cleaned nobody yet, which leaves the
            // caller's filter unchanged.
            if (!dataSet.hasNext()){
                return res;
            }

            for (Row row : dataSet) {
                res.add(row.get("user"));
            }
            return res;
        }
    }
}
