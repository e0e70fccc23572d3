// Stand-in for the AR/AP common module: prepayment freeze when AP bills are audited
package kd.fi.arapcommon.service.freeze;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;

public class FinApAuditFreezeService extends AbstractFinApPrePayFreezeService {

    /** the audited AP bills themselves, those whose prepayment rows take a pay bill that is not paid yet */
    @Override
    protected DynamicObject[] getPrePayFinBills(Set<Long> finBillIds) {
        DynamicObject[] bills = BusinessDataServiceHelper.load("ap_finapbill", SELECTOR, new QFilter[]{new QFilter("id", "in", finBillIds)});
        Set<Long> payIds = new HashSet<>();
        for (DynamicObject bill : bills) {
            for (DynamicObject pre : bill.getDynamicObjectCollection("preentry")) {
                if ("cas_paybill".equals(pre.getString("y_billtype"))) {
                    payIds.add(pre.getLong("y_billid"));
                }
            }
        }
        if (payIds.isEmpty()) {
            return new DynamicObject[0];
        }
        Set<Long> unpaid = new HashSet<>();
        for (DynamicObject pay : QueryServiceHelper.query("cas_paybill", "id", new QFilter[]{new QFilter("id", "in", payIds),
                new QFilter("billstatus", "!=", "D")})) {
            unpaid.add(pay.getLong("id"));
        }
        List<DynamicObject> frozen = new ArrayList<>();
        for (DynamicObject bill : bills) {
            if (bill.getDynamicObjectCollection("preentry").stream().anyMatch(pre -> unpaid.contains(pre.getLong("y_billid")))) {
                frozen.add(bill);
            }
        }
        return frozen.toArray(new DynamicObject[0]);
    }
}
