// Stand-in for the AR/AP common module: write-back of payable bills to their supply-chain core bills
package kd.fi.arapcommon.helper;

import kd.bos.dataentity.entity.DynamicObject;
import kd.fi.arapcommon.util.StringUtils;

public final class ArApProcessParamsHelper {
    private ArApProcessParamsHelper() {
    }

    /**
     * writes the audited (or unaudited) amounts back to the supply-chain core bills of the rows: a write-back flow,
     * a later job; bills without a core bill have nothing to write back
     */
    public static void writeBackScmcBill(DynamicObject[] bills, boolean isAudit) {
        for (DynamicObject bill : bills) {
            for (DynamicObject row : bill.getDynamicObjectCollection("detailentry")) {
                if (StringUtils.isNotEmpty(row.getString("corebilltype"))) {
                    throw new UnsupportedOperationException("not yet");
                }
            }
        }
    }
}
