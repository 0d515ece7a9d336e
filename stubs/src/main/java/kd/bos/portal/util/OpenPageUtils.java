// Stand-in for the absent platform: the portal's open-app helper.
package kd.bos.portal.util;

import java.util.Map;

import kd.bos.form.IFormView;

public class OpenPageUtils {

    public static void openApp(String appNumber, String menuId, Map<String, Object> params, IFormView view) {
        throw new UnsupportedOperationException("stand-in: filled by the issue \"Forms ...\"");
    }
}
