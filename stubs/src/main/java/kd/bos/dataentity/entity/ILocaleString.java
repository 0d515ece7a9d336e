// Stand-in for the absent platform: a multi-language text, language code -> text.
package kd.bos.dataentity.entity;

import java.util.Map;

public interface ILocaleString<T> extends Map<String, T> {

    T getDefaultItem();
}
