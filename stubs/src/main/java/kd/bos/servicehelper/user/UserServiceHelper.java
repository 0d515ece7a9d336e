// Stand-in for the absent platform: user settings (the default password is a setting).
package kd.bos.servicehelper.user;

public final class UserServiceHelper {

    private static volatile String userDefaultPsw;

    private UserServiceHelper() {
    }

    public static String getUserDefaultPsw() {
        return userDefaultPsw;
    }

    /** Setting: the default password given to new users. */
    public static void setUserDefaultPsw(String psw) {
        userDefaultPsw = psw;
    }
}
