// Stand-in for the AR/AP common module: one journal row per source bill (or per row of entryKey), field by field
package kd.fi.arapcommon.journal.convert;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.property.EntryProp;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class JournalAutoConverter extends JournalConverter {
    /** the entry whose rows each make a journal row; null: one row per bill */
    protected String entryKey;

    @Override
    public List<DynamicObject> convert(DynamicObject[] sourceBills) {
        List<DynamicObject> journals = new ArrayList<>();
        for (DynamicObject bill : sourceBills) {
            journals.addAll(convert(bill));
        }
        return journals;
    }

    protected List<DynamicObject> convert(DynamicObject sourceBill) {
        String journalType = getJournalType(sourceBill.getDataEntityType().getName());
        List<DynamicObject> rows = new ArrayList<>();
        if (entryKey == null) {
            rows.add(null);
        } else {
            rows.addAll(sourceBill.getDynamicObjectCollection(entryKey));
        }
        List<DynamicObject> journals = new ArrayList<>(rows.size());
        for (DynamicObject row : rows) {
            DynamicObject journal = BusinessDataServiceHelper.newDynamicObject(journalType);
            for (IDataEntityProperty p : journal.getDataEntityType().getProperties()) {
                if (!"id".equals(p.getName()) && !(p instanceof EntryProp)) {
                    Object value = getValue(p.getName(), sourceBill, row);
                    if (value != null) {
                        journal.set(p.getName(), value);
                    }
                }
            }
            journals.add(journal);
        }
        return journals;
    }

    /** the journal entity: ar_journal for AR bills, ap_journal otherwise */
    protected String getJournalType(String sourceEntityKey) {
        return sourceEntityKey.startsWith("ar_") ? "ar_journal" : "ap_journal";
    }

    /** the source of a journal field: the source-bill keys, else the same-named field of the row or the bill */
    protected Object getValue(String journalField, DynamicObject sourceBill, DynamicObject row) {
        switch (journalField) {
            case "sourcebillid":
                return sourceBill.getPkValue();
            case "sourcebilltype":
                return sourceBill.getDataEntityType().getName();
            case "sourceentryid":
                return row == null ? null : row.getPkValue();
            default:
                if (row != null && row.containsProperty(journalField)) {
                    return row.get(journalField);
                }
                return sourceBill.containsProperty(journalField) ? sourceBill.get(journalField) : null;
        }
    }

    /** the source-bill fields every journal row reads */
    protected Set<String> getSourceBillDefaultSelectors() {
        return new HashSet<>(Arrays.asList("id", "billno", "org", "bizdate", "currency", "basecurrency", "asstacttype", "asstact"));
    }
}
