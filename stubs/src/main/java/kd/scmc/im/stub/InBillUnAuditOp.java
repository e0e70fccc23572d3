// Stand-in for the inventory application (scmc/im): unaudit plug-in of its in-stock and receipt bills, which has AP take back their verification
package kd.scmc.im.stub;

import java.util.Arrays;

import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.bos.servicehelper.DispatchServiceHelper;

public class InBillUnAuditOp extends AbstractOperationServicePlugIn {
    /** AP unverifies every verify record of the bills (writing the quantities back) in the unaudit's transaction, after the bills are saved */
    @Override
    public void endOperationTransaction(EndOperationTransactionArgs e) {
        Object[] ids = Arrays.stream(e.getDataEntities()).map(bill -> bill.getPkValue()).toArray();
        if (ids.length > 0) {
            DispatchServiceHelper.invokeBizService("fi", "ap", "ApPurAutoVerifyService", "unAutoVerifyByEntity",
                    new Object[]{ids, billEntityType.getName()});
        }
    }
}
