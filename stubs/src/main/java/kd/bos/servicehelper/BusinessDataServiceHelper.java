// Stand-in for the Cosmic platform: loads full data entities through the host's store
package kd.bos.servicehelper;

import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.host.Operations;
import kd.bos.host.Query;
import kd.bos.host.Schemas;
import kd.bos.host.Store;
import kd.bos.orm.query.QFilter;

public final class BusinessDataServiceHelper {
    private BusinessDataServiceHelper() {
    }

    private static String entity(DynamicObjectType type) {
        DynamicObjectType t = type;
        while (t.getParent() != null) {
            t = t.getParent();
        }
        return t.getName();
    }

    public static DynamicObject newDynamicObject(String entityName) {
        return new DynamicObject(Schemas.type(entityName));
    }

    public static DynamicObject[] load(String entityName, String selectProperties, QFilter[] filters) {
        return load(entityName, selectProperties, filters, null, -1);
    }

    public static DynamicObject[] load(String entityName, String selectProperties, QFilter[] filters, String orderBy) {
        return load(entityName, selectProperties, filters, orderBy, -1);
    }

    /**
     * Every property is loaded whatever selectProperties names, and only change tracking differs;
     * the platform fills just the listed properties.
     */
    public static DynamicObject[] load(String entityName, String selectProperties, QFilter[] filters, String orderBy, int top) {
        List<DynamicObject> list = Query.load(Schemas.type(entityName), filters);
        if (orderBy != null && !orderBy.trim().isEmpty()) {
            String[] t = orderBy.trim().split("[\\s,]+");
            int sign = t.length > 1 && "desc".equalsIgnoreCase(t[1]) ? -1 : 1;
            list.sort((a, b) -> sign * kd.bos.host.Values.compare(a.get(t[0]), b.get(t[0])));
        }
        if (top >= 0 && list.size() > top) {
            list = list.subList(0, top);
        }
        list.forEach(o -> select(o, selectProperties));
        return list.toArray(new DynamicObject[0]);
    }

    /**
     * a partly loaded object (and its entry rows) is written back with only what is set on it after loading, as the
     * platform saves only the changed properties, so that what others saved in between through other loads stays
     */
    private static void select(DynamicObject o, String selectProperties) {
        if (selectProperties != null && !selectProperties.trim().isEmpty() && !selectProperties.contains("*")) {
            Operations.unchanged(o);
        }
    }

    public static DynamicObject[] load(Object[] pkArray, DynamicObjectType type) {
        return load(Schemas.type(entity(type)), pkArray);
    }

    private static DynamicObject[] load(kd.bos.entity.MainEntityType type, Object[] pks) {
        List<DynamicObject> list = Query.load(type, new QFilter("id", "in", pks).toArray());
        List<Object> order = Arrays.asList(pks);
        list.sort((a, b) -> indexOf(order, a.getPkValue()) - indexOf(order, b.getPkValue()));
        return list.toArray(new DynamicObject[0]);
    }

    private static int indexOf(List<Object> pks, Object pk) {
        for (int i = 0; i < pks.size(); i++) {
            if (kd.bos.host.Values.eq(pks.get(i), pk)) {
                return i;
            }
        }
        return pks.size();
    }

    public static DynamicObject loadSingle(Object pk, String entityName) {
        return pk == null ? null : Store.get().loadSingle(entityName, pk instanceof DynamicObject ? ((DynamicObject) pk).getPkValue() : pk);
    }

    /**
     * The selectProperties argument is ignored, so this stub loads the whole object, whereas the
     * platform loads only the listed properties.
     */
    public static DynamicObject loadSingle(Object pk, String entityName, String selectProperties) {
        return loadSingle(pk, entityName);
    }

    public static DynamicObject loadSingle(Object pk, DynamicObjectType type) {
        return loadSingle(pk, entity(type));
    }

    public static DynamicObject loadSingle(String entityName, String selectProperties, QFilter[] filters) {
        DynamicObject[] list = load(entityName, selectProperties, filters, null, 1);
        return list.length == 0 ? null : list[0];
    }

    /**
     * Reads the store directly with no cache, unlike the platform, which serves this call from its
     * cache.
     */
    public static DynamicObject loadSingleFromCache(Object pk, String entityName) {
        return loadSingle(pk, entityName);
    }

    public static DynamicObject loadSingleFromCache(Object pk, String entityName, String selectProperties) {
        return loadSingle(pk, entityName);
    }

    public static DynamicObject loadSingleFromCache(String entityName, String selectProperties, QFilter[] filters) {
        return loadSingle(entityName, selectProperties, filters);
    }

    public static DynamicObject loadSingleFromCache(String entityName, QFilter[] filters) {
        return loadSingle(entityName, null, filters);
    }

    /** loads the referenced objects of the data entities (and their entry rows) now */
    public static void loadRefence(Object[] dataEntities, DynamicObjectType type) {
        for (Object o : dataEntities) {
            DynamicObject d = (DynamicObject) o;
            for (kd.bos.dataentity.metadata.IDataEntityProperty p : d.getDataEntityType().getProperties()) {
                if (p instanceof kd.bos.entity.property.EntryProp) {
                    loadRefence(d.getDynamicObjectCollection(p.getName()).toArray(), null);
                } else if (p instanceof kd.bos.entity.property.BasedataProp) {
                    d.get(p.getName());
                }
            }
        }
    }

    /**
     * No cache is consulted here; this is a plain load keyed by primary key.
     */
    public static Map<Object, DynamicObject> loadFromCache(String entityName, QFilter[] filters) {
        return byPk(load(entityName, null, filters));
    }

    public static Map<Object, DynamicObject> loadFromCache(String entityName, String selectProperties, QFilter[] filters) {
        return byPk(load(entityName, selectProperties, filters));
    }

    public static Map<Object, DynamicObject> loadFromCache(String entityName, String selectProperties, QFilter[] filters, String orderBy) {
        return byPk(load(entityName, selectProperties, filters, orderBy));
    }

    public static Map<Object, DynamicObject> loadFromCache(Object[] pks, String entityName) {
        return byPk(load(Schemas.type(entityName), pks));
    }

    public static Map<Object, DynamicObject> loadFromCache(Object[] pks, DynamicObjectType type) {
        return byPk(load(pks, type));
    }

    private static Map<Object, DynamicObject> byPk(DynamicObject[] objects) {
        Map<Object, DynamicObject> map = new LinkedHashMap<>();
        for (DynamicObject o : objects) {
            map.put(o.getPkValue(), o);
        }
        return map;
    }
}
