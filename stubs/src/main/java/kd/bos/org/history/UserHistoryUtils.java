// Stand-in for the absent platform: user history records, kept in memory.
package kd.bos.org.history;

import java.util.Date;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public final class UserHistoryUtils {

    /** One history record: the user, whether it records a deletion, and when it was saved. */
    public record Entry(long userId, boolean deleted, Date time) {
    }

    private static final List<Entry> HISTORY = new CopyOnWriteArrayList<>();

    private UserHistoryUtils() {
    }

    /** Stand-in setting: the records saved so far, oldest first (live: tests read and clear it). */
    public static List<Entry> history() {
        return HISTORY;
    }

    public static void saveUserHistory(List<Long> userIds) {
        save(userIds, false);
    }

    public static void saveUserDeleteHistory(List<Long> userIds) {
        save(userIds, true);
    }

    private static void save(List<Long> userIds, boolean deleted) {
        Date now = new Date();
        for (Long userId : userIds) {
            HISTORY.add(new Entry(userId, deleted, now));
        }
    }
}
