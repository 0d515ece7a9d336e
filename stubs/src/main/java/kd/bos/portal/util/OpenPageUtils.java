// Stand-in for the absent platform: the portal's open-app helper; shows the app's home page from the view.
package kd.bos.portal.util;

import java.util.Map;

import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;

public class OpenPageUtils {

    /** Shows the app's home page ("appmainnumber") with the other params and the menu id as custom params. */
    public static void openApp(String appNumber, String menuId, Map<String, Object> params, IFormView view) {
        FormShowParameter page = new FormShowParameter();
        page.setFormId(String.valueOf(params.get("appmainnumber")));
        page.setAppId(appNumber);
        page.setCaption(params.get("appname") == null ? null : params.get("appname").toString());
        params.forEach((key, value) -> {
            if (!"view".equals(key)) {
                page.setCustomParam(key, value);
            }
        });
        page.setCustomParam("menuid", menuId);
        view.showForm(page);
    }
}
