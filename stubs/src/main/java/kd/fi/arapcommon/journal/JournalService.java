// Stand-in for the AR/AP common module: journal rows of bills (ap_journal / ar_journal), made by the app's converters
package kd.fi.arapcommon.journal;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.Services;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.arapcommon.journal.convert.JournalConvertFactory;
import kd.fi.arapcommon.journal.convert.JournalConverter;

public class JournalService {

    /** converts the bills (all of one entity) with the converter that the registered factory gives, and saves the rows */
    public void pushAndSaveJournals(DynamicObject[] bills) {
        if (bills == null || bills.length == 0) {
            return;
        }
        String entity = bills[0].getDataEntityType().getName();
        JournalConvertFactory factory = (JournalConvertFactory) Services.get("arapcommon.journalConvertFactory");
        JournalConverter converter = factory.getConverter(entity);
        if (converter == null) {
            return;
        }
        List<DynamicObject> journals = converter.convert(bills);
        if (!journals.isEmpty()) {
            SaveServiceHelper.save(journals.toArray(new DynamicObject[0]));
        }
    }

    public void deleteJournals(DynamicObject[] bills) {
        if (bills == null || bills.length == 0) {
            return;
        }
        List<Object> ids = new ArrayList<>(bills.length);
        for (DynamicObject bill : bills) {
            ids.add(bill.getPkValue());
        }
        deleteJournals(bills[0].getDataEntityType().getName(), ids.toArray());
    }

    /** deletes the journal rows made from those bills */
    public void deleteJournals(String entity, Object[] billIds) {
        String journal = entity.startsWith("ar_") ? "ar_journal" : "ap_journal";
        DeleteServiceHelper.delete(journal, new QFilter[]{new QFilter("sourcebilltype", "=", entity),
                new QFilter("sourcebillid", "in", billIds)});
    }
}
