// Stand-in for the AR/AP common module: logs service invocations (method, params, result or error)
package kd.fi.arapcommon.service.log;

import java.util.Arrays;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

public final class LogUtil {
    private static final Log logger = LogFactory.getLog(LogUtil.class);

    private LogUtil() {
    }

    /** logParam: log the params too */
    public static void addInvokeLog(String method, Object[] params, Object result, boolean logParam) {
        logger.info("invoke " + method + (logParam ? " params=" + Arrays.deepToString(params) : "") + " result=" + result);
    }

    public static void addInvokeErrorLog(String method, Object[] params, Throwable error, boolean logParam) {
        logger.error("invoke " + method + (logParam ? " params=" + Arrays.deepToString(params) : "") + " failed", error);
    }
}
