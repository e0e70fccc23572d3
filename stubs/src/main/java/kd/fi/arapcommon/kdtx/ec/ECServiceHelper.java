// Stand-in for the AR/AP common module: registers EC services and runs them in-process when the transaction commits
package kd.fi.arapcommon.kdtx.ec;

import java.util.Collections;
import java.util.List;

import kd.bos.exception.KDBizException;
import kd.bos.host.Services;
import kd.bos.host.Store;
import kd.bos.kdtx.sdk.check.TxCheckUtil;
import kd.bos.kdtx.sdk.ext.provider.BaseECService;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.fi.arapcommon.util.StdConfig;

public final class ECServiceHelper {
    private static final Log logger = LogFactory.getLog(ECServiceHelper.class);

    private ECServiceHelper() {
    }

    public static void beginAndRegister(String txBizNo, String txName, String cloudId, String appId, String serviceName,
            Object param, String lastParam) {
        beginAndRegisterWithBusInfo(txBizNo, txName, cloudId, appId, serviceName, param, lastParam, Collections.emptyList());
    }

    /**
     * Registers the EC service <cloudId>.<appId>.<serviceName> (services.properties) with its param; it runs when the
     * current transaction commits, at once when none is open, and not at all when it rolls back. While it waits, the
     * business ids count as an unfinished transaction of txBizNo.
     */
    public static void beginAndRegisterWithBusInfo(String txBizNo, String txName, String cloudId, String appId, String serviceName,
            Object param, String lastParam, List<?> businessIds) {
        String name = cloudId + "." + appId + "." + serviceName;
        if (Services.className(name) == null) {
            throw new KDBizException("EC service '" + name + "' is not registered in services.properties.");
        }
        List<?> ids = businessIds == null ? Collections.emptyList() : businessIds;
        TxCheckUtil.begin(txBizNo, ids);
        Store.get().onEnded(() -> run(txBizNo, name, param, lastParam, ids), () -> TxCheckUtil.end(txBizNo, ids));
    }

    /** a failed service stays an unfinished transaction of its business ids, as a distributed transaction would */
    private static void run(String txBizNo, String name, Object param, String lastParam, List<?> ids) {
        try {
            logger.info("EC service " + name + " of " + txBizNo + " runs");
            ((BaseECService) Services.get(name)).execute(param, lastParam);
            TxCheckUtil.end(txBizNo, ids);
        } catch (Exception e) {
            logger.error("EC service " + name + " of " + txBizNo + " failed", e);
        }
    }

    /** whether verifying calls cost calculation through an EC service (config verify.cal.consistency, default on) */
    public static boolean isVerifyCalOpened() {
        return !"false".equalsIgnoreCase(StdConfig.get("verify.cal.consistency"));
    }

    /** whether verifying writes inventory bills back through an EC service (config verify.im.consistency, default on) */
    public static boolean isVerifyImOpened() {
        return !"false".equalsIgnoreCase(StdConfig.get("verify.im.consistency"));
    }
}
