// Stand-in for the AR/AP common module: write-back of prepayments to purchase orders and contracts
package kd.fi.arapcommon.helper;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.servicehelper.DispatchServiceHelper;

public final class Settle4ScmcHelper {
    private Settle4ScmcHelper() {
    }

    /**
     * writes the prepaid amounts of the rows (mainBillEntity/mainBillID, contractID, amount) back to the purchase orders
     * (scmc pm PurService) and purchase contracts (scmc conm PurConmService); an unsettle takes the amounts back
     */
    public static void writeBackPurOrderOrContract(List<Map<String, Object>> disposeParams, boolean isUnSettle) {
        if (disposeParams.isEmpty()) {
            return;
        }
        List<Map<String, Object>> orders = new ArrayList<>();
        List<Map<String, Object>> contracts = new ArrayList<>();
        for (Map<String, Object> param : disposeParams) {
            Map<String, Object> row = new HashMap<>(param);
            if (isUnSettle) {
                row.put("amount", ((BigDecimal) param.get("amount")).negate());
            }
            String entity = (String) row.get("mainBillEntity");
            if ("pm_purorderbill".equals(entity)) {
                orders.add(row);
            }
            if ("conm_purcontract".equals(entity) && id(row.get("contractID")) == 0L) {
                row.put("contractID", row.get("mainBillID"));
            }
            if (id(row.get("contractID")) != 0L) {
                contracts.add(row);
            }
        }
        if (!orders.isEmpty()) {
            DispatchServiceHelper.invokeBizService("scmc", "pm", "PurService", "WbPrePaidAmount", new Object[]{orders});
        }
        if (!contracts.isEmpty()) {
            DispatchServiceHelper.invokeBizService("scmc", "conm", "PurConmService", "WbPrePaidAmount", new Object[]{contracts});
        }
    }

    private static long id(Object v) {
        return v instanceof Number ? ((Number) v).longValue() : 0L;
    }
}
