// Stand-in for the Cosmic platform: entity types read from metadata/<entity>.json on the classpath
package kd.bos.host;

import java.util.Map;
import java.util.TreeSet;
import java.util.concurrent.ConcurrentHashMap;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.parser.Feature;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.BooleanProp;
import kd.bos.entity.property.ComboProp;
import kd.bos.entity.property.DateProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.ItemClassProp;

/**
 * Schema file: {"table", "pk", "fields": {name: type | {type, column, table, items, typefield}},
 * "entries": {name: {"table", "fields", "entries"}}, "caption", "operations": {key: {"type", "plugins", "validators"}},
 * "writeback": [write-back rules, see WriteBackRuleReader], "form"/"list": {"plugins"} (see Forms)}.
 * Types: text, int, long, decimal, date, boolean, combo, or the entity number a reference points to ("key": the target's
 * field that the stored value names, where that is not its id).
 */
public final class Schemas {
    private static final Map<String, MainEntityType> TYPES = new ConcurrentHashMap<>();
    private static final Map<String, JSONObject> FILES = new ConcurrentHashMap<>();

    private Schemas() {
    }

    public static boolean exists(String entity) {
        return json(entity) != null;
    }

    public static JSONObject json(String entity) {
        if (entity == null) {
            return null;
        }
        JSONObject cached = FILES.get(entity);
        if (cached != null) {
            return cached;
        }
        String text = Resources.read("metadata/" + entity + ".json");
        if (text == null) {
            return null;
        }
        JSONObject json = JSON.parseObject(text, Feature.OrderedField);
        FILES.put(entity, json);
        return json;
    }

    public static MainEntityType type(String entity) {
        MainEntityType type = TYPES.get(entity);
        if (type == null) {
            JSONObject json = json(entity);
            if (json == null) {
                throw new IllegalArgumentException("No schema metadata/" + entity + ".json for entity '" + entity + "'");
            }
            type = new MainEntityType(entity);
            build(type, json, json.getString("table") == null ? "t_" + entity : json.getString("table"),
                    json.getString("pk") == null ? "fid" : json.getString("pk"));
            TYPES.put(entity, type);
        }
        return type;
    }

    /** the operation settings of an entity, or null */
    public static JSONObject operation(String entity, String opKey) {
        JSONObject json = json(entity);
        JSONObject ops = json == null ? null : json.getJSONObject("operations");
        return ops == null ? null : ops.getJSONObject(opKey);
    }

    private static void build(DynamicObjectType type, JSONObject json, String table, String pkColumn) {
        type.setAlias(table);
        type.setDisplayName(json.getString("caption"));
        DynamicProperty pk = new DynamicProperty("id", "pk");
        pk.setAlias(pkColumn);
        type.registerProperty(pk);
        if (type.getParent() != null) {
            DynamicProperty seq = new DynamicProperty("seq", "seq");
            seq.setAlias("fseq");
            type.registerProperty(seq);
        }
        JSONObject fields = json.getJSONObject("fields");
        if (fields != null) {
            for (Map.Entry<String, Object> f : fields.entrySet()) {
                type.registerProperty(field(f.getKey(), f.getValue()));
            }
        }
        JSONObject entries = json.getJSONObject("entries");
        if (entries != null) {
            for (Map.Entry<String, Object> e : entries.entrySet()) {
                JSONObject ej = (JSONObject) e.getValue();
                DynamicObjectType entryType = new DynamicObjectType(e.getKey());
                entryType.setParent(type);
                String entryTable = ej.getString("table") == null ? table + e.getKey() : ej.getString("table");
                build(entryType, ej, entryTable, type.getParent() == null ? "fentryid" : "fdetailid");
                type.registerProperty(new EntryProp(e.getKey(), entryType));
            }
        }
    }

    private static DynamicProperty field(String name, Object spec) {
        JSONObject o = spec instanceof JSONObject ? (JSONObject) spec : new JSONObject();
        String kind = spec instanceof String ? (String) spec : o.getString("type");
        DynamicProperty p;
        String column = "f" + name;
        switch (kind) {
            case "text":
            case "int":
            case "long":
            case "decimal":
                p = new DynamicProperty(name, kind);
                break;
            case "date":
                p = new DateProp(name);
                break;
            case "boolean":
                p = new BooleanProp(name);
                break;
            case "combo":
                ComboProp combo = new ComboProp(name);
                JSONObject items = o.getJSONObject("items");
                if (items != null) {
                    items.forEach((k, v) -> combo.addItem(k, String.valueOf(v)));
                }
                if (o.containsKey("default")) {
                    combo.setDefValue(o.getString("default"));
                }
                p = combo;
                break;
            default:
                p = o.containsKey("typefield") ? new ItemClassProp(name, o.getString("typefield")) : new BasedataProp(name, kind);
                ((BasedataProp) p).setKeyProp(o.getString("key"));
                column = column + "id";
        }
        p.setAlias(o.getString("column") == null ? column : o.getString("column"));
        p.setTableGroup(o.getString("table"));
        p.setDisplayName(o.getString("caption"));
        return p;
    }

    /** every entity that has a schema on the classpath */
    public static TreeSet<String> all() {
        TreeSet<String> names = new TreeSet<>();
        for (String f : Resources.list("metadata", ".json")) {
            names.add(f.substring(0, f.length() - 5));
        }
        return names;
    }
}
