// Stand-in for the AR/AP common module: update-settle-date API; the subclass names its settle-record and init entities
package kd.fi.arapcommon.api.settle;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.arapcommon.helper.InitHelper;
import kd.fi.arapcommon.journal.JournalService;

public abstract class AbstractUpdateSettleDateService {

    protected abstract String getSettleRecordEntity();

    protected abstract String getInitEntity();

    /**
     * moves the settle records to another settle date, their journal rows with them; refuses a date before the org's current
     * period (its initialisation's current date, else its start date), where nothing may be booked any more
     */
    public void updateSettleDate(List<Long> settleRecordIds, Date settleDate) {
        DynamicObject[] records = BusinessDataServiceHelper.load(getSettleRecordEntity(), "id,billno,org,settledate",
                new QFilter[]{new QFilter("id", "in", settleRecordIds)});
        if (records.length == 0) {
            return;
        }
        for (DynamicObject record : records) {
            InitHelper init = new InitHelper(record.getLong("org.id"), getInitEntity());
            Date from = init.getCurrentDate() != null ? init.getCurrentDate() : init.getStartDate();
            if (from != null && settleDate.before(from)) {
                SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd");
                throw new KDBizException(String.format("结算记录%s的结算日期%s早于当前期间的开始日期%s。", record.getString("billno"),
                        f.format(settleDate), f.format(from)));
            }
            record.set("settledate", settleDate);
        }
        JournalService journals = new JournalService();
        journals.deleteJournals(records);
        SaveServiceHelper.save(records);
        journals.pushAndSaveJournals(BusinessDataServiceHelper.load(records[0].getDataEntityType().getName(), "",
                new QFilter[]{new QFilter("id", "in", settleRecordIds)}));
    }
}
