// Stand-in for the Cosmic platform: data entities to and from JSON ({"_Type_": name, field: value, ref_id: id, entry: [..]})
package kd.bos.host;

import java.math.BigDecimal;
import java.util.Date;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.EntryProp;

/**
 * Converts data entities to ordered JSON and back by walking the type's properties. Entries
 * recurse row by row, references travel as their key under "name_id", and dates as epoch
 * milliseconds. Reading back accepts "name_id" or a nested "id", and turns decimal values into
 * BigDecimal.
 */
public final class DataJson {
    private DataJson() {
    }

    /** the fields of an object; with defaults false, fields at their default value are left out */
    public static JSONObject toJson(DynamicObject o, boolean withDefaults) {
        JSONObject json = new JSONObject(true);
        json.put("_Type_", o.getDataEntityType().getName());
        for (IDataEntityProperty ip : o.getDataEntityType().getProperties()) {
            DynamicProperty p = (DynamicProperty) ip;
            if (p instanceof EntryProp) {
                JSONArray rows = new JSONArray();
                for (DynamicObject row : o.getDynamicObjectCollection(p.getName())) {
                    rows.add(toJson(row, withDefaults));
                }
                json.put(p.getName(), rows);
                continue;
            }
            Object v = o.getRaw(p.getName());
            if (p instanceof BasedataProp) {
                v = v instanceof DynamicObject ? ((DynamicObject) v).getPkValue() : v;
                if (v != null || withDefaults) {
                    json.put(p.getName() + "_id", v);
                }
            } else if (withDefaults || "pk".equals(p.getKind()) || !java.util.Objects.equals(v, p.getDefaultValue())) {
                json.put(p.getName(), v instanceof Date ? ((Date) v).getTime() : v);
            }
        }
        return json;
    }

    /** an object of the type with the values of the JSON (references by "name_id" or a nested {"id"}) */
    public static DynamicObject fromJson(JSONObject json, DynamicObjectType type) {
        DynamicObject o = new DynamicObject(type);
        for (IDataEntityProperty ip : type.getProperties()) {
            DynamicProperty p = (DynamicProperty) ip;
            if (p instanceof EntryProp) {
                JSONArray rows = json.getJSONArray(p.getName());
                for (int i = 0; rows != null && i < rows.size(); i++) {
                    o.getDynamicObjectCollection(p.getName()).add(
                            fromJson(rows.getJSONObject(i), ((EntryProp) p).getDynamicCollectionItemPropertyType()));
                }
            } else if (p instanceof BasedataProp) {
                Object id = json.get(p.getName() + "_id");
                if (id == null && json.get(p.getName()) instanceof JSONObject) {
                    id = json.getJSONObject(p.getName()).get("id");
                }
                o.set(p.getName(), id);
            } else if (json.containsKey(p.getName())) {
                Object v = json.get(p.getName());
                if ("date".equals(p.getKind()) && v instanceof Number) {
                    v = new Date(((Number) v).longValue());
                } else if ("decimal".equals(p.getKind()) && v != null && !(v instanceof BigDecimal)) {
                    v = new BigDecimal(String.valueOf(v));
                }
                o.set(p.getName(), v);
            }
        }
        return o;
    }
}
