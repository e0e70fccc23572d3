// Stand-in for the AR/AP common module: refuses to settle payment bills that a distributed transaction still works on
package kd.fi.arapcommon.service.helper;

import java.util.List;
import java.util.Map;

import kd.bos.exception.KDBizException;
import kd.bos.kdtx.sdk.check.TxCheckUtil;

public final class TxSettleServiceHelper {

    private TxSettleServiceHelper() {
    }

    public static void validatePayBillIsExistUnfinishedTx(List<String> payBillIds) {
        Map<String, List<String>> unfinished = TxCheckUtil.loadUnfinishedTxBusinessInfo(payBillIds);
        if (!unfinished.isEmpty()) {
            throw new KDBizException("The payment bills " + unfinished.values()
                    + " have unfinished distributed transactions, try again later.");
        }
    }
}
