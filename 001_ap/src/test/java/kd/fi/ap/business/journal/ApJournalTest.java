/*
 * Tests that auditing AP bills writes their journal rows and unauditing removes them. The test
 * makes base data by number and an AP init with initialisation finished. It builds two payables
 * and a paid bill, and runs save, submit and audit on all of them. It then reads the journal rows
 * by source bill id, checks the payable and prepaid amounts and the supplier, unaudits one
 * payable, and counts the rows that remain for each bill.
 */
package kd.fi.ap.business.journal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.math.BigDecimal;

import org.junit.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.ap.TestData;

/** audited AP bills get their journal rows through the app's converters, unaudited ones lose them */
public class ApJournalTest {

    private static DynamicObject payable(String billno, int amount) {
        // One amount fills every total of the header and the single detail row, so the format
        // string takes the bill number and eight copies of it.
        return TestData.of("ap_finapbill", String.format("{billno:'%s',billtypeid:'J1T-PUR',org:'J1T-ORG',bizdate:'2026-03-02',"
                + "asstacttype:'bd_supplier',asstact:'J1T-SUP',currency:'J1T-CNY',basecurrency:'J1T-CNY',exchangerate:1,"
                + "pricetaxtotal:%d,pricetaxtotalbase:%d,amount:%d,uninvoicedamt:%d,detailentry:[{e_amount:%d,e_pricetaxtotal:%d,"
                + "e_pricetaxtotalbase:%d,e_uninvoicedamt:%d}]}", billno, amount, amount, amount, amount, amount, amount, amount, amount));
    }

    @Test
    public void auditOfTwoPayablesAndAPaidBillGivesTheirJournalRowsAndUnauditTakesThemAway() {
        TestData.base("bos_org", "J1T-ORG");
        TestData.base("bd_supplier", "J1T-SUP");
        TestData.base("bd_currency", "J1T-CNY");
        TestData.base("bos_billtype", "J1T-PUR");
        TestData.base("cas_paymentbilltype", "J1T-PT");
        // The init is saved directly, not through an operation, with initialisation finished and a
        // standard currency set.
        SaveServiceHelper.save(new DynamicObject[]{TestData.of("ap_init",
                "{org:'J1T-ORG',startdate:'2026-01-01',currentdate:'2026-03-01',standardcurrency:'J1T-CNY',isfinishinit:true}")});
        DynamicObject first = payable("J1T-FIN-1", 300);
        DynamicObject second = payable("J1T-FIN-2", 100);
        DynamicObject paid = TestData.of("ap_paidbill", "{billno:'J1T-PAID-1',org:'J1T-ORG',bizdate:'2026-03-05',asstacttype:'bd_supplier',"
                + "asstact:'J1T-SUP',payeetype:'bd_supplier',payee:'J1T-SUP',currency:'J1T-CNY',paymenttype:'J1T-PT',actpayamt:40,localamt:40}");
        // Each step runs on both payables in one call before the paid bill, and a step runs only
        // once the previous one has succeeded.
        for (String op : new String[]{"save", "submit", "audit"}) {
            assertTrue(TestData.operate(op, "ap_finapbill", first, second).isSuccess());
            assertTrue(TestData.operate(op, "ap_paidbill", paid).isSuccess());
        }

        // compareTo is used so differences in scale, such as 300 against 300.00, do not fail the
        // check.
        assertEquals(0, new BigDecimal("300").compareTo(journal(first).getBigDecimal("payableamt")));
        assertEquals(0, new BigDecimal("100").compareTo(journal(second).getBigDecimal("payableamt")));
        assertEquals(0, new BigDecimal("40").compareTo(journal(paid).getBigDecimal("prepaidamt")));
        assertEquals("J1T-SUP", journal(first).getString("asstact.number"));

        assertTrue(TestData.operate("unaudit", "ap_finapbill", second).isSuccess());
        // After the unaudit the second payable has no journal rows left, while the first still has
        // exactly one.
        assertEquals(0, QueryServiceHelper.query("ap_journal", "id", filter(second)).size());
        assertEquals(1, QueryServiceHelper.query("ap_journal", "id", filter(first)).size());
    }

    private static QFilter[] filter(DynamicObject bill) {
        return new QFilter[]{new QFilter("sourcebillid", "=", bill.getPkValue())};
    }

    private static DynamicObject journal(DynamicObject bill) {
        // queryOne reads the journal row of the bill by source id, with the amounts and the
        // supplier's number.
        return QueryServiceHelper.queryOne("ap_journal", "payableamt,prepaidamt,asstact.number", filter(bill));
    }
}
