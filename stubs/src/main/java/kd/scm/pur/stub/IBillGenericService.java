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

    /** tells purchasing which AP rows were deleted per source bill: purchase's write-back flow */
    public Object updatePurInvoiceEntry(Map<String, ?> deleted) {
        throw new UnsupportedOperationException("not yet");
    }
}
