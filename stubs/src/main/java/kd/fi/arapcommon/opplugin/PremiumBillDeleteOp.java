// Stand-in for the AR/AP common module: when premium (质保金) AP bills are deleted, their source bills get back the amounts they locked
package kd.fi.arapcommon.opplugin;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.arapcommon.service.helper.FinApBillHandleHelper;
import kd.fi.arapcommon.service.writeback.helper.PremiumWBFinBillServiceHelper;

/** the inverse of PremiumWBFinBillServiceHelper.saveWriteBack (FinApBillSaveOp), on the delete operations of AP bills */
public class PremiumBillDeleteOp extends AbstractOperationServicePlugIn {

    @Override
    public void endOperationTransaction(EndOperationTransactionArgs e) {
        List<DynamicObject> premiumBills = new ArrayList<>();
        List<Long> sourceIds = new ArrayList<>();
        for (DynamicObject bill : e.getDataEntities()) {
            if (bill.getBoolean("ispremium") && !bill.getBoolean("iswrittenoff") && bill.getLong("sourcebillid") != 0L) {
                premiumBills.add(bill);
                sourceIds.add(bill.getLong("sourcebillid"));
            }
        }
        if (premiumBills.isEmpty()) {
            return;
        }
        Map<Long, DynamicObject> sources = new HashMap<>();
        for (DynamicObject source : BusinessDataServiceHelper.load(billEntityType.getName(), String.join(",",
                FinApBillHandleHelper.getLockWBSelector()), new QFilter[]{new QFilter("id", "in", sourceIds)})) {
            sources.put(source.getLong("id"), source);
        }
        for (DynamicObject premiumBill : premiumBills) {
            DynamicObject source = sources.get(premiumBill.getLong("sourcebillid"));
            if (source != null) {
                PremiumWBFinBillServiceHelper.inverseWriteBack(source, premiumBill);
            }
        }
        SaveServiceHelper.save(sources.values().toArray(new DynamicObject[0]));
    }
}
