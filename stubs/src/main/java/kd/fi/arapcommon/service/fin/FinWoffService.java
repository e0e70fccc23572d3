// Stand-in for the AR/AP common module: old-style write-off (冲回) bills of finance bills
package kd.fi.arapcommon.service.fin;

import kd.bos.dataentity.entity.DynamicObject;

public class FinWoffService {
    private final boolean isAr;

    public FinWoffService(boolean isAr) {
        this.isAr = isAr;
    }

    /** write-off flow: pushes the write-off bills of the audited finance bills (a later job); only bills made from business bills have any */
    public void genWoffBill(DynamicObject[] finBills) {
        if (fromBusBills(finBills)) {
            throw new UnsupportedOperationException("not yet");
        }
    }

    /** write-off flow: deletes the write-off bills of the unaudited finance bills (a later job); only bills made from business bills have any */
    public void delWoffBill(DynamicObject[] finBills) {
        if (fromBusBills(finBills)) {
            throw new UnsupportedOperationException("not yet");
        }
    }

    private boolean fromBusBills(DynamicObject[] finBills) {
        String busBill = isAr ? "ar_busbill" : "ap_busbill";
        for (DynamicObject bill : finBills) {
            if (busBill.equals(bill.getString("sourcebilltype"))) {
                return true;
            }
        }
        return false;
    }
}
