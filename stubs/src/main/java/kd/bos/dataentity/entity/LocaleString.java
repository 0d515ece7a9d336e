// Stand-in for the absent platform: a multi-language text; "GLang" holds the default item, "zh_CN" is the current language.
package kd.bos.dataentity.entity;

import java.util.HashMap;
import java.util.Map;

public class LocaleString extends HashMap<String, String> implements ILocaleString<String> {

    static final String DEFAULT = "GLang";
    static final String CURRENT = "zh_CN";

    public LocaleString() {
    }

    public LocaleString(Map<String, String> values) {
        super(values);
    }

    /** Sets the text of the current language and the default item. */
    public LocaleString(String text) {
        setLocaleValue(text);
    }

    @Override
    public String getDefaultItem() {
        return containsKey(DEFAULT) ? get(DEFAULT) : get(CURRENT);
    }

    public String getLocaleValue() {
        String v = get(CURRENT);
        return v != null ? v : getDefaultItem();
    }

    public void setLocaleValue(String text) {
        put(CURRENT, text);
        put(DEFAULT, text);
    }

    @Override
    public String toString() {
        return String.valueOf(getLocaleValue());
    }
}
