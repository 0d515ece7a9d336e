// Stand-in for the absent platform: international identity-card number checks.
package kd.bos.i18n.mservice;

import java.util.HashMap;
import java.util.Map;

import kd.bos.permission.util.IDCardCommonUtil;

public final class I18nServiceHelper {

    /** Number of the mainland resident ID type in bos_idtype; other ID types have no format rule here. */
    static final String RESIDENT_ID_TYPE = "1";

    private I18nServiceHelper() {
    }

    /** {"isSuccess": Boolean, "msg": resource id or null}. */
    public static Map<String, Object> validIdentityCardNo(Object country, String idTypeNumber, String idCard) {
        String msg = RESIDENT_ID_TYPE.equals(idTypeNumber) ? new IDCardCommonUtil(idCard).getErrorMsg() : null;
        Map<String, Object> result = new HashMap<>(2);
        result.put("isSuccess", msg == null);
        result.put("msg", msg);
        return result;
    }
}
