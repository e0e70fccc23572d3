// Stand-in for the AR/AP common module: the unsettle operation of settle records: each record's settle template takes its
// amounts back off the main and assistant bills and the record goes
package kd.fi.arapcommon.opplugin;

import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.fi.arapcommon.service.helper.SettleRecordOpHelper;

public class SettleRecordUnSettleOp extends AbstractOperationServicePlugIn {

    @Override
    public void endOperationTransaction(EndOperationTransactionArgs e) {
        SettleRecordOpHelper.unSettle(e.getDataEntities());
    }
}
