// Stand-in for the absent platform: the loading-mask helper (runs the action at once).
package kd.bos.base.utils.msg;

import kd.bos.form.IFormView;

public class BaseMessageUtils {

    public static void showLoading(IFormView view, Runnable action) {
        action.run();
    }
}
