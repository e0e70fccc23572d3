// Stand-in for the AR/AP common module: old-style write-off (冲回) bills of finance bills
package kd.fi.arapcommon.service.fin;

import kd.bos.dataentity.entity.DynamicObject;

public class FinWoffService {
    private final boolean isAr;

    public FinWoffService(boolean isAr) {
        this.isAr = isAr;
    }

    /** write-off flow: pushes the write-off bills of the audited finance bills (a later job) */
    public void genWoffBill(DynamicObject[] finBills) {
        throw new UnsupportedOperationException("not yet");
    }

    /** write-off flow: deletes the write-off bills of the unaudited finance bills (a later job); bills not made from business bills have none */
    public void delWoffBill(DynamicObject[] finBills) {
        for (DynamicObject bill : finBills) {
            if ((isAr ? "ar_busbill" : "ap_busbill").equals(bill.getString("sourcebilltype"))) {
                throw new UnsupportedOperationException("not yet");
            }
        }
    }
}
