// Stand-in for the Cosmic platform: an EC (eventual consistency) service of a distributed transaction
package kd.bos.kdtx.sdk.ext.provider;

import java.util.Map;

import kd.bos.kdtx.common.CommonParam;
import kd.bos.kdtx.common.invoke.DtxResponse;

public abstract class BaseECService {
    protected abstract DtxResponse doExecute(Object param, Object lastParam) throws Exception;

    /** how the transaction runner calls the service; a plain map (e.g. from JSON) is taken as the CommonParam */
    public DtxResponse execute(Object param, Object lastParam) throws Exception {
        Object p = param;
        if (param instanceof Map && !(param instanceof CommonParam)) {
            CommonParam common = new CommonParam();
            ((Map<?, ?>) param).forEach((k, v) -> common.put(String.valueOf(k), v));
            p = common;
        }
        return doExecute(p, lastParam);
    }
}
