// Stand-in for the cost-accounting application (fi/cal): re-estimates costs of revalued business payables, an EC service
package kd.fi.cal.stub;

import kd.bos.kdtx.common.invoke.DtxResponse;
import kd.bos.kdtx.sdk.ext.provider.BaseECService;

public class CalBizServiceIdECService extends BaseECService {
    /** that application's own write-back */
    @Override
    protected DtxResponse doExecute(Object param, Object lastParam) {
        throw new UnsupportedOperationException("not yet");
    }
}
