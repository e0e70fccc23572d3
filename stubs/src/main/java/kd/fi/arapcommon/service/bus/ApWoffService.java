// Stand-in for the AR/AP common module: write-off (冲回) of business AP bills by the finance AP bills made from them
package kd.fi.arapcommon.service.bus;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.fi.arapcommon.service.helper.BusBillServiceHelper;

public class ApWoffService {
    /** the finance bills whose source business bills are to be written off (or back) */
    private final List<DynamicObject> woffFinBills = new ArrayList<>();

    public Set<Long> initWoffDetailInfo(DynamicObject[] finBills) {
        return collect(finBills);
    }

    public Set<Long> initUnWoffDetailInfo(DynamicObject[] finBills) {
        return collect(finBills);
    }

    /** the source business-bill ids of the bills pushed from ap_busbill */
    private Set<Long> collect(DynamicObject[] finBills) {
        woffFinBills.clear();
        Set<Long> busIds = new HashSet<>();
        for (DynamicObject bill : finBills) {
            if (!"ap_busbill".equals(bill.getString("sourcebilltype"))) {
                continue;
            }
            woffFinBills.add(bill);
            for (DynamicObject entry : bill.getDynamicObjectCollection("detailentry")) {
                long srcId = entry.getLong("e_sourcebillid");
                if (srcId != 0) {
                    busIds.add(srcId);
                }
            }
        }
        return busIds;
    }

    /** whole-bill write-off (新业务结构整单冲回) of the collected finance bills' source business bills: all they have left */
    public void genWoffBill() {
        if (!woffFinBills.isEmpty()) {
            BusBillServiceHelper.getInstance().writeOff(woffFinBills.toArray(new DynamicObject[0]), "ap_busbill", true);
        }
    }

    /** the write-off bills of the finance bills go; what they wrote off goes back to the source business bills */
    public void delWoffBill(DynamicObject[] finBills, Set<Long> srcBusIds) {
        if (srcBusIds != null && !srcBusIds.isEmpty()) {
            BusBillServiceHelper.getInstance().deleteWriteOff(finBills, "ap_busbill");
        }
    }

    /** whole-bill write-off of the finance bills' source business bills (the write-off flow above) */
    public void wholeWoffBill(DynamicObject[] finBills, String woffRuleId) {
        initWoffDetailInfo(finBills);
        genWoffBill();
    }

    /** deletes the whole-bill write-offs of the finance bills again */
    public void wholeDelWoffBill(DynamicObject[] finBills) {
        delWoffBill(finBills, initUnWoffDetailInfo(finBills));
    }
}
