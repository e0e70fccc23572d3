// Stand-in for the AR/AP common module: undoing the settlements of payment bills whose payment was cancelled
package kd.fi.arapcommon.helper;

import java.util.List;

import kd.fi.arapcommon.service.helper.SettleRecordOpHelper;

public final class CasCancelUnSettleServiceHelper {
    private CasCancelUnSettleServiceHelper() {
    }

    /** unsettles the settle records of the payment bills: whole where they are the main bill, their rows elsewhere */
    public static void cancelPay(List<Long> payBillIds) {
        SettleRecordOpHelper.unSettleByBills("cas_paybill", payBillIds);
    }
}
