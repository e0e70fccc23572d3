// Stand-in for the AR/AP common module: the data AR/AP reconciles from, built when initialisation ends: journal rows of the
// opening bills it audits, the close record of the day before the start, and the opening balance
package kd.fi.arapcommon.init;

import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.arapcommon.balance.BalanceRebuildService;
import kd.fi.arapcommon.journal.JournalService;
import kd.fi.arapcommon.util.DateUtils;

public class InitReconcileService {
    private final boolean isAr;

    public InitReconcileService(boolean isAr) {
        this.isAr = isAr;
    }

    /** per init: the submitted opening bills (payables and estimates marked as opening, all paid/received bills) */
    public void rebuild(DynamicObject[] inits) {
        String app = isAr ? "ar" : "ap";
        String[] bills = isAr ? new String[]{"ar_finarbill", "ar_busbill", "ar_receivedbill"}
                : new String[]{"ap_finapbill", "ap_busbill", "ap_paidbill"};
        JournalService journalService = new JournalService();
        for (DynamicObject init : inits) {
            long orgId = init.getLong("org.id");
            for (int i = 0; i < bills.length; i++) {
                QFilter filter = new QFilter("org", "=", orgId).and(new QFilter("billstatus", "=", "B"));
                if (i < 2) {
                    filter.and(new QFilter("isperiod", "=", Boolean.TRUE));
                }
                DynamicObject[] opening = BusinessDataServiceHelper.load(bills[i], "id", filter.toArray());
                journalService.deleteJournals(opening);
                journalService.pushAndSaveJournals(opening);
            }
            Date closeDate = DateUtils.getLastDay(init.getDate("startdate"), 1);
            QFilter[] closeFilter = {new QFilter("org", "=", orgId), new QFilter("closedate", "=", closeDate)};
            if (!QueryServiceHelper.exists(app + "_closerecord", closeFilter)) {
                DynamicObject close = BusinessDataServiceHelper.newDynamicObject(app + "_closerecord");
                close.set("org", orgId);
                close.set("closedate", closeDate);
                SaveServiceHelper.save(new DynamicObject[]{close});
            }
            new BalanceRebuildService(orgId, closeDate, app).rebuild();
        }
    }
}
