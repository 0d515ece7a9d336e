// Stand-in for the absent platform: a control of a form.
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.List;

import kd.bos.form.plugin.IFormPlugin;

public class Control {
    private final String key;
    private final List<IFormPlugin> clickListeners = new ArrayList<>();
    private final List<IFormPlugin> itemClickListeners = new ArrayList<>();

    public Control(String key) {
        this.key = key;
    }

    public String getKey() {
        return key;
    }

    /** Internal: plug-ins that get this control's clicks (registered by the plug-in base, fired by the view). */
    public List<IFormPlugin> clickListeners() {
        return clickListeners;
    }

    /** Internal: plug-ins that get this control's item clicks. */
    public List<IFormPlugin> itemClickListeners() {
        return itemClickListeners;
    }
}
