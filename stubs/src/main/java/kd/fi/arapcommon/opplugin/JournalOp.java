// Stand-in for the AR/AP common module: its plug-in on the audit and unaudit of AR/AP bills: an audited bill gets its journal
// rows (the app's converter), an unaudited one loses them
package kd.fi.arapcommon.opplugin;

import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.fi.arapcommon.journal.JournalService;

public class JournalOp extends AbstractOperationServicePlugIn {

    @Override
    public void endOperationTransaction(EndOperationTransactionArgs e) {
        JournalService journals = new JournalService();
        journals.deleteJournals(e.getDataEntities());
        if ("audit".equals(operateMeta.get("type"))) {
            journals.pushAndSaveJournals(e.getDataEntities());
        }
    }
}
