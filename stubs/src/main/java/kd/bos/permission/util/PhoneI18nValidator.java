// Stand-in for the absent platform: international phone number checks and formatting.
package kd.bos.permission.util;

import java.util.List;
import java.util.Map;

public class PhoneI18nValidator {

    private static final String PENDING = "stand-in: filled by the issue \"Operations on users\"";

    public PhoneI18nValidator(String phone, boolean format) {
        throw new UnsupportedOperationException(PENDING);
    }

    public PhoneI18nValidator(String phone, boolean format, boolean strict) {
        throw new UnsupportedOperationException(PENDING);
    }

    public PhoneI18nValidator(List<String> formattedPhones) {
        throw new UnsupportedOperationException(PENDING);
    }

    public String getStore() {
        throw new UnsupportedOperationException(PENDING);
    }

    public String getErrorMsg() {
        throw new UnsupportedOperationException(PENDING);
    }

    public String getFormattedPhone() {
        throw new UnsupportedOperationException(PENDING);
    }

    public Map<String, String> batchCheck() {
        throw new UnsupportedOperationException(PENDING);
    }
}
