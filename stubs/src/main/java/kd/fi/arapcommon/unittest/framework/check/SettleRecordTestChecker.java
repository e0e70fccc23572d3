// Stand-in for the AR/AP common module: assertions on settle records and their journals
package kd.fi.arapcommon.unittest.framework.check;

import java.math.BigDecimal;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.unittest.framework.KDAssert;
import kd.fi.arapcommon.unittest.framework.helper.SettleRecordTestHelper;

public final class SettleRecordTestChecker {
    private SettleRecordTestChecker() {
    }

    public static void checkNotExist(Long[] mainIds, Long[] asstIds, boolean isAr) {
        KDAssert.assertEquals("settle records left", 0, SettleRecordTestHelper.loadData(mainIds, asstIds, isAr).length);
    }

    public static void checkSettleAmt(DynamicObject record, BigDecimal settleAmt) {
        Checks.amounts(record, new String[]{"totalsettleamt"}, settleAmt);
    }

    public static void checkSwapL(DynamicObject record, BigDecimal swapPL) {
        Checks.amounts(record, new String[]{"swappl"}, swapPL);
    }

    /** every settle record between the bills has its journal */
    public static void checkJournal(Long[] mainIds, Long[] asstIds, boolean isAr) {
        DynamicObject[] records = records(mainIds, asstIds, isAr);
        for (DynamicObject record : records) {
            journal(record);
        }
    }

    public static void checkSettleAmtAndJournal(Long[] mainIds, Long[] asstIds, boolean isAr) {
        checkSettleAmtAndJournal(records(mainIds, asstIds, isAr));
    }

    /** the rows of each record add up to its settled total, and each record has its journal */
    public static void checkSettleAmtAndJournal(DynamicObject[] records) {
        for (DynamicObject record : records) {
            BigDecimal rows = BigDecimal.ZERO;
            for (DynamicObject row : record.getDynamicObjectCollection("entry")) {
                rows = rows.add(row.getBigDecimal("settleamt"));
            }
            KDAssert.assertEquals("settled rows of record " + record.getPkValue() + ": " + rows, 0,
                    rows.abs().compareTo(record.getBigDecimal("totalsettleamt").abs()));
            journal(record);
        }
    }

    private static DynamicObject[] records(Long[] mainIds, Long[] asstIds, boolean isAr) {
        DynamicObject[] records = SettleRecordTestHelper.loadData(mainIds, asstIds, isAr);
        KDAssert.assertEquals("settle records exist", true, records.length > 0);
        return records;
    }

    private static void journal(DynamicObject record) {
        String entity = record.getDataEntityType().getName();
        KDAssert.assertEquals("journal of settle record " + record.getPkValue(), true,
                QueryServiceHelper.exists(entity.startsWith("ar_") ? "ar_journal" : "ap_journal", new QFilter[]{
                        new QFilter("sourcebilltype", "=", entity), new QFilter("sourcebillid", "=", record.getPkValue())}));
    }
}
