// Stand-in for the receivable application (fi/ar): the unaudit operation of AR finance bills takes back the settlements
// (AP's and AR's) the bills take part in, once they are back to saved
package kd.fi.ar.stub;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.fi.arapcommon.service.helper.SettleRecordOpHelper;

public class FinArBillUnAuditOp extends AbstractOperationServicePlugIn {

    @Override
    public void endOperationTransaction(EndOperationTransactionArgs e) {
        List<Long> ids = new ArrayList<>();
        for (DynamicObject bill : e.getDataEntities()) {
            ids.add(bill.getLong("id"));
        }
        SettleRecordOpHelper.unSettleByBills("ar_finarbill", ids);
    }
}
