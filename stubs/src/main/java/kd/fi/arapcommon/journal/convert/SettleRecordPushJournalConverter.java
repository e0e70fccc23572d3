// Stand-in for the AR/AP common module: journal rows of settle records
package kd.fi.arapcommon.journal.convert;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.arapcommon.enums.SettleRelationEnum;
import kd.fi.arapcommon.service.helper.SettleBills;

public class SettleRecordPushJournalConverter extends JournalAutoConverter {
    // relations whose assistant bills (transfer, premium bills) keep what they settle: only the main side settles
    private static final List<String> MAIN_ONLY = Arrays.asList(SettleRelationEnum.PAYTRANS.getValue(),
            SettleRelationEnum.PREMSETTLE.getValue());

    /**
     * one row per side of the record, on its settle date: what a side settled takes the payable (AP finance bills) or the
     * prepaid amount (pay and paid bills) of its own bill's partner down, in the bill's currency and base currency
     */
    @Override
    protected List<DynamicObject> convert(DynamicObject record) {
        List<DynamicObject> journals = new ArrayList<>();
        side(journals, record, record.getString("billentity"), record.getLong("mainbillid"), record.get("currency"),
                record.getBigDecimal("totalsettleamt"), record.getBigDecimal("localtotalsettleamt"));
        if (!MAIN_ONLY.contains(record.getString("settlerelation"))) {
            for (DynamicObject e : record.getDynamicObjectCollection("entry")) {
                side(journals, record, e.getString("e_billentity"), e.getLong("billid"), e.get("currency"),
                        e.getBigDecimal("settleamt"), e.getBigDecimal("localsettleamt"));
            }
        }
        return journals;
    }

    private void side(List<DynamicObject> journals, DynamicObject record, String entity, long billId, Object currency,
            BigDecimal amt, BigDecimal local) {
        String field = "ap_finapbill".equals(entity) ? "payableamt"
                : "cas_paybill".equals(entity) || "ap_paidbill".equals(entity) ? "prepaidamt" : null;
        DynamicObject bill = field == null ? null : BusinessDataServiceHelper.loadSingle(billId, entity);
        if (bill == null) {
            return;
        }
        DynamicObject journal = super.convert(record).get(0);
        Object[] partner = SettleBills.partner(bill);
        journal.set("asstacttype", partner[0]);
        journal.set("asstact", partner[1]);
        journal.set("currency", currency);
        journal.set("basecurrency", bill.get("basecurrency"));
        journal.set(field, amt.negate());
        journal.set("local" + field, local.negate());
        journals.add(journal);
    }

    @Override
    protected Object getValue(String journalField, DynamicObject record, DynamicObject row) {
        switch (journalField) {
            case "bizdate":
                return record.getDate("settledate");
            case "biztype":
                return record.getString("settlerelation");
            default:
                return super.getValue(journalField, record, row);
        }
    }
}
