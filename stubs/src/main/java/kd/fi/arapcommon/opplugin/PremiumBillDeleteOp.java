// Stand-in for the AR/AP common module: when premium (质保金) AP bills are deleted, their source bills get back the amounts they locked
package kd.fi.arapcommon.opplugin;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.fi.arapcommon.service.writeback.helper.PremiumWBFinBillServiceHelper;

/** the inverse of PremiumWBFinBillServiceHelper.saveWriteBack (FinApBillSaveOp), on the delete operations of AP bills */
public class PremiumBillDeleteOp extends AbstractOperationServicePlugIn {

    @Override
    public void endOperationTransaction(EndOperationTransactionArgs e) {
        List<DynamicObject> premiumBills = new ArrayList<>();
        for (DynamicObject bill : e.getDataEntities()) {
            if (bill.getBoolean("ispremium") && !bill.getBoolean("iswrittenoff") && bill.getLong("sourcebillid") != 0L) {
                premiumBills.add(bill);
            }
        }
        if (premiumBills.isEmpty()) {
            return;
        }
        PremiumWBFinBillServiceHelper.writeBackSources(premiumBills, -1);
    }
}
