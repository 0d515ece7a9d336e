// Stand-in for the absent platform: the third-party apps' directory (DingTalk, WeChat Work, WeLink).
package kd.bos.thirdapp;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.dataentity.utils.StringUtils;

/**
 * One in-memory directory per app id ("dingding", "wxqyh", "welink"). An app hands out tokens only
 * for the key and secret configured for it, and a push records the users by "number".
 */
public final class ThirdAppDirectoryService {

    /** app -> {key, secret} */
    private static final Map<String, String[]> CREDENTIALS = new ConcurrentHashMap<>();
    /** token -> app */
    private static final Map<String, String> TOKENS = new ConcurrentHashMap<>();
    /** app -> number -> user */
    private static final Map<String, Map<String, Map<String, Object>>> USERS = new ConcurrentHashMap<>();

    private ThirdAppDirectoryService() {
    }

    /** Setting: the key and secret the app accepts (null forgets them). */
    public static void configure(String app, String key, String secret) {
        if (key == null || secret == null) {
            CREDENTIALS.remove(app);
        } else {
            CREDENTIALS.put(app, new String[]{key, secret});
        }
    }

    /** A new token for the app, or null when the key or secret is missing or wrong. */
    public static String getToken(String app, String key, String secret) {
        String[] expected = CREDENTIALS.get(app);
        if (expected == null || !Objects.equals(expected[0], key) || !Objects.equals(expected[1], secret)) {
            return null;
        }
        String token = UUID.randomUUID().toString();
        TOKENS.put(token, app);
        return token;
    }

    /**
     * Records each user that has a phone or an email; the others fail. Returns {synced, failed}.
     * A token the app did not issue is refused with an IllegalStateException.
     */
    public static int[] pushUsers(String app, String token, List<Map<String, Object>> users) {
        if (token == null || !app.equals(TOKENS.get(token))) {
            throw new IllegalStateException("invalid token for " + app);
        }
        Map<String, Map<String, Object>> directory = USERS.computeIfAbsent(app, k -> new ConcurrentHashMap<>());
        int synced = 0;
        for (Map<String, Object> user : users) {
            if (StringUtils.isBlank(user.get("phone")) && StringUtils.isBlank(user.get("email"))) {
                continue;
            }
            directory.put(String.valueOf(user.get("number")), new HashMap<>(user));
            synced++;
        }
        return new int[]{synced, users.size() - synced};
    }

    /** A copy of the users the app holds, by number. */
    public static Map<String, Map<String, Object>> getUsers(String app) {
        return new HashMap<>(USERS.getOrDefault(app, Map.of()));
    }
}
