// Stand-in for the AR/AP common module: write-back of transfer (转付) bills onto their source AP bills
package kd.fi.arapcommon.service.writeback.helper;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.fi.arapcommon.service.helper.SettleBills;

public final class ApTransferWBFinBillServiceHelper {

    private ApTransferWBFinBillServiceHelper() {
    }

    /** locks the transferred amounts on the source rows (their plan rows follow) */
    public static void directWriteBack(DynamicObject[] sourceBills, List<DynamicObject> transferBills) {
        SettleBills.lock("ap_finapbill", amounts(sourceBills, transferBills), 1);
    }

    /** releases them when the transfer bills go */
    public static void inverseWriteBack(DynamicObject[] sourceBills, List<DynamicObject> transferBills) {
        SettleBills.lock("ap_finapbill", amounts(sourceBills, transferBills), -1);
    }

    /** {source bill, source row, amount} of each transfer row made from one of the source bills */
    private static List<Object[]> amounts(DynamicObject[] sourceBills, List<DynamicObject> transferBills) {
        Set<Long> sourceIds = new HashSet<>();
        for (DynamicObject bill : sourceBills) {
            sourceIds.add(bill.getLong("id"));
        }
        List<Object[]> amounts = new ArrayList<>();
        for (DynamicObject transferBill : transferBills) {
            for (DynamicObject row : transferBill.getDynamicObjectCollection("detailentry")) {
                if (sourceIds.contains(row.getLong("e_sourcebillid"))) {
                    amounts.add(new Object[]{row.getLong("e_sourcebillid"), row.getLong("e_sourcebillentryid"),
                            row.getBigDecimal("e_pricetaxtotal")});
                }
            }
        }
        return amounts;
    }
}
