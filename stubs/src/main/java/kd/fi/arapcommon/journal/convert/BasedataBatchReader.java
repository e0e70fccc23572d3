// Stand-in for the AR/AP common module: collects base-data ids per entity, then loads each entity's in one batch
package kd.fi.arapcommon.journal.convert;

import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class BasedataBatchReader {
    private final Map<String, Set<Object>> params = new HashMap<>();
    private final Map<String, Map<Object, DynamicObject>> loaded = new HashMap<>();

    public void addParam(String entity, Object id) {
        if (entity != null && id != null) {
            params.computeIfAbsent(entity, k -> new LinkedHashSet<>()).add(id);
        }
    }

    /** the base data of that entity and id; the first read of an entity loads all its collected ids */
    public DynamicObject read(String entity, Object id) {
        if (entity == null || id == null) {
            return null;
        }
        Map<Object, DynamicObject> objects = loaded.get(entity);
        if (objects == null || !objects.containsKey(id)) {
            addParam(entity, id);
            objects = new HashMap<>();
            for (DynamicObject o : BusinessDataServiceHelper.loadFromCache(params.get(entity).toArray(), entity).values()) {
                objects.put(o.getPkValue(), o);
            }
            loaded.put(entity, objects);
        }
        for (Map.Entry<Object, DynamicObject> e : objects.entrySet()) {
            if (String.valueOf(e.getKey()).equals(String.valueOf(id))) {
                return e.getValue();
            }
        }
        return null;
    }
}
