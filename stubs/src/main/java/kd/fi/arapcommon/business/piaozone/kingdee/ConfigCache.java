// Stand-in for the AR/AP common module: an in-process cache of values by type and key
package kd.fi.arapcommon.business.piaozone.kingdee;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class ConfigCache {
    private static final Map<String, Object> CACHE = new ConcurrentHashMap<>();

    private ConfigCache() {
    }

    private static String key(String type, String key) {
        return type + "\u0001" + key;
    }

    public static void put(String type, String key, Object value) {
        CACHE.put(key(type, key), value);
    }

    /** the cached value, or null */
    public static <T> T get(String type, String key, Class<T> cls) {
        return cls.cast(CACHE.get(key(type, key)));
    }

    public static void remove(String type, String key) {
        CACHE.remove(key(type, key));
    }

    public static void clear() {
        CACHE.clear();
    }
}
