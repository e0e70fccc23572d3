// Stand-in for the cost-accounting application (fi/cal): vouchers of the cost bills behind AP bills
package kd.fi.cal.stub;

public class CalApBill2StdBillVoucherService {
    /** caches the cost vouchers of the given AP/bus bills and returns the cache id: cost accounting's own business */
    public String getDataSetCacheId(Object apAndBusBillIds) {
        throw new UnsupportedOperationException("not yet");
    }
}
