/*
 * Helpers for the cloud-sync failure logs (bos_user_syntoyptfaillog) that UserSynToYptTask writes.
 */
package kd.bos.sec.user.utils;

import java.util.List;

import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.operation.DeleteServiceHelper;

public class YptSynLogUtils {

    /**
     * Entity whose rows are deleted, matched to people through their user field.
     */
    private static final String ENTITY_USER_SYN_FAIL_LOG = "bos_user_syntoyptfaillog";

    private YptSynLogUtils() {
    }

    /**
     * 删除人员的同步失败日志
     */
    public static void deleteLogByUserIds(List<Long> userIds) {
        // A null or empty list returns before any delete call, so no filter with an empty in-list
        // is built.
        if (userIds == null || userIds.isEmpty()) {
            return;
        }
        // One delete call removes every log row whose user reference is in the list, however many
        // rows each user has.
        DeleteServiceHelper.delete(ENTITY_USER_SYN_FAIL_LOG, new QFilter[]{new QFilter("user", "in", userIds)});
    }
}
