// Stand-in for the absent platform: user helpers (avatars, user types, name styles, usernames).
package kd.bos.base.utils.user;

import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;

public final class UserUtils {

    private static final String PENDING = "stand-in: filled by the issue \"Operations on users\"";

    private UserUtils() {
    }

    public static void createAvatar(DynamicObject[] users) {
        throw new UnsupportedOperationException(PENDING);
    }

    public static boolean checkUserType(DynamicObject user, long userTypeId) {
        throw new UnsupportedOperationException(PENDING);
    }

    public static DynamicObject getNameMergeStyleDynamicObject(DynamicObject user) {
        throw new UnsupportedOperationException(PENDING);
    }

    public static void setNsNameStyleAndNsName(DynamicObject user, DynamicObject nameMergeStyle, boolean force) {
        throw new UnsupportedOperationException(PENDING);
    }

    public static void transUserNamePinyin(DynamicObject user, Set<String> lowerCaseUserNames, boolean force) {
        throw new UnsupportedOperationException(PENDING);
    }

    public static Map<String, Map<Long, String>> getAllUserNames(boolean lowerCase, String firstChar) {
        throw new UnsupportedOperationException(PENDING);
    }

    public static String getUserNameByFullPinyin(long userId, String fullPinyin, Set<String> lowerCaseUserNames,
            boolean force) {
        throw new UnsupportedOperationException(PENDING);
    }

    public static long getNameMergeStyleId() {
        throw new UnsupportedOperationException(PENDING);
    }

    public static Map<Object, DynamicObject> getAllUserType() {
        throw new UnsupportedOperationException(PENDING);
    }

    public static void parseUserType(DynamicObject user, Map<Object, DynamicObject> userTypeMap) {
        throw new UnsupportedOperationException(PENDING);
    }

    public static List<Long> getUserTypeByCategory(String category) {
        throw new UnsupportedOperationException(PENDING);
    }

    public static QFilter getUserTypesLikeFilter(List<Long> userTypeIds) {
        throw new UnsupportedOperationException(PENDING);
    }
}
