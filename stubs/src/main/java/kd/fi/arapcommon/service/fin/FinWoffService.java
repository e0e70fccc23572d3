// Stand-in for the AR/AP common module: old-style write-off (冲回) bills of finance bills
package kd.fi.arapcommon.service.fin;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.fi.arapcommon.service.helper.BusBillServiceHelper;

public class FinWoffService {
    private final boolean isAr;

    public FinWoffService(boolean isAr) {
        this.isAr = isAr;
    }

    /** the write-off bills of the audited finance bills made from business bills: each takes the finance rows' quantities */
    public void genWoffBill(DynamicObject[] finBills) {
        DynamicObject[] fromBus = fromBusBills(finBills);
        if (fromBus.length > 0) {
            BusBillServiceHelper.getInstance().writeOff(fromBus, busEntity(), false);
        }
    }

    /** the write-off bills of the unaudited finance bills go; what they wrote off goes back to their sources */
    public void delWoffBill(DynamicObject[] finBills) {
        DynamicObject[] fromBus = fromBusBills(finBills);
        if (fromBus.length > 0) {
            BusBillServiceHelper.getInstance().deleteWriteOff(fromBus, busEntity());
        }
    }

    private String busEntity() {
        return isAr ? "ar_busbill" : "ap_busbill";
    }

    private DynamicObject[] fromBusBills(DynamicObject[] finBills) {
        List<DynamicObject> bills = new ArrayList<>();
        for (DynamicObject bill : finBills) {
            if (busEntity().equals(bill.getString("sourcebilltype"))) {
                bills.add(bill);
            }
        }
        return bills.toArray(new DynamicObject[0]);
    }
}
