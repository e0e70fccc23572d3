// Stand-in for the Cosmic platform: data entities as JSON text
package kd.bos.dataentity.serialization;

import com.alibaba.fastjson.JSON;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.DataJson;

public class DcJsonSerializer {
    private final DynamicObjectSerializationBinder binder;

    public DcJsonSerializer(DynamicObjectSerializationBinder binder) {
        this.binder = binder;
    }

    /** the object as JSON; the second argument (a serialization option) is not used by the host */
    public String serializeToString(Object dataEntity, Object option) {
        return JSON.toJSONString(DataJson.toJson((DynamicObject) dataEntity, binder.isSerializeDefaultValue()));
    }
}
