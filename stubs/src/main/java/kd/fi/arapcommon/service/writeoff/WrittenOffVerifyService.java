// Stand-in for the AR/AP common module: red/blue verification when bills are written off (转销); the subclass unverifies and verifies
package kd.fi.arapcommon.service.writeoff;

import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.fi.arapcommon.vo.RedVerifyRecordParam;

public abstract class WrittenOffVerifyService {
    /** the verify-record entity, e.g. ap_verifyrecord */
    public String verifyRecordEntity;

    protected abstract void unVerify(DynamicObject[] verifyRecords, boolean isRedVerifyRecord);

    protected abstract void autoVerifyById(String billEntityKey, List<Long> mains, List<Long> assts, boolean isReturnBill);

    /** verification engine: red verify records for the written-off bills (a later job) */
    public Map<String, Object> finGenerateRedVerifyRecord(RedVerifyRecordParam param, String billEntityKey) {
        throw new UnsupportedOperationException("not yet");
    }

    /** verification engine: red-unverify the originals and verify the write-off bills (a later job) */
    public void finWrittenOffVerify(RedVerifyRecordParam param, String billEntityKey, boolean isReturnBill) {
        throw new UnsupportedOperationException("not yet");
    }

    /** verification engine: rolls back the red verify records (a later job) */
    public void redVerifyRecordRollBack(Map<String, Object> rollBackMap) {
        throw new UnsupportedOperationException("not yet");
    }

    /** verification engine: rolls back a written-off verification (a later job) */
    public void writtenOffVerifyRollBack(Map<String, Object> rollBackMap) {
        throw new UnsupportedOperationException("not yet");
    }
}
