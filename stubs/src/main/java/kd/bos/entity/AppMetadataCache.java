// Stand-in for the absent platform: the application metadata cache.
package kd.bos.entity;

public class AppMetadataCache {

    public static AppInfo getAppInfo(String appId) {
        throw new UnsupportedOperationException("stand-in: filled by the issue \"Forms ...\"");
    }

    public static AppMenuInfo getAppMenuInfo(String appId, String menuId) {
        throw new UnsupportedOperationException("stand-in: filled by the issue \"Forms ...\"");
    }
}
