// Stand-in for the absent platform: string helpers.
package kd.bos.dataentity.utils;

public class StringUtils {

    public static boolean isBlank(Object obj) {
        return obj == null || obj.toString().trim().isEmpty();
    }

    public static boolean isNotBlank(Object obj) {
        return !isBlank(obj);
    }

    public static boolean isEmpty(String str) {
        return str == null || str.isEmpty();
    }

    public static boolean isNotEmpty(String str) {
        return !isEmpty(str);
    }

    public static String substringAfterLast(String str, String separator) {
        if (isEmpty(str) || isEmpty(separator)) {
            return "";
        }
        int pos = str.lastIndexOf(separator);
        return pos < 0 || pos == str.length() - separator.length() ? "" : str.substring(pos + separator.length());
    }
}
