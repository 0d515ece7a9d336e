/*
 * Scheduled job that finds users whose use end date has passed and who are not yet forbidden, then
 * runs the subscriberdisable operation on them in batches of up to 1000 ids. execute collects each
 * batch and hands it to disableUserAccount, which converts the ids to an array, runs the operation
 * and only logs the outcome at debug level.
 */
package kd.bos.sec.user.task;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.org.utils.Utils;
import kd.bos.orm.query.QFilter;
import kd.bos.schedule.executor.AbstractTask;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;

/**
 * 用户账号失效自动禁用
 *
 */
public class UserAccountDisableTask extends AbstractTask {

    private static final Log logger = LogFactory.getLog(UserAccountDisableTask.class);

    @Override
    public void execute(RequestContext requestContext, Map<String, Object> map) throws KDException {
        logger.debug("UserAccountDisableTask: start");
        // Users qualify when useenddate is earlier than the date from Utils.getDate(0) and
        // isforbidden is false; the id condition moves past each page.
        QFilter[] filters = {new QFilter("useenddate", "<", Utils.getDate(0)),
                new QFilter("isforbidden", "=", Boolean.FALSE), new QFilter("id", ">", 0L)};
        int batch = 1000;
        int times = 100;
        List<Long> userIds = new ArrayList<>(batch);
        // Each pass reads the next 1000 matches by id, so users whose disabling failed are not
        // read again. The cap of 100 passes bounds one run to 100 × 1000 = 100,000 users, and the
        // loop also stops once a query returns nothing.
        while (times-- > 0) {
            try (DataSet dataSet = QueryServiceHelper.queryDataSet("UserAccountDisableTask.execute", "bos_user", "id", filters, "id", batch)) {
                for (Row row : dataSet) {
                    userIds.add(row.getLong("id"));
                }
                if (userIds.isEmpty()) {
                    break;
                }
                disableUserAccount(userIds);
                filters[2] = new QFilter("id", ">", userIds.get(userIds.size() - 1));
                // The list is reused across passes, so it must be emptied before the next query
                // fills it.
                userIds.clear();
            }
        }
    }

    /**
     * 账号失效自动禁用（operate subscriberdisable）
     * 选中列表，执行批量操作
     *
     * @param userIds：账号ID列表
     */
    private void disableUserAccount(List<Long> userIds) {
        int index = 0;
        Object[] ids = new Object[userIds.size()];
        for (Long userId : userIds) {
            ids[index++] = userId;
        }
        // Failures are not rethrown; the task completes even when the operation reports errors or
        // returns null.
        OperationResult operationResult = OperationServiceHelper.executeOperate("subscriberdisable", "bos_user", ids, OperateOption.create());
        if (operationResult == null) {
            logger.debug("UserAccountDisableTask: operationResult is null");
        } else if (operationResult.isSuccess()) {
            logger.debug("UserAccountDisableTask: successUserIds:{}", operationResult.getSuccessPkIds());
        } else {
            logger.debug("UserAccountDisableTask: fail Message is {},AllErrorInfo is {}", operationResult.getMessage(), operationResult.getAllErrorInfo());
        }
    }
}
