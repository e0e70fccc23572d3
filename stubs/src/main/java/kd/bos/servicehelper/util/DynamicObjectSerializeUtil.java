// Stand-in for the Cosmic platform: rows of a type as JSON text and back
package kd.bos.servicehelper.util;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.host.DataJson;

public final class DynamicObjectSerializeUtil {
    private DynamicObjectSerializeUtil() {
    }

    public static String serialize(Object[] dataEntities, DynamicObjectType type) {
        JSONArray array = new JSONArray();
        for (Object o : dataEntities) {
            array.add(DataJson.toJson((DynamicObject) o, false));
        }
        return array.toJSONString();
    }

    public static Object[] deserialize(String json, DynamicObjectType type) {
        JSONArray array = JSON.parseArray(json);
        Object[] objects = new Object[array.size()];
        for (int i = 0; i < objects.length; i++) {
            objects[i] = DataJson.fromJson(array.getJSONObject(i), type);
        }
        return objects;
    }
}
