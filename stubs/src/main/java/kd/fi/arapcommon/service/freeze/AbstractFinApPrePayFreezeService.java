// Stand-in for the AR/AP common module: freezes / unfreezes the prepayment amounts of AP bills; subclasses per business event
package kd.fi.arapcommon.service.freeze;

import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

public abstract class AbstractFinApPrePayFreezeService {
    protected static final String SELECTOR = "id,freezestate,planentity.e_freezestate,preentry.y_billid,preentry.y_billtype";

    /** sets the freeze state (head and plan rows) of the prepayment AP bills linked to the bills */
    public void freeze(Set<Long> billIds, boolean isFreeze) {
        if (billIds == null || billIds.isEmpty()) {
            return;
        }
        DynamicObject[] finBills = getPrePayFinBills(billIds);
        String state = isFreeze ? "freeze" : "unfreeze";
        for (DynamicObject finBill : finBills) {
            finBill.set("freezestate", state);
            for (DynamicObject plan : finBill.getDynamicObjectCollection("planentity")) {
                plan.set("e_freezestate", state);
            }
        }
        SaveServiceHelper.save(finBills);
    }

    /** the audited AP bills whose prepayment rows take these pay bills (the events of a payment) */
    protected DynamicObject[] getPrePayFinBills(Set<Long> payBillIds) {
        return BusinessDataServiceHelper.load("ap_finapbill", SELECTOR, new QFilter[]{new QFilter("preentry.y_billid", "in", payBillIds),
                new QFilter("preentry.y_billtype", "=", "cas_paybill"), new QFilter("billstatus", "=", "C")});
    }
}
