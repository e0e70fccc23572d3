// Stand-in for the AR/AP common module: journal rows of settle records
package kd.fi.arapcommon.journal.convert;

import java.math.BigDecimal;

import kd.bos.dataentity.entity.DynamicObject;

public class SettleRecordPushJournalConverter extends JournalAutoConverter {

    /**
     * one row per record, on its settle date: what it settled takes the payable (AP finance bills) and the prepaid amounts
     * (pay and paid bills) of both sides down
     */
    @Override
    protected Object getValue(String journalField, DynamicObject record, DynamicObject row) {
        switch (journalField) {
            case "bizdate":
                return record.getDate("settledate");
            case "biztype":
                return record.getString("settlerelation");
            case "payableamt":
            case "localpayableamt":
                return settled(record, journalField.startsWith("local"), "ap_finapbill", null);
            case "prepaidamt":
            case "localprepaidamt":
                return settled(record, journalField.startsWith("local"), "cas_paybill", "ap_paidbill");
            default:
                return super.getValue(journalField, record, row);
        }
    }

    private static BigDecimal settled(DynamicObject record, boolean local, String entity, String entity2) {
        BigDecimal sum = BigDecimal.ZERO;
        String main = record.getString("billentity");
        if (main != null && (main.equals(entity) || main.equals(entity2))) {
            sum = sum.add(record.getBigDecimal(local ? "localtotalsettleamt" : "totalsettleamt"));
        }
        for (DynamicObject e : record.getDynamicObjectCollection("entry")) {
            String asst = e.getString("e_billentity");
            if (asst != null && (asst.equals(entity) || asst.equals(entity2))) {
                sum = sum.add(e.getBigDecimal(local ? "localsettleamt" : "settleamt"));
            }
        }
        return sum.negate();
    }
}
