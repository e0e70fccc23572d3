// Stand-in for the AR/AP common module: whether the current user may run an operation on an entity (bos_funcpermission)
package kd.fi.arapcommon.util;

import kd.bos.context.RequestContext;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.arapcommon.enums.BillOperationEnum;

public final class OperationUtils {
    private OperationUtils() {
    }

    public static boolean hasOperationPermission(String appId, String entity, BillOperationEnum operation) {
        return QueryServiceHelper.exists("bos_funcpermission", new QFilter[]{new QFilter("user", "=", RequestContext.get().getCurrUserId()),
                new QFilter("app", "=", appId), new QFilter("entity", "=", entity), new QFilter("permitem", "=", operation.getValue())});
    }
}
