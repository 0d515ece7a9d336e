// Stand-in for the absent platform: international identity-card number checks.
package kd.bos.i18n.mservice;

import java.util.Map;

public final class I18nServiceHelper {

    private I18nServiceHelper() {
    }

    public static Map<String, Object> validIdentityCardNo(Object country, String idTypeNumber, String idCard) {
        throw new UnsupportedOperationException("stand-in: filled by the issue \"Operations on users\"");
    }
}
