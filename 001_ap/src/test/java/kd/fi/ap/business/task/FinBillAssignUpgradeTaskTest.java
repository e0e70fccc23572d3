/*
 * Checks a one-off upgrade task that is run once with an empty parameter map. On recent audited
 * payables whose detail rows mix positive and negative totals, it must spread the header's
 * invoiced amount over the rows, leave an old payable as saved, and delete one schedule row.
 * payable builds and saves each bill from JSON text. assertRows reloads the stored bill and
 * compares every row's invoiced and uninvoiced amounts.
 */
package kd.fi.ap.business.task;

import static org.junit.Assert.assertEquals;

import java.math.BigDecimal;
import java.time.LocalDate;
import java.util.Collections;

import org.junit.Test;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.host.Store;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.ap.TestData;

/** the one-off repair of invoiced amounts on payables whose rows have both signs, then the task's schedule goes */
public class FinBillAssignUpgradeTaskTest {

    /**
     * Saves an audited (status C) payable dated daysAgo before today. The header uninvoiced amount
     * is the given value. Each row starts fully uninvoiced: invoiced 0 and uninvoiced equal to its
     * own total.
     */
    private static DynamicObject payable(String billno, int daysAgo, int total, int uninvoiced, int... rows) {
        StringBuilder json = new StringBuilder(String.format("{billno:'%s',billstatus:'C',bizdate:'%s',pricetaxtotal:%d,uninvoicedamt:%d,"
                + "detailentry:[", billno, LocalDate.now().minusDays(daysAgo), total, uninvoiced));
        for (int row : rows) {
            json.append(String.format("{e_pricetaxtotal:%d,e_invoicedamt:0,e_uninvoicedamt:%d},", row, row));
        }
        DynamicObject bill = TestData.of("ap_finapbill", json.append("]}").toString());
        SaveServiceHelper.save(new DynamicObject[]{bill});
        return bill;
    }

    @Test
    public void recentPayablesWithRowsOfBothSignsTakeTheirInvoicedAmountOnRowsAndTheScheduleIsDeleted() {
        // The header is 100 with 30 uninvoiced, so 70 is invoiced. The expected rows are 120/30
        // and -50/0, and their invoiced amounts sum back to 70 (120 - 50). The negative bill
        // mirrors this: -60 invoiced becomes -110 + 50.
        DynamicObject positive = payable("K5T-1", 5, 100, 30, 150, -50);
        DynamicObject negative = payable("K5T-2", 5, -100, -40, -150, 50);
        // Dated 200 days back, so the rows of this payable are expected to keep their saved 0/150
        // and 0/-50.
        DynamicObject old = payable("K5T-3", 200, 100, 30, 150, -50);
        // A schedule row with this fid is put in place so the assertion at the end can show the
        // task deleted it.
        Store.get().execute("insert into t_sch_schedule(fid, fnumber, fstatus) values ('2QDILCZJKSZU', 'K5T', '1')");

        new FinBillAssignUpgradeTask().execute(RequestContext.get(), Collections.emptyMap());

        assertRows(positive, "120/30", "-50/0");
        assertRows(negative, "-110/-40", "50/0");
        assertRows(old, "0/150", "0/-50");
        assertEquals(0, Store.get().select("select fid from t_sch_schedule where fid = '2QDILCZJKSZU'").size());
    }

    /** invoiced/uninvoiced of each row */
    private static void assertRows(DynamicObject bill, String... rows) {
        // Loads again from the store rather than reading the in-memory bill, so the task's writes
        // are what gets checked.
        DynamicObjectCollection entry = BusinessDataServiceHelper.loadSingle(bill.getPkValue(), "ap_finapbill").getDynamicObjectCollection("detailentry");
        for (int i = 0; i < rows.length; i++) {
            String[] amounts = rows[i].split("/");
            // compareTo ignores scale, so 120 equals 120.00. The row's expected text doubles as
            // the failure message.
            assertEquals(rows[i], 0, new BigDecimal(amounts[0]).compareTo(entry.get(i).getBigDecimal("e_invoicedamt")));
            assertEquals(rows[i], 0, new BigDecimal(amounts[1]).compareTo(entry.get(i).getBigDecimal("e_uninvoicedamt")));
        }
    }
}
