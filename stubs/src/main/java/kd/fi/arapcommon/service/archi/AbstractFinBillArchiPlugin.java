// Stand-in for the AR/AP common module: archiving of finance bills; the subclass names the bill and settle-record entities
package kd.fi.arapcommon.service.archi;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public abstract class AbstractFinBillArchiPlugin {

    public abstract String getEntityKey();

    public abstract String getSettleRecordEntity();

    /**
     * of the bills the data archive offers, what it moves (entity -> ids): the audited bills that are settled up, and the
     * settle records they are the main bill or a row of
     */
    public Map<String, List<Long>> getArchiveData(DynamicObject[] bills) {
        List<Long> billIds = new ArrayList<>();
        for (DynamicObject bill : bills) {
            if ("C".equals(bill.getString("billstatus")) && "settled".equals(bill.getString("settlestatus"))) {
                billIds.add(bill.getLong("id"));
            }
        }
        List<Long> recordIds = new ArrayList<>();
        if (!billIds.isEmpty()) {
            QFilter main = new QFilter("billentity", "=", getEntityKey()).and(new QFilter("mainbillid", "in", billIds));
            QFilter asst = new QFilter("entry.e_billentity", "=", getEntityKey()).and(new QFilter("entry.billid", "in", billIds));
            for (DynamicObject record : BusinessDataServiceHelper.load(getSettleRecordEntity(), "id", new QFilter[]{main.or(asst)})) {
                recordIds.add(record.getLong("id"));
            }
        }
        Map<String, List<Long>> data = new LinkedHashMap<>();
        data.put(getEntityKey(), billIds);
        data.put(getSettleRecordEntity(), recordIds);
        return data;
    }
}
