// Stand-in for the purchase application (scm/pur): generic purchase bill service
package kd.scm.pur.stub;

import java.util.List;
import java.util.Map;

import kd.bos.host.Store;

public class IBillGenericService {
    /** whether supplier collaboration (CQ) is configured: the purchase parameter cqconfig */
    public Boolean isCQConfig() {
        List<Map<String, Object>> rows = Store.get().select("SELECT fvalue FROM t_pur_param WHERE fkey = 'cqconfig'");
        return !rows.isEmpty() && "1".equals(rows.get(0).get("fvalue"));
    }

    /** source entity -> (source bill id -> row ids): purchasing drops the invoice rows it keeps for those rows */
    public Object updatePurInvoiceEntry(Map<String, ?> deleted) {
        for (Map.Entry<String, ?> entity : deleted.entrySet()) {
            for (Map.Entry<?, ?> bill : ((Map<?, ?>) entity.getValue()).entrySet()) {
                for (Object entryId : (List<?>) bill.getValue()) {
                    Store.get().execute("DELETE FROM t_pur_invoiceentry WHERE fentity = ? AND fbillid = ? AND fentryid = ?",
                            entity.getKey(), bill.getKey(), entryId);
                }
            }
        }
        return null;
    }
}
