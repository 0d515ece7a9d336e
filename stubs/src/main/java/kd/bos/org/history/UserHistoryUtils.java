// Stand-in for the absent platform: user history records.
package kd.bos.org.history;

import java.util.List;

public final class UserHistoryUtils {

    private static final String PENDING = "stand-in: filled by the issue \"Operations on users\"";

    private UserHistoryUtils() {
    }

    public static void saveUserHistory(List<Long> userIds) {
        throw new UnsupportedOperationException(PENDING);
    }

    public static void saveUserDeleteHistory(List<Long> userIds) {
        throw new UnsupportedOperationException(PENDING);
    }
}
