/*
 * Reports whether the new refund and re-note logic is switched on, from one configuration key.
 */
package kd.fi.ap.mservice.helper;

import kd.fi.arapcommon.util.StdConfig;

/**
 * 退款单、转暂估单服务工具类
 */
public class RefundAndRenoteServiceHelper {

    /**
     * 是否执行新逻辑
     */
    public static boolean isExecuteNewLogic(){
        String isExecuteNewLogic = StdConfig.get("isExecuteNewRefundAndRenote");
        // A missing or empty value means on; any other value except exactly "true" means off.
        return isExecuteNewLogic == null || "".equals(isExecuteNewLogic) || "true".equals(isExecuteNewLogic);
    }
}
