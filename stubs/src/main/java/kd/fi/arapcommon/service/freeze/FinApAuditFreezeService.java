// Stand-in for the AR/AP common module: prepayment freeze when AP bills are audited
package kd.fi.arapcommon.service.freeze;

import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class FinApAuditFreezeService extends AbstractFinApPrePayFreezeService {

    /** only AP bills that take prepayments (rows of their pre-payment entry) have prepayments to freeze */
    @Override
    public void freeze(Set<Long> billIds, boolean isFreeze) {
        for (DynamicObject bill : BusinessDataServiceHelper.load("ap_finapbill", "id,preentry.y_billid",
                new QFilter[]{new QFilter("id", "in", billIds)})) {
            if (!bill.getDynamicObjectCollection("preentry").isEmpty()) {
                super.freeze(billIds, isFreeze);
                return;
            }
        }
    }
}
