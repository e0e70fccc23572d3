// Stand-in for the Cosmic platform: JSON (fastjson) and Base64 forms of values
package kd.bos.dataentity.serialization;

import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.List;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.serializer.SerializeConfig;
import com.alibaba.fastjson.serializer.SerializerFeature;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.DataJson;
import kd.bos.host.Schemas;

public final class SerializationUtils {
    /** decimals keep a decimal point, so that they read back as BigDecimal */
    private static final SerializeConfig CONFIG = new SerializeConfig();

    static {
        CONFIG.put(BigDecimal.class, (serializer, object, fieldName, fieldType, features) -> {
            BigDecimal d = (BigDecimal) object;
            serializer.out.write(d == null ? "null" : (d.scale() > 0 ? d : d.setScale(1)).toPlainString());
        });
    }

    private SerializationUtils() {
    }

    public static String toJsonString(Object value) {
        return JSON.toJSONString(value, CONFIG, SerializerFeature.DisableCircularReferenceDetect);
    }

    public static <T> T fromJsonString(String json, Class<T> type) {
        return JSON.parseObject(json, type);
    }

    public static <T> List<T> fromJsonStringToList(String json, Class<T> type) {
        return JSON.parseArray(json, type);
    }

    /** Base64 of the JSON of data entities (or other values), as deSerializeFromBase64 reads it */
    public static String serializeToBase64(Object value) {
        Object json = value;
        if (value instanceof DynamicObject[]) {
            JSONArray array = new JSONArray();
            for (DynamicObject o : (DynamicObject[]) value) {
                array.add(DataJson.toJson(o, false));
            }
            json = array;
        } else if (value instanceof DynamicObject) {
            json = DataJson.toJson((DynamicObject) value, false);
        }
        return Base64.getEncoder().encodeToString(toJsonString(json).getBytes(StandardCharsets.UTF_8));
    }

    /** data entities (or other values) from Base64 of their JSON; entities carry their entity number in "_Type_" */
    public static Object deSerializeFromBase64(String base64) {
        Object value = JSON.parse(new String(Base64.getDecoder().decode(base64), StandardCharsets.UTF_8));
        if (value instanceof JSONArray && !((JSONArray) value).isEmpty() && isEntity(((JSONArray) value).get(0))) {
            JSONArray array = (JSONArray) value;
            DynamicObject[] objects = new DynamicObject[array.size()];
            for (int i = 0; i < objects.length; i++) {
                objects[i] = entity(array.getJSONObject(i));
            }
            return objects;
        }
        return isEntity(value) ? entity((JSONObject) value) : value;
    }

    private static boolean isEntity(Object o) {
        return o instanceof JSONObject && ((JSONObject) o).containsKey("_Type_");
    }

    private static DynamicObject entity(JSONObject json) {
        return DataJson.fromJson(json, Schemas.type(json.getString("_Type_")));
    }
}
