// Stand-in for the supply-chain common service (mpscmm/mscommon): records the charge-against (write-off) of source bills, an EC service
package kd.mpscmm.mscommon.stub;

import kd.bos.kdtx.common.invoke.DtxResponse;
import kd.bos.kdtx.sdk.ext.provider.BaseECService;

public class ChargeAgainstRecordImpl extends BaseECService {
    /** that application's own write-back */
    @Override
    protected DtxResponse doExecute(Object param, Object lastParam) {
        throw new UnsupportedOperationException("not yet");
    }
}
