// Stand-in for the cost-accounting application (fi/cal): re-estimates costs of revalued business payables, an EC service
package kd.fi.cal.stub;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import kd.bos.kdtx.common.CommonParam;
import kd.bos.kdtx.common.invoke.DtxResponse;
import kd.bos.kdtx.sdk.ext.provider.BaseECService;

public class CalBizServiceIdECService extends BaseECService {
    /** REESTIMATE (ApBusBillAuditOp): the audited revaluation bills ("bizBillIds" of "entityName") get their cost estimate bills */
    @Override
    protected DtxResponse doExecute(Object param, Object lastParam) {
        CommonParam p = (CommonParam) param;
        if (!"REESTIMATE".equals(p.getString("actionName"))) {
            throw new IllegalArgumentException("No cost-accounting action " + p.getString("actionName"));
        }
        List<Long> ids = new ArrayList<>();
        for (Object id : (Collection<?>) p.get("bizBillIds")) {
            ids.add(((Number) id).longValue());
        }
        CostEstimateBills.record(p.getString("entityName"), ids);
        return new DtxResponse();
    }
}
