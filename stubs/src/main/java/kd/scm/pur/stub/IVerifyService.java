// Stand-in for the purchase application (scm/pur): writes verification back onto collaborative purchase bills, an EC service
package kd.scm.pur.stub;

import java.math.BigDecimal;
import java.util.List;
import java.util.Map;

import kd.bos.host.Store;
import kd.bos.kdtx.common.CommonParam;
import kd.bos.kdtx.common.invoke.CommonDtxResponse;
import kd.bos.kdtx.common.invoke.DtxResponse;
import kd.bos.kdtx.sdk.ext.provider.BaseECService;

public class IVerifyService extends BaseECService {
    /** adds (isverify) or takes off the verified quantities of the dispose rows on purchase's copy of the in-stock rows */
    @Override
    protected DtxResponse doExecute(Object param, Object lastParam) {
        CommonParam p = (CommonParam) param;
        boolean verify = Boolean.TRUE.equals(p.get("isverify"));
        for (Object o : (List<?>) p.get("disposelist")) {
            Map<?, ?> row = (Map<?, ?>) o;
            BigDecimal qty = (BigDecimal) row.get("verifyqty");
            BigDecimal baseQty = (BigDecimal) row.get("verifybaseqty");
            if (!verify) {
                qty = qty.negate();
                baseQty = baseQty.negate();
            }
            Object entryId = row.get("entrypk");
            if (Store.get().select("SELECT fentryid FROM t_pur_verifyentry WHERE fentryid = ?", entryId).isEmpty()) {
                Store.get().execute("INSERT INTO t_pur_verifyentry (fentity, fbillid, fentryid, fverifyqty, fverifybaseqty, freconciled)"
                        + " VALUES (?, ?, ?, 0, 0, '0')", row.get("entity"), row.get("pk"), entryId);
            }
            Store.get().execute("UPDATE t_pur_verifyentry SET fverifyqty = fverifyqty + ?, fverifybaseqty = fverifybaseqty + ?"
                    + " WHERE fentryid = ?", qty, baseQty, entryId);
        }
        return new CommonDtxResponse();
    }
}
