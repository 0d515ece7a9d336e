// Stand-in for the absent platform: hands out the Yzj user service, an in-memory user directory.
package kd.bos.yzj.service;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.Function;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.yzj.config.YzjConfigServiceHelper;
import kd.bos.yzj.interfaces.IYzjUserService;
import kd.bos.yzj.model.YzjConfig;
import kd.bos.yzj.model.user.YzjUserModel;

public final class YzjServiceFactory {

    /** Lookup types of getUser/getUsers: 0 by phone, 1 by open id, 2 by email. */
    private static final int BY_PHONE = 0, BY_OPEN_ID = 1, BY_EMAIL = 2;

    private static final Map<String, YzjUserModel> DIRECTORY = Collections.synchronizedMap(new LinkedHashMap<>());
    private static final AtomicLong UID = new AtomicLong(100000L);
    private static volatile String failure;

    private YzjServiceFactory() {
    }

    /** A service on the current configuration setting (YzjConfigServiceHelper). */
    public static IYzjUserService getUserService() {
        return new Directory(null);
    }

    public static IYzjUserService getUserService(YzjConfig config) {
        return new Directory(config);
    }

    /** Stand-in setting: the live directory (open id -> stored user), for tests to see, seed and clear. */
    public static Map<String, YzjUserModel> directory() {
        return DIRECTORY;
    }

    /** Stand-in setting: while not null, every call fails each model with this message and changes nothing. */
    public static void setFailure(String message) {
        failure = message;
    }

    private static final class Directory implements IYzjUserService {

        private final YzjConfig config;

        Directory(YzjConfig config) {
            this.config = config;
        }

        @Override
        public YzjConfig getConfig() {
            return config != null ? config : YzjConfigServiceHelper.getConfig();
        }

        @Override
        public void add(List<YzjUserModel> users) {
            each(users, user -> {
                if (isBlank(user.getPhone()) && isBlank(user.getEmail())) {
                    return msg("YzjUserService_0");
                }
                YzjUserModel same = find(BY_PHONE, user.getPhone());
                if (same == null) {
                    same = find(BY_EMAIL, user.getEmail());
                }
                if (same != null) {
                    return msg("YzjUserService_1", isBlank(user.getPhone()) ? user.getEmail() : user.getPhone());
                }
                user.setOpenId(UUID.randomUUID().toString().replace("-", ""));
                user.setUid(UID.incrementAndGet());
                if (user.getStatus() == null) {
                    user.setStatus("1");
                }
                DIRECTORY.put(user.getOpenId(), copy(user, new YzjUserModel()));
                return null;
            });
        }

        @Override
        public void update(List<YzjUserModel> users) {
            each(users, user -> {
                YzjUserModel stored = findByOpenIdOrPhone(user);
                if (stored == null) {
                    return msg("YzjUserService_2", key(user));
                }
                if (user.getName() != null) stored.setName(user.getName());
                if (user.getPhone() != null) stored.setPhone(user.getPhone());
                if (user.getEmail() != null) stored.setEmail(user.getEmail());
                if (user.getStatus() != null) stored.setStatus(user.getStatus());
                if (user.getWeights() != null) stored.setWeights(user.getWeights());
                copy(stored, user);
                return null;
            });
        }

        @Override
        public void delete(List<YzjUserModel> users) {
            each(users, user -> {
                YzjUserModel stored = findByOpenIdOrPhone(user);
                if (stored == null) {
                    return msg("YzjUserService_2", key(user));
                }
                DIRECTORY.remove(stored.getOpenId());
                return null;
            });
        }

        @Override
        public void getUser(int type, List<YzjUserModel> users) {
            each(users, user -> {
                YzjUserModel stored = find(type, value(type, user));
                if (stored == null) {
                    return msg("YzjUserService_2", value(type, user));
                }
                copy(stored, user);
                return null;
            });
        }

        @Override
        public List<Map<String, Object>> getUsers(int type, List<YzjUserModel> users) {
            List<Map<String, Object>> found = new ArrayList<>();
            if (failure != null) {
                return found;
            }
            synchronized (DIRECTORY) {
                for (YzjUserModel user : users) {
                    YzjUserModel stored = find(type, value(type, user));
                    if (stored != null) {
                        Map<String, Object> map = new LinkedHashMap<>();
                        map.put("phone", stored.getPhone());
                        map.put("email", stored.getEmail());
                        map.put("uid", stored.getUid());
                        map.put("openId", stored.getOpenId());
                        found.add(map);
                    }
                }
            }
            return found;
        }

        @Override
        public void updateWeights(List<YzjUserModel> users) {
            each(users, user -> {
                YzjUserModel stored = find(BY_OPEN_ID, user.getOpenId());
                if (stored == null) {
                    return msg("YzjUserService_2", user.getOpenId());
                }
                stored.setWeights(user.getWeights());
                return null;
            });
        }

        /** Runs the action on each model; it returns null on success or the failure message. */
        private static void each(List<YzjUserModel> users, Function<YzjUserModel, String> action) {
            synchronized (DIRECTORY) {
                for (YzjUserModel user : users) {
                    String message = failure != null ? failure : action.apply(user);
                    user.setOperSuccess(message == null);
                    user.setOperMsg(message);
                }
            }
        }

        private static YzjUserModel findByOpenIdOrPhone(YzjUserModel user) {
            return isBlank(user.getOpenId()) ? find(BY_PHONE, user.getPhone()) : find(BY_OPEN_ID, user.getOpenId());
        }

        private static YzjUserModel find(int type, String value) {
            if (isBlank(value)) {
                return null;
            }
            for (YzjUserModel stored : DIRECTORY.values()) {
                if (value.equals(value(type, stored))) {
                    return stored;
                }
            }
            return null;
        }

        private static String value(int type, YzjUserModel user) {
            return type == BY_PHONE ? user.getPhone() : type == BY_OPEN_ID ? user.getOpenId() : user.getEmail();
        }

        private static String key(YzjUserModel user) {
            return isBlank(user.getOpenId()) ? user.getPhone() : user.getOpenId();
        }

        private static YzjUserModel copy(YzjUserModel from, YzjUserModel to) {
            to.setOpenId(from.getOpenId());
            to.setUid(from.getUid());
            to.setName(from.getName());
            to.setPhone(from.getPhone());
            to.setEmail(from.getEmail());
            to.setStatus(from.getStatus());
            to.setWeights(from.getWeights());
            return to;
        }

        private static String msg(String id, Object... args) {
            return ResManager.getKDString(id, "bos-yzj", args);
        }

        private static boolean isBlank(String s) {
            return s == null || s.isBlank();
        }
    }
}
