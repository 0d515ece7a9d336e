/*
 * Static helpers of the user operations, forms and tasks: change records (bos_userchange) and Yzj
 * user models, dirty-field checks, date and email helpers, the scheme rule of the information
 * cleaning as a query filter, org structures of departments, usernames from pinyin, the operator's
 * admin org range, the external user types of the list, the Yzj chat and the token checks of the
 * third-party apps (DingTalk, WeChat Work, WeLink).
 */
package kd.bos.sec.user.utils;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.base.utils.user.UserUtils;
import kd.bos.common.BaseAppParameterServiceHelper;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.property.BasedataProp;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.ShowType;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.sec.user.task.SynUserTypeEnum;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;
import kd.bos.thirdapp.ThirdAppDirectoryService;
import kd.bos.yzj.model.user.YzjUserModel;

public class UserOperationUtils {

    private static final String SYSTEM_TYPE = "bos-sec-user";

    private static final String ENTITY_USER_CHANGE = "bos_userchange";

    private static final String ENTITY_ORG_STRUCTURE = "bos_org_structure";

    /** 行政组织视图 */
    private static final String ADMIN_VIEW_NUMBER = "01";

    /** The parent page drops this key when a user page closes (UserEditPagePlugin). */
    private static final String CACHE_ADMIN_CHARGE_ORGS = "cache_admin_charge_user";

    /** Cached value meaning "no range limit". */
    private static final String ALL_ORGS = "all";

    /** 预设管理员的ID (the same users as UserSynToYptTask's preset administrators) */
    private static final Set<Long> PRESET_ADMIN_USERS = Set.of(1L, 2L, 3L, 10L);

    private static final Pattern EMAIL = Pattern.compile("^[\\w.+-]+@[\\w-]+(\\.[\\w-]+)+$");

    private UserOperationUtils() {
    }

    /**
     * True when the property is dirty or flagged biz-changed in this object's state.
     */
    public static boolean isPropertyChanged(DynamicObject obj, String property) {
        for (DynamicProperty prop : obj.getDataEntityState().GetDirtyProperties(true)) {
            if (property.equalsIgnoreCase(prop.getName())) {
                return true;
            }
        }
        return false;
    }

    /**
     * The scheme's rule is a JSON array of {"field", "cp", "value"} conditions joined with and; a
     * blank rule or an empty array gives null.
     */
    public static QFilter convertRule2Filter(String entityNumber, String rule) {
        if (StringUtils.isBlank(rule)) {
            return null;
        }
        QFilter filter = null;
        for (Object item : JSON.parseArray(rule)) {
            JSONObject condition = (JSONObject) item;
            Object value = condition.get("value");
            if (value instanceof JSONArray) {
                value = new ArrayList<>((JSONArray) value);
            }
            QFilter current = new QFilter(condition.getString("field"), condition.getString("cp"), value);
            if (filter == null) {
                filter = current;
            } else {
                filter.and(current);
            }
        }
        return filter;
    }

    /**
     * 生成用户变更对象: the fields of a bos_userchange record. The user itself is kept, so a new
     * user's id, given by the save, is read when the record is saved.
     */
    public static Map<String, Object> genUserChange(DynamicObject user, String userChangeType) {
        Map<String, Object> userChange = new HashMap<>(8);
        userChange.put("user", user);
        userChange.put("number", user.getString("number"));
        userChange.put("name", getDefaultName(user));
        userChange.put("phone", user.getString("phone"));
        userChange.put("type", userChangeType);
        userChange.put("changetime", new Date());
        return userChange;
    }

    /**
     * 生成云之家用户: the open id, username, phone and email of the user; the caller sets the status.
     */
    public static YzjUserModel genUserModel(DynamicObject user) {
        YzjUserModel userModel = new YzjUserModel();
        userModel.setOpenId(user.getString("useropenid"));
        userModel.setName(user.getString("username"));
        userModel.setPhone(user.getString("phone"));
        userModel.setEmail(user.getString("email"));
        return userModel;
    }

    /**
     * 保存用户变更记录. Each record names its own user, so the first selected user is not needed.
     */
    public static void saveUserChange(DynamicObject firstSelectedUser, List<Map<String, Object>> userChangeList) {
        if (firstSelectedUser == null || userChangeList == null || userChangeList.isEmpty()) {
            return;
        }
        DynamicObject[] userChanges = new DynamicObject[userChangeList.size()];
        int index = 0;
        for (Map<String, Object> userChange : userChangeList) {
            DynamicObject userChangeObj = BusinessDataServiceHelper.newDynamicObject(ENTITY_USER_CHANGE);
            userChange.forEach(userChangeObj::set);
            userChanges[index++] = userChangeObj;
        }
        SaveServiceHelper.save(userChanges);
    }

    /**
     * The start of the day (00:00:00.000) dayOffset days after date; null for a null date.
     */
    public static Date getDateStartTime(Date date, int dayOffset) {
        if (date == null) {
            return null;
        }
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        calendar.add(Calendar.DAY_OF_MONTH, dayOffset);
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        return calendar.getTime();
    }

    /**
     * Each org id mapped to its org structure (the admin view's one when an org has several),
     * loaded as the given type; ids without a structure are absent.
     */
    public static Map<Long, DynamicObject> getOrgStructure(Set<Long> orgIds, DynamicObjectType structureType) {
        Map<Long, DynamicObject> result = new HashMap<>();
        if (orgIds == null || orgIds.isEmpty()) {
            return result;
        }
        DynamicObjectCollection rows = QueryServiceHelper.query(ENTITY_ORG_STRUCTURE, "id,org,view.number viewnumber",
                new QFilter[]{new QFilter("org", "in", new ArrayList<>(orgIds))}, null);
        Map<Long, Object> structureIds = new LinkedHashMap<>();
        if (rows != null) {
            for (DynamicObject row : rows) {
                long orgId = row.getLong("org");
                if (!structureIds.containsKey(orgId) || ADMIN_VIEW_NUMBER.equals(row.getString("viewnumber"))) {
                    structureIds.put(orgId, row.getLong("id"));
                }
            }
        }
        if (structureIds.isEmpty()) {
            return result;
        }
        for (DynamicObject structure : BusinessDataServiceHelper.load(structureIds.values().toArray(), structureType)) {
            result.put(structure.getLong("org"), structure);
        }
        return result;
    }

    public static Map<Long, DynamicObject> getOrgStructure(Set<Long> orgIds) {
        return getOrgStructure(orgIds, EntityMetadataCache.getDataEntityType(ENTITY_ORG_STRUCTURE));
    }

    /**
     * The type referenced by the user's entryentity.orgstructure field, read from an entry row when
     * there is one, else from the org structure entity.
     */
    public static DynamicObjectType getOrgStructureDynamicObjectType(DynamicObject user) {
        DynamicObjectCollection rows = user.getDynamicObjectCollection("entryentity");
        if (rows != null && !rows.isEmpty()) {
            DynamicProperty prop = rows.get(0).getDynamicObjectType().getProperty("orgstructure");
            if (prop instanceof BasedataProp) {
                return ((BasedataProp) prop).getComplexType();
            }
        }
        return EntityMetadataCache.getDataEntityType(ENTITY_ORG_STRUCTURE);
    }

    public static boolean isEmail(String s) {
        return s != null && EMAIL.matcher(s.trim()).matches();
    }

    /**
     * A username from the full pinyin, lower-cased and stripped to letters and digits. Without a
     * clash set, the stored usernames that start like it are the clash set, and a user whose own
     * stored username is that pinyin keeps it.
     */
    public static String getUserNameByFormatedFullPinyin(long userId, String fullPinyin, Set<String> lowerCaseUserNames) {
        String formated = fullPinyin == null ? "" : fullPinyin.toLowerCase().replaceAll("[^a-z0-9]", "");
        if (formated.isEmpty()) {
            return "";
        }
        Set<String> userNames = lowerCaseUserNames;
        if (userNames == null) {
            Map<String, Map<Long, String>> existUserNames = UserUtils.getAllUserNames(true, formated.substring(0, 1));
            Map<Long, String> idUserNames = existUserNames.get(formated);
            if (idUserNames != null && formated.equals(idUserNames.get(userId))) {
                return formated;
            }
            userNames = new HashSet<>(existUserNames.keySet());
        }
        return UserUtils.getUserNameByFullPinyin(userId, formated, userNames, false);
    }

    /**
     * 当前操作员可管理组织范围. The preset administrators (ids 1, 2, 3, 10) are not limited (null);
     * any other operator manages the departments of his own entry rows with all their subordinate
     * orgs. The result is kept in the page cache; every call returns a new mutable list.
     */
    public static List<Long> getAdminChargeOrgs(ListShowParameter listShowParameter, IPageCache pageCache) {
        String cached = pageCache == null ? null : pageCache.get(CACHE_ADMIN_CHARGE_ORGS);
        if (cached == null) {
            List<Long> orgIds = queryAdminChargeOrgs(RequestContext.get().getCurrUserId());
            cached = orgIds == null ? ALL_ORGS : JSON.toJSONString(orgIds);
            if (pageCache != null) {
                pageCache.put(CACHE_ADMIN_CHARGE_ORGS, cached);
            }
        }
        return ALL_ORGS.equals(cached) ? null : new ArrayList<>(JSON.parseArray(cached, Long.class));
    }

    private static List<Long> queryAdminChargeOrgs(long userId) {
        if (PRESET_ADMIN_USERS.contains(userId)) {
            return null;
        }
        List<Long> dptIds = new ArrayList<>();
        try (DataSet ds = QueryServiceHelper.queryDataSet("UserOperationUtils.getAdminChargeOrgs", "bos_user",
                "entryentity.dpt dpt", new QFilter[]{new QFilter("id", "=", userId)}, null)) {
            for (Row row : ds) {
                Long dptId = row.getLong("dpt");
                if (dptId != null && dptId != 0L && !dptIds.contains(dptId)) {
                    dptIds.add(dptId);
                }
            }
        }
        return dptIds.isEmpty() ? dptIds : new ArrayList<>(OrgUnitServiceHelper.getAllSubordinateOrgs(1L, dptIds, true));
    }

    /**
     * The numeric user-type ids of a comma list; an empty set when there are none.
     */
    public static Set<String> getExternalUserTypeSet(String externalUserTypeParam) {
        Set<String> userTypeIds = new LinkedHashSet<>();
        if (StringUtils.isBlank(externalUserTypeParam)) {
            return userTypeIds;
        }
        for (String userTypeId : externalUserTypeParam.split(",")) {
            userTypeId = userTypeId.trim();
            if (userTypeId.matches("\\d+")) {
                userTypeIds.add(userTypeId);
            }
        }
        return userTypeIds;
    }

    /**
     * 发起云之家会话: opens the Yzj chat form with the users and their Yzj open ids; a tip when
     * none of them is linked to Yzj.
     */
    public static void chatYZJ(IFormView view, List<Long> userIds) {
        if (userIds == null || userIds.isEmpty()) {
            return;
        }
        List<String> openIds = new ArrayList<>(userIds.size());
        try (DataSet ds = QueryServiceHelper.queryDataSet("UserOperationUtils.chatYZJ", "bos_user", "useropenid",
                new QFilter[]{new QFilter("id", "in", userIds)}, null)) {
            for (Row row : ds) {
                String openId = row.getString("useropenid");
                if (StringUtils.isNotBlank(openId)) {
                    openIds.add(openId);
                }
            }
        }
        if (openIds.isEmpty()) {
            view.showTipNotification(ResManager.getKDString("UserOperationUtils_0", SYSTEM_TYPE, new Object[0]));
            return;
        }
        FormShowParameter showParameter = new FormShowParameter();
        showParameter.setFormId("bos_yzj_chat");
        showParameter.setCustomParam("userIds", userIds);
        showParameter.setCustomParam("openIds", openIds);
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        view.showForm(showParameter);
    }

    public static boolean checkDdConfigByToken(IFormView view) {
        return checkConfigByToken(view, SynUserTypeEnum.DINGDING);
    }

    public static boolean checkWxConfigByToken(IFormView view) {
        return checkConfigByToken(view, SynUserTypeEnum.WXQYH);
    }

    public static boolean checkWlConfigByToken(IFormView view) {
        return checkConfigByToken(view, SynUserTypeEnum.WELINK);
    }

    /** A tip and false when the app refuses a token (getThirdAppToken). */
    private static boolean checkConfigByToken(IFormView view, SynUserTypeEnum type) {
        if (getThirdAppToken(type) == null) {
            view.showTipNotification(ResManager.getKDString("UserOperationUtils_1", SYSTEM_TYPE,
                    new Object[]{type.name().toLowerCase()}));
            return false;
        }
        return true;
    }

    /**
     * A token of the app, asked with the key and secret of the app parameters "<app>appkey" and
     * "<app>appsecret"; null when they are missing or the app refuses them.
     */
    public static String getThirdAppToken(SynUserTypeEnum type) {
        String app = type.name().toLowerCase();
        Map<String, Object> params = BaseAppParameterServiceHelper.getParameterFromCache();
        Object appKey = params == null ? null : params.get(app + "appkey");
        Object appSecret = params == null ? null : params.get(app + "appsecret");
        return appKey == null || appSecret == null ? null
                : ThirdAppDirectoryService.getToken(app, appKey.toString(), appSecret.toString());
    }

    /** The user's name in the default language. */
    public static String getDefaultName(DynamicObject user) {
        ILocaleString<String> name = user.getLocaleString("name");
        return name == null ? null : name.getDefaultItem();
    }
}
