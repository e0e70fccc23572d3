// Stand-in for the Cosmic platform: deletes data entities without running an operation
package kd.bos.servicehelper.operation;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.host.Query;
import kd.bos.host.Schemas;
import kd.bos.host.Store;
import kd.bos.orm.query.QFilter;

public final class DeleteServiceHelper {
    private DeleteServiceHelper() {
    }

    public static int delete(String entityName, QFilter[] filters) {
        List<Object> ids = new ArrayList<>();
        for (DynamicObject o : Query.load(Schemas.type(entityName), filters)) {
            ids.add(o.getPkValue());
        }
        Store.get().delete(Schemas.type(entityName), ids);
        return ids.size();
    }

    public static void delete(DynamicObjectType type, Object[] pks) {
        Store.get().delete(Schemas.type(type.getName()), Arrays.asList(pks));
    }
}
