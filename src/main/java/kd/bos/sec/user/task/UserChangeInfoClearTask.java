/*
 * Scheduled job that trims the bos_userchange history in two passes. clear deletes records older
 * than the storage window (default 500 days), then merge removes repeated records within the
 * recent merge window (default 10 days). Both passes go through batchConsumer, which pages record
 * ids 100,000 at a time. It hands a callback a shared four-slot array holding the id batch, a
 * running deletion count, the last user seen and that user's last kept change info. The window
 * lengths come from the storageDays and mergeDays job parameters.
 */
package kd.bos.sec.user.task;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.StringJoiner;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.Consumer;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.org.utils.Utils;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.schedule.executor.AbstractTask;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;

/**
 * 人员变动历史 - 清理
 *
 */
public class UserChangeInfoClearTask extends AbstractTask {

    private static final Log logger = LogFactory.getLog(UserChangeInfoClearTask.class);

    private static final String STORAGE_DAYS_KEY = "storageDays";
    private static final String MERGE_DAYS_KEY = "mergeDays";
    private static final int QUERY_LIMIT = 100000;
    private static final int ID_INDEX = 0;
    private static final int COUNT_INDEX = 1;
    private static final int USER_INDEX = 2;
    private static final int INFO_INDEX = 3;

    @Override
    public void execute(RequestContext requestContext, Map<String, Object> map) throws KDException {
        if (map == null) {
            // A null parameter map is replaced so the day lookups fall back to their defaults.
            map = new HashMap<>(4);
        }
        clear(map);
        merge(map);
    }

    private void clear(Map<String, Object> map) {
        int storageDays = getStorageDays(map);
        // In clear mode every id in the batch is deleted, and the deleted count is added to the
        // running total in slot COUNT_INDEX.
        int count = batchConsumer(storageDays, true, params -> params[COUNT_INDEX] = (Integer) params[COUNT_INDEX] + delete((List<Long>) params[ID_INDEX]));
        logger.info("【基础数据清理任务】人员变动历史清理数量：" + count);
    }

    private void merge(Map<String, Object> map) {
        int mergeDays = getMergeDays(map);
        int count = batchConsumer(mergeDays, false, params -> {
            QFilter[] filters = new QFilter[]{new QFilter("id", "in", params[ID_INDEX])};
            // Re-reading the batch sorted by user and then changetime puts each user's records in
            // time order, so repeats are found by comparing neighbours.
            try (DataSet ds = QueryServiceHelper.queryDataSet("UserChangeInfoClearTask.merge", "bos_userchange", "id,user,number,name,phone,type", filters, "user,changetime")) {
                List<Long> deleteIds = new ArrayList<>(QUERY_LIMIT);
                for (Row row : ds) {
                    Long userId = row.getLong("user");
                    String userChangeInfo = getUserChangeInfo(row);
                    // The first record of a new user is always kept as the baseline. The user and
                    // info slots persist across batches, so a user whose records span two pages
                    // keeps comparing against the last kept value.
                    if (!Objects.equals(params[USER_INDEX], userId)) {
                        // 改变当前用户记录值，计算下一个用户
                        params[USER_INDEX] = userId;
                        params[INFO_INDEX] = userChangeInfo;
                        continue;
                    }
                    // Example: one user with info A, A, B, B in time order keeps the first A and
                    // the first B and deletes the other two.
                    if (Objects.equals(params[INFO_INDEX], userChangeInfo)) {
                        // 加入要删除的ids
                        deleteIds.add(row.getLong("id"));
                    } else {
                        // 存在变动的记录，保留，并刷新最新变动值
                        params[INFO_INDEX] = userChangeInfo;
                    }
                }
                params[COUNT_INDEX] = (Integer) params[COUNT_INDEX] + delete(deleteIds);
            }
        });
        logger.info("【基础数据清理任务】人员变动历史重复记录清理数量：" + count);
    }

    /**
     * Only number, name, phone and type take part in the comparison; a null field is joined as the
     * text "null".
     */
    private String getUserChangeInfo(Row row) {
        StringJoiner currentInfo = new StringJoiner(",");
        currentInfo.add(row.getString("number"));
        currentInfo.add(row.getString("name"));
        currentInfo.add(row.getString("phone"));
        currentInfo.add(row.getString("type"));
        return currentInfo.toString();
    }

    private int batchConsumer(int days, boolean isClear, Consumer<Object[]> consumer) {
        List<Long> ids = new ArrayList<>(QUERY_LIMIT);
        Object[] params = new Object[]{ids, 0, null, null};
        int from = 0;
        ORM orm = ORM.create();
        String orderBy = null;
        QFilter changeTimeFilter;
        // Clear selects records before the cutoff from Utils.getDate(-days). Merge selects records
        // on or after it, ordered by user and then changetime so each page groups a user's records
        // together and a user split across two pages continues in time order.
        if (isClear) {
            changeTimeFilter = new QFilter("changetime", "<", Utils.getDate(-days));
        } else {
            orderBy = "user,changetime";
            changeTimeFilter = new QFilter("changetime", ">=", Utils.getDate(-days));
        }
        QFilter[] filters = new QFilter[]{changeTimeFilter};
        do {
            try (DataSet dataSet = orm.queryDataSet("UserChangeInfoClearTask.batchConsumer", "bos_userchange",
                    "id", filters, orderBy, from, QUERY_LIMIT)) {
                for (Row row : dataSet) {
                    ids.add(row.getLong("id"));
                }
                // The loop ends only when a page comes back empty.
                if (ids.isEmpty()) {
                    break;
                }
                int countBefore = (int) params[COUNT_INDEX];
                consumer.accept(params);
                // Clear never advances from, because the rows just deleted no longer match and the
                // next query starts at the new first row. Merge keeps the rows it does not delete,
                // so it moves from forward past the rows of this page that it kept.
                if (!isClear) {
                    from += ids.size() - ((int) params[COUNT_INDEX] - countBefore);
                }
                ids.clear();
            }
        }
        while (true);
        return (int) params[COUNT_INDEX];
    }

    private int delete(List<Long> deleteIds) {
        if (deleteIds.isEmpty()) {
            return 0;
        }
        QFilter[] deleteFilters = new QFilter[]{new QFilter("id", "in", deleteIds)};
        return DeleteServiceHelper.delete("bos_userchange", deleteFilters);
    }

    private int getStorageDays(Map<String, Object> map) {
        return getDays(map, STORAGE_DAYS_KEY, 500);
    }

    private int getMergeDays(Map<String, Object> map) {
        return getDays(map, MERGE_DAYS_KEY, 10);
    }

    private int getDays(Map<String, Object> map, String key, int defaultValue) {
        int days = 0;
        Object daysParam = map.get(key);
        if (StringUtils.isNotBlank(daysParam)) {
            days = Integer.parseInt(daysParam.toString());
        }
        // Missing, blank, zero or negative values fall back to the default. For example, an absent
        // storageDays gives 500 and a mergeDays of "-3" gives 10. A non-numeric value makes
        // Integer.parseInt throw NumberFormatException.
        if (days <= 0) {
            days = defaultValue;
        }
        return days;
    }
}
