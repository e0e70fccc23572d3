// Stand-in for the Cosmic platform: the page cache of a form (text values by key)
package kd.bos.form;

public interface IPageCache {
    void put(String key, String value);

    String get(String key);

    void remove(String key);
}
