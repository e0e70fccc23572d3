// Stand-in for the AR/AP common module: turns a failed operation result into an exception
package kd.fi.arapcommon.helper;

import java.util.stream.Collectors;

import kd.bos.entity.operate.result.IOperateInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.exception.KDBizException;

public final class OperationHelper {
    private OperationHelper() {
    }

    /** throws a KDBizException with the operation's messages when it failed */
    public static void assertResult(OperationResult result) {
        if (result.isSuccess()) {
            return;
        }
        String detail = result.getAllErrorOrValidateInfo().stream().map(IOperateInfo::getMessage).collect(Collectors.joining("\n"));
        throw new KDBizException(detail.isEmpty() ? result.getMessage() : detail);
    }
}
