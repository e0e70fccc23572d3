// Stand-in for the AR/AP common module: small data-entity helpers
package kd.fi.arapcommon.helper;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;

public final class DynamicObjectHelper {
    private DynamicObjectHelper() {
    }

    /** the primary keys of the objects */
    public static List<Object> getIdList(DynamicObject[] objects) {
        List<Object> ids = new ArrayList<>(objects.length);
        for (DynamicObject o : objects) {
            ids.add(o.getPkValue());
        }
        return ids;
    }
}
