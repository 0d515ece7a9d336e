// Stand-in for the absent platform: the application metadata cache, a small settable registry of apps and menus.
package kd.bos.entity;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class AppMetadataCache {
    private static final Map<String, AppInfo> APPS = new ConcurrentHashMap<>();
    private static final Map<String, AppMenuInfo> MENUS = new ConcurrentHashMap<>();

    public static AppInfo getAppInfo(String appId) {
        return APPS.get(appId);
    }

    public static AppMenuInfo getAppMenuInfo(String appId, String menuId) {
        return MENUS.get(appId + "/" + menuId);
    }

    /** Setting: an app by id (null removes it). */
    public static void setAppInfo(String appId, AppInfo app) {
        if (app == null) {
            APPS.remove(appId);
        } else {
            APPS.put(appId, app);
        }
    }

    /** Setting: a menu of an app (null removes it). */
    public static void setAppMenuInfo(String appId, String menuId, AppMenuInfo menu) {
        if (menu == null) {
            MENUS.remove(appId + "/" + menuId);
        } else {
            MENUS.put(appId + "/" + menuId, menu);
        }
    }
}
