// Stand-in for the AR/AP common module: JSON (de)serialisation
package kd.fi.arapcommon.util;

import com.alibaba.fastjson.JSON;

public final class JsonUtils {
    private JsonUtils() {
    }

    public static String objToJson(Object o) {
        return JSON.toJSONString(o);
    }

    public static <T> T jsonToObj(String json, Class<T> type) {
        return JSON.parseObject(json, type);
    }
}
