// Stand-in for the AR/AP common module: purchase receipt bill data of the unit-test scenes
package kd.fi.arapcommon.unittest.framework.helper;

import java.math.BigDecimal;

import kd.fi.arapcommon.unittest.framework.entity.PurReceiveBillDataVo;

public final class PurReceiveBillTestHelper {
    private PurReceiveBillTestHelper() {
    }

    /** header data of a receipt bill (in local currency) to verify with payables */
    public static PurReceiveBillDataVo getPushPurInBillDataVo() {
        return new PurReceiveBillDataVo().setExchangeRate(BigDecimal.ONE);
    }
}
