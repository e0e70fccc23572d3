// Stand-in for the cost-accounting application (fi/cal): voucher write-back onto cost records
package kd.fi.cal.stub;

public class VoucherWriteBackService {
    /** writes voucher ids of AP bills back onto cost records: cost accounting's write-back flow */
    public Object batchFiApWriteBack(String operation, Object billIds, Object voucherIds) {
        throw new UnsupportedOperationException("not yet");
    }
}
