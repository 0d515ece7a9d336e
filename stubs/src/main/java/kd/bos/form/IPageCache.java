// Stand-in for the absent platform: a page's string cache.
package kd.bos.form;

public interface IPageCache {

    void put(String key, String value);

    String get(String key);

    void remove(String key);
}
