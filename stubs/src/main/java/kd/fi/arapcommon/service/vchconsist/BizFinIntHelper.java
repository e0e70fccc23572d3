// Stand-in for the AR/AP common module: bill/voucher consistency with the accounting platform
package kd.fi.arapcommon.service.vchconsist;

import java.util.Set;

public class BizFinIntHelper {

    /** the accounting platform's rollback of a voucher request for the bills (another application's service, a later job) */
    public void doReverseByReqId(String requestId, Set<Long> billIds) {
        throw new UnsupportedOperationException("not yet");
    }
}
