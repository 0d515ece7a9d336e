// Stand-in for the absent platform: mainland identity-card number parser and checker.
package kd.bos.permission.util;

public class IDCardCommonUtil {

    private static final String PENDING = "stand-in: filled by the issue \"Operations on users\"";

    public IDCardCommonUtil(String idCard) {
        throw new UnsupportedOperationException(PENDING);
    }

    public String getErrorMsg() {
        throw new UnsupportedOperationException(PENDING);
    }

    public String getSeqNum() {
        throw new UnsupportedOperationException(PENDING);
    }

    public boolean isMan() {
        throw new UnsupportedOperationException(PENDING);
    }

    public String getBirthday() {
        throw new UnsupportedOperationException(PENDING);
    }
}
