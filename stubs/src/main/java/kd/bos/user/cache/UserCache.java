// Stand-in for the absent platform: the users' main-org cache, a static map.
package kd.bos.user.cache;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class UserCache {

    private static final Map<String, Long> USER_MAIN_ORG_IDS = new ConcurrentHashMap<>();

    private UserCache() {
    }

    /** A null org id drops the user's cached entry. */
    public static void updateUserMainOrgIdCache(String userId, Long mainOrgId) {
        if (mainOrgId == null) {
            USER_MAIN_ORG_IDS.remove(userId);
        } else {
            USER_MAIN_ORG_IDS.put(userId, mainOrgId);
        }
    }
}
