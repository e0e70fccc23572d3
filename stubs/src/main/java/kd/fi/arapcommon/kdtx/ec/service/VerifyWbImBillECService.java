// Stand-in for the AR/AP common module: EC service that writes verification back to inventory bills (subclass invokes)
package kd.fi.arapcommon.kdtx.ec.service;

import kd.bos.kdtx.common.invoke.CommonDtxResponse;
import kd.bos.kdtx.common.invoke.DtxResponse;
import kd.bos.kdtx.sdk.ext.provider.BaseECService;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

public abstract class VerifyWbImBillECService extends BaseECService {

    protected final Log logger = LogFactory.getLog(getClass());

    protected abstract void invoke(Object param, Object lastParam);

    @Override
    protected DtxResponse doExecute(Object param, Object lastParam) throws Exception {
        invoke(param, lastParam);
        return new CommonDtxResponse();
    }
}
