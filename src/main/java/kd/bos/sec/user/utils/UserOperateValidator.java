/*
 * Validates a user record held as a DynamicObject and returns the first error message found, or an
 * empty string when all checks pass. check() runs the number, name, user type and literal-"null"
 * name checks itself, then the administrator, birthday and org/position checks in that order, and
 * stops at the first failure. It also changes the record: a blank user type becomes "1", and an
 * out-of-range birthday is replaced. setEnableLangMap must be called before check() if duplicate
 * positions across languages should be detected.
 */
package kd.bos.sec.user.utils;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.base.utils.msg.BaseMessage;
import kd.bos.base.utils.msg.UserMessage;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.org.utils.Utils;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;

public class UserOperateValidator {
    private static final Log logger = LogFactory.getLog(UserOperateValidator.class);
    /**
     * Only the keys are read, as the enabled language codes. With the default empty map, the
     * duplicate-position check never matches a language.
     */
    private Map<String, String> enableLangMap = new HashMap<>(0);
    private DynamicObject userEntity;
    /**
     * Resource group for the ResManager lookups; same value as UserConsts.SYSTEM_TYPE.
     */
    private static final String SYSTEM_TYPE = "bos-sec-user";

    public UserOperateValidator(DynamicObject userEntity) {
        this.userEntity = userEntity;
    }

    /**
     * Stores the caller's map reference itself, so changes the caller makes later are also seen.
     */
    public void setEnableLangMap(Map<String, String> enableLangMap) {
        this.enableLangMap = enableLangMap;
    }

    public String check() {
        String msg = "";
        if (StringUtils.isBlank(userEntity.get("number"))) {
            // The message names the number field by its display name when the type has one,
            // otherwise a generic message is used.
            LocaleString numberDisName = userEntity.getDynamicObjectType().getProperty("number").getDisplayName();
            if (numberDisName == null) {
                return BaseMessage.getMessage("M00003");
            } else {
                return BaseMessage.getMessage("M00001", new Object[]{numberDisName.getLocaleValue()});
            }
        }
        ILocaleString<String> localName = userEntity.getLocaleString("name");
        if (localName == null || StringUtils.isBlank(localName.getDefaultItem())) {
            return BaseMessage.getMessage("M00001", new Object[]{ResManager.getKDString("UserOperateValidator_0", SYSTEM_TYPE, new Object[0])});
        }

        String userType = userEntity.getString("usertype");
        if (StringUtils.isBlank(userType)) {
            // The default is written onto the entity itself and stays even if a later check fails.
            userEntity.set("usertype", "1");
        } else {
            // A comma-separated value holds several types, so "1,6" is rejected while "6" alone
            // passes because the loop only runs for two or more parts.
            String[] userTypeArr = userType.split(",");
            if (userTypeArr.length > 1) {
                for (String eachType : userTypeArr) {
                    //类型6只能单选
                    if ("6".equals(eachType)) {
                        return UserMessage.getMessage("M00003");
                    }
                }
            }
        }
        //校验姓名为null
        String name = localName.getDefaultItem();
        // name cannot be null here because the blank check above already returned. The comparison
        // ignores case, so "NULL" is also rejected.
        if ("null".equals(name.toLowerCase())) {
            return BaseMessage.getMessage("M00033", new Object[]{name});
        }

        //校验超级管理员是否符合规则
        msg = isSuperAdminValid();
        if (StringUtils.isNotBlank(msg)) {
            return msg;
        }

        //校验生日合法性
        msg = isValidBirthday();
        if (StringUtils.isNotBlank(msg)) {
            return msg;
        }

        //校验人员组织和人员职位合法性
        msg = isOrgAndPositionValid();
        if (StringUtils.isNotBlank(msg)) {
            return msg;
        }
        return "";
    }

    private String isSuperAdminValid() {
        // Requires the primary key to print as a number; otherwise NumberFormatException leaves
        // check().
        long id = Long.parseLong(userEntity.getPkValue().toString());
        // Only the record with id 1 may use "administrator" as name, number or username. The match
        // is case-sensitive, and fields are tested in that order.
        if (1 != id) {
            if ("administrator".equals(userEntity.getLocaleString("name").getDefaultItem())) {
                return UserMessage.getMessage("M00005", new Object[]{ResManager.getKDString("UserOperateValidator_0", SYSTEM_TYPE, new Object[0])});
            }
            if ("administrator".equals(userEntity.getString("number"))) {
                return UserMessage.getMessage("M00005", new Object[]{ResManager.getKDString("UserOperateValidator_1", SYSTEM_TYPE, new Object[0])});
            }
            if ("administrator".equals(userEntity.getString("username"))) {
                return UserMessage.getMessage("M00005", new Object[]{ResManager.getKDString("UserOperateValidator_2", SYSTEM_TYPE, new Object[0])});
            }
        }
        return "";
    }

    private String isValidBirthday() {
        Object birthdayObj = userEntity.get("birthday");
        if (StringUtils.isBlank(birthdayObj)) {
            return "";
        }
        Date currentTime = new Date();
        // Formatting and reparsing with a day-only pattern drops the time of day, so only calendar
        // days are compared.
        SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd");
        try {
            String nowtime = df.format(currentTime);
            String birthday = df.format(birthdayObj);
            Date d1 = df.parse(nowtime);
            Date d2 = df.parse(birthday);
            //生日等于或者晚于当前日期
            if (d2.getTime() >= d1.getTime()) {
                return UserMessage.getMessage("M00017");
            }
            Calendar now = Calendar.getInstance();
            now.setTime(d1);
            Calendar bir = Calendar.getInstance();
            bir.setTime(d2);
            // bir is the birthday plus five years. If today is not past it, the user is under
            // five, and the birthday becomes exactly five years before today.
            bir.add(Calendar.YEAR, 5);
            //判断生日是否合法
            if (now.getTimeInMillis() <= bir.getTimeInMillis()) {
                now.add(Calendar.YEAR, -5);
                userEntity.set("birthday", now.getTime());
                return "";
            }
            //生日早于100年前时改为当前年-5年
            bir.add(Calendar.YEAR, 95);
            if (now.getTimeInMillis() < bir.getTimeInMillis()) {
                return "";
            }
            now.add(Calendar.YEAR, -5);
            userEntity.set("birthday", now.getTime());
            return "";
        } catch (Exception e) {
            logger.info("日期格式转换异常：" + e.getMessage());
            return birthdayObj + ":" + UserMessage.getMessage("M00018");
        }
    }

    private String isOrgAndPositionValid() {
        DynamicObjectCollection entryEntity = userEntity.getDynamicObjectCollection("entryentity");
        // With no entries, the one-main-job rule below is not applied either.
        if (Utils.isListEmpty(entryEntity)) {
            return "";
        }
        int count = entryEntity.size();

        List<String> samePositionList = new ArrayList<>(count);

        int mainJobCount = 0;
        //校验 保存时设置了开启多语言后的归属组织、人员职位为空仍然保存的情况
        String fullNameSep = OrgUnitServiceHelper.getOrgSeparation().getFullNameSep();
        for (DynamicObject entity : entryEntity) {

            DynamicObject org = entity.getDynamicObject("dpt");
            if (org == null) {
                // Errors name the entry's seq value so the row can be found.
                return UserMessage.getMessage("M00020", new Object[]{entity.get("seq")});
            }

            ILocaleString<String> localPosition = entity.getLocaleString("position");
            if (localPosition == null || StringUtils.isBlank(localPosition.getDefaultItem())) {
                return UserMessage.getMessage("M00021", new Object[]{entity.get("seq")});
            }

            String orgId = org.getString("id");
            // For each enabled language other than GLang, a non-blank position adds a key. For
            // example, two rows in org 100 that both have the same position text in one language
            // produce the same key, and the second row is rejected.
            for (Map.Entry<String, String> positionEntry : localPosition.entrySet()) {
                String lang = positionEntry.getKey();
                if (!"GLang".equals(lang) && enableLangMap.containsKey(lang)) {
                    String positionValue = positionEntry.getValue();
                    if (StringUtils.isNotBlank(positionValue)) {
                        StringBuilder key = new StringBuilder(orgId);
                        key.append(fullNameSep).append(lang).append(fullNameSep).append(positionValue);
                        String compareKey = key.toString();
                        if (samePositionList.contains(compareKey)) {
                            return UserMessage.getMessage("M00022", new Object[]{entity.get("seq")});
                        }
                        samePositionList.add(compareKey);
                    }
                }
            }

            // Entries not flagged ispartjob count as main jobs, and exactly one is required.
            if (!entity.getBoolean("ispartjob")) {
                mainJobCount++;
            }

        }
        if (mainJobCount == 0) {
            return UserMessage.getMessage("M00023");
        } else if (mainJobCount > 1) {
            return UserMessage.getMessage("M00024");
        }

        return "";
    }

}
