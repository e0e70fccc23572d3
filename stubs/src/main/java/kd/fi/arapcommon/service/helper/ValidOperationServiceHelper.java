// Stand-in for the AR/AP common module: runs the entity's invalid / valid operation on bills
package kd.fi.arapcommon.service.helper;

import kd.bos.dataentity.OperateOption;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.fi.arapcommon.helper.OperationHelper;

public final class ValidOperationServiceHelper {

    private ValidOperationServiceHelper() {
    }

    public static void invalid(String entity, Object[] pkIds) {
        OperationHelper.assertResult(OperationServiceHelper.executeOperate("invalid", entity, pkIds, OperateOption.create()));
    }

    public static void valid(String entity, Object[] pkIds) {
        OperationHelper.assertResult(OperationServiceHelper.executeOperate("valid", entity, pkIds, OperateOption.create()));
    }
}
