// Stand-in for the AR/AP common module: unsettles a bill that is being written off (its settle records as main or assistant)
package kd.fi.arapcommon.service;

import java.util.Date;

public class WriteOffUnSettleService {
    private final long srcBillId;
    private final Date bookDate;
    private final boolean isAr;

    public WriteOffUnSettleService(long srcBillId, Date bookDate, boolean isAr) {
        this.srcBillId = srcBillId;
        this.bookDate = bookDate;
        this.isAr = isAr;
    }

    /** settlement engine: red-offsets the source bill's settlements at the book date (a later job) */
    public void unSettle() {
        throw new UnsupportedOperationException("not yet");
    }
}
