// Stand-in for the absent platform: user helpers (avatars, user types, name styles, usernames).
package kd.bos.base.utils.user;

import java.io.UnsupportedEncodingException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.StringJoiner;

import kd.bos.base.utils.BaseUtils;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * User types live in bos_usertype (category "1" staff, "2" external); a user holds them in the
 * multi-select "usertypes" and, comma-joined by id, in the text "usertype". Name styles live in
 * bos_namestyle, the default one flagged "isdefault".
 */
public final class UserUtils {

    private UserUtils() {
    }

    /** Gives each user without a picture an SVG avatar (data URI) with the first character of its name. */
    public static void createAvatar(DynamicObject[] users) {
        for (DynamicObject user : users) {
            if (StringUtils.isNotBlank(user.getString("picturefield"))) {
                continue;
            }
            String name = user.getString("name");
            name = StringUtils.isNotBlank(name) ? name.trim() : StringUtils.isNotBlank(user.getString("username"))
                    ? user.getString("username") : "?";
            String letter = name.substring(0, Character.charCount(name.codePointAt(0)))
                    .replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
            String svg = String.format("<svg xmlns='http://www.w3.org/2000/svg' width='64' height='64'>"
                    + "<rect width='64' height='64' rx='8' fill='#%06x'/><text x='32' y='42' font-size='28' "
                    + "text-anchor='middle' fill='#ffffff'>%s</text></svg>", name.hashCode() & 0x7f7f7f, letter);
            user.set("picturefield", "data:image/svg+xml;base64,"
                    + Base64.getEncoder().encodeToString(svg.getBytes(StandardCharsets.UTF_8)));
        }
    }

    /** True when the user holds the user type with this id. */
    public static boolean checkUserType(DynamicObject user, long userTypeId) {
        DynamicObjectCollection rows = user.getDynamicObjectCollection("usertypes");
        if (rows == null || rows.isEmpty()) {
            String text = user.getString("usertype");
            return text != null && List.of(text.replace(" ", "").split(",")).contains(String.valueOf(userTypeId));
        }
        return rows.stream().anyMatch(row -> row.getLong("fbasedataId") == userTypeId);
    }

    /** The user's name style, else the default one (null when there is none). */
    public static DynamicObject getNameMergeStyleDynamicObject(DynamicObject user) {
        DynamicObject style = user.getDynamicObject("ns_namestyle");
        if (style != null) {
            return style;
        }
        long defaultId = getNameMergeStyleId();
        return defaultId == 0L ? null
                : BusinessDataServiceHelper.loadSingleFromCache(defaultId, EntityMetadataCache.getDataEntityType("bos_namestyle"));
    }

    /**
     * Sets the name style where the user has none (or always, with overwrite) and the display name
     * "ns_name" merged from the name; the stand-in's users have one name part, so it is that name.
     */
    public static void setNsNameStyleAndNsName(DynamicObject user, DynamicObject nameMergeStyle, boolean overwrite) {
        if (nameMergeStyle != null && (overwrite || user.getDynamicObject("ns_namestyle") == null)) {
            user.set("ns_namestyle", nameMergeStyle);
        }
        user.set("ns_name", user.get("name"));
    }

    /** Fills the full and simple pinyin from the name (blank ones only, or both with overwrite). */
    public static void transUserNamePinyin(DynamicObject user, Set<String> lowerCaseUserNames, boolean overwrite) {
        String name = user.getString("name");
        if (StringUtils.isBlank(name)) {
            return;
        }
        if (overwrite || StringUtils.isBlank(user.getString("fullpinyin")) || StringUtils.isBlank(user.getString("simplepinyin"))) {
            Map<String, String> spell;
            try {
                spell = BaseUtils.getSpell(Collections.singleton(name)).get(name);
            } catch (UnsupportedEncodingException e) {
                return;
            }
            for (String[] pair : new String[][] {{"fullpinyin", "fullSpell"}, {"simplepinyin", "firstSpell"}}) {
                if (overwrite || StringUtils.isBlank(user.getString(pair[0]))) {
                    user.set(pair[0], spell.get(pair[1]));
                }
            }
        }
    }

    /** Stored username (lower-cased when asked) -> user id -> username; only names starting with firstChar when given. */
    public static Map<String, Map<Long, String>> getAllUserNames(boolean lowerCase, String firstChar) {
        Map<String, Map<Long, String>> result = new LinkedHashMap<>();
        for (DynamicObject row : QueryServiceHelper.query("bos_user", "id,username", null, "id")) {
            String userName = row.getString("username");
            if (StringUtils.isBlank(userName)
                    || firstChar != null && !userName.regionMatches(true, 0, firstChar, 0, firstChar.length())) {
                continue;
            }
            result.computeIfAbsent(lowerCase ? userName.toLowerCase() : userName, k -> new LinkedHashMap<>())
                    .put(row.getLong("id"), userName);
        }
        return result;
    }

    /**
     * The username formed from the full pinyin (lower case, letters and digits only), numbered 1, 2 ... while it is
     * in the lower-case names; it joins them.
     */
    public static String getUserNameByFullPinyin(long userId, String fullPinyin, Set<String> lowerCaseUserNames,
            boolean force) {
        String formed = fullPinyin.toLowerCase().replaceAll("[^a-z0-9]", "");
        String userName = formed;
        for (int i = 1; lowerCaseUserNames.contains(userName); i++) {
            userName = formed + i;
        }
        lowerCaseUserNames.add(userName);
        return userName;
    }

    /** The default name style's id, 0 when none. */
    public static long getNameMergeStyleId() {
        DynamicObject row = QueryServiceHelper.queryOne("bos_namestyle", "id",
                new QFilter[] {new QFilter("isdefault", "=", Boolean.TRUE)});
        return row == null ? 0L : row.getLong("id");
    }

    /** Every user type, id -> object. */
    public static Map<Object, DynamicObject> getAllUserType() {
        return BusinessDataServiceHelper.loadFromCache("bos_usertype", null, null, "id");
    }

    /**
     * Keeps the two forms of the user's types in step: "usertype" becomes the comma-joined ids of the
     * "usertypes" rows; where there are no rows, they are made from the ids in "usertype".
     */
    public static void parseUserType(DynamicObject user, Map<Object, DynamicObject> userTypeMap) {
        DynamicObjectCollection rows = user.getDynamicObjectCollection("usertypes");
        if (rows.isEmpty()) {
            String text = user.getString("usertype");
            for (String id : text == null ? new String[0] : text.split(",")) {
                DynamicObject type = id.trim().matches("\\d+") ? userTypeMap.get(Long.valueOf(id.trim())) : null;
                if (type != null) {
                    rows.addNew().set("fbasedataId", type);
                }
            }
            return;
        }
        StringJoiner ids = new StringJoiner(",");
        for (DynamicObject row : rows) {
            long id = row.getLong("fbasedataId");
            if (id != 0L) {
                ids.add(String.valueOf(id));
            }
        }
        if (ids.length() > 0) {
            user.set("usertype", ids.toString());
        }
    }

    /** Ids of the enabled user types of this category. */
    public static List<Long> getUserTypeByCategory(String category) {
        List<Long> ids = new ArrayList<>();
        QFilter filter = new QFilter("category", "=", category).and(new QFilter("enable", "=", "1"));
        for (DynamicObject row : QueryServiceHelper.query("bos_usertype", "id", new QFilter[] {filter}, "id")) {
            ids.add(row.getLong("id"));
        }
        return ids;
    }

    /** Users holding any of these types (an empty list matches no user); null (no filter) when no list is given. */
    public static QFilter getUserTypesLikeFilter(List<Long> userTypeIds) {
        return userTypeIds == null ? null
                : new QFilter("usertypes.fbasedataId", "in", new ArrayList<>(userTypeIds));
    }
}
