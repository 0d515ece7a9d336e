/*
 * Shared string keys for the user module: entity, entry and property names, form and operation
 * parameter names, a resource group name, boolean flag strings and one fixed primary key, declared
 * as interface constants so callers and implementers can use them directly.
 */
package kd.bos.sec.user.utils;

public interface UserConsts {
    String PARAM_USER_IDS = "userids";

    /**
     * Same value as PARAM_USER_IDS, so either constant reads the same key.
     */
    String PRO_USER_IDS = "userids";

    String PRO_USE_ENDDATE = "useenddate";

    String SYSTEM_TYPE = "bos-sec-user";

    String ENTITY_BOS_USERGROUP_USERPERIOD = "bos_usergroup_userperiod";

    String ENTITY_BOS_USERGROUP_USER = "bos_usergroup_user";

    String ITEM_USER_PERIOD = "user_period";

    String ENTITY_BOS_USER_CLEAN = "bos_user_clean";

    String ENTITY_BOS_USER_TOCLEAN = "bos_user_toclean";

    String PRO_CLEANER = "cleaner";

    String PRO_CLEANTIME = "cleantime";

    String ENTITY_BOS_INFOCLEANSCHEME = "bos_user_infocleanscheme";

    /**
     * A boxed Long, so compare it with equals rather than ==.
     */
    Long PK_BOS_USER_INFOMGR = 1692874349519880192L;

    String PRO_ENTITYID = "entityid";

    String PRO_RETAINDAY = "retainday";

    String PRO_FIELDNUMBER = "fieldnumber";

    String PRO_FIELDNAME = "fieldname";

    String PRO_RULE = "rule";

    String ENTRY_FIELDENTRY = "fieldentry";

    String PARAM_USERINFOCLEANSCHEMEID = "userinfocleanschemeid";

    String PARAM_NEEDVALIDATE = "needvalidate";

    /**
     * Boolean flags are kept as strings for values passed as string parameters.
     */
    String FALSE = "false";

    String TRUE = "true";

    /**
     * Same value as PARAM_USERINFOCLEANSCHEMEID.
     */
    String PRO_USERINFOCLEANSCHEMEID = "userinfocleanschemeid";

    String ENTITY_BOS_USE_CHOOSEFIELD = "bos_user_choosefield";

    String OPERATION_USERINFOCLEAN = "userinfoclean";
}
