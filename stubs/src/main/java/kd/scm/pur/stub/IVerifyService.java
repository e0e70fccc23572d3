// Stand-in for the purchase application (scm/pur): writes verification back onto collaborative purchase bills, an EC service
package kd.scm.pur.stub;

import kd.bos.kdtx.common.invoke.DtxResponse;
import kd.bos.kdtx.sdk.ext.provider.BaseECService;

public class IVerifyService extends BaseECService {
    /** that application's own write-back */
    @Override
    protected DtxResponse doExecute(Object param, Object lastParam) {
        throw new UnsupportedOperationException("not yet");
    }
}
