// Stand-in for the AR/AP common module: logs the write-back params sent to the supply chain on (un)verify
package kd.fi.arapcommon.service.helper;

import java.util.List;
import java.util.Map;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

public final class VerifyLogHelper {
    private static final Log logger = LogFactory.getLog(VerifyLogHelper.class);

    private VerifyLogHelper() {
    }

    public static void logInvokeScmcParam(List<Map<String, Object>> disposeList, boolean isSettle) {
        logger.info((isSettle ? "verify" : "unverify") + " invokes scmc with " + disposeList);
    }
}
