// Stand-in for the AR/AP common module: micro-service call log (written as failed first, then marked success or error)
package kd.fi.arapcommon.service.log;

import java.util.Arrays;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.db.DB;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

public final class MserviceLogHelper {
    private static final Log logger = LogFactory.getLog(MserviceLogHelper.class);
    /** log id -> status (fail, success or the error text) */
    private static final Map<Object, String> STATUS = new ConcurrentHashMap<>();

    private MserviceLogHelper() {
    }

    public static Object insertFailMsLog4VerifyCal(String bizName, Object[] params) {
        Object pk = DB.genGlobalLongId();
        STATUS.put(pk, "fail");
        logger.info("mservice log " + pk + " " + bizName + " params=" + Arrays.deepToString(params));
        return pk;
    }

    public static void updateMserviceLogSuccess(Object pk) {
        STATUS.put(pk, "success");
        logger.info("mservice log " + pk + " success");
    }

    public static void updateExceptionInfo(Object pk, String exceptionInfo) {
        STATUS.put(pk, exceptionInfo);
        logger.info("mservice log " + pk + " error " + exceptionInfo);
    }
}
