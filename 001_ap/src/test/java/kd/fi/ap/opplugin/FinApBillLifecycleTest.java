/*
 * Drives the finance payable bill through submit, audit, unaudit, unsubmit, assign, write-off and
 * delete against a running platform, and checks what each step leaves on the bill and on the bills
 * around it. Those are premium bills, pay and paid bills, invoices, business bills and AR bills.
 * Each test passes a short prefix p from which the org, supplier, currency, material and unit
 * numbers are derived, for example LA-ORG and LA-SUP. savedBill builds the common two-row bill of
 * 300, audited runs submit before audit, and premiumOf, arBillOf, locked and unwoff read back the
 * results. Reloading between steps is needed, because operations run on stored keys and not on the
 * objects held by the test.
 */
package kd.fi.ap.opplugin;

import static kd.fi.ap.InvoiceTestData.assertOk;
import static kd.fi.ap.InvoiceTestData.errors;
import static kd.fi.ap.InvoiceTestData.reload;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.math.BigDecimal;

import org.junit.Test;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.fi.ap.InvoiceTestData;
import kd.fi.ap.TestData;
import kd.fi.arapcommon.helper.BOTPHelper;

/** the finance AP bill from submit to delete and its coordination with AR; FinApBillSaveOpTest covers its save */
public class FinApBillLifecycleTest {

    /** a saved bill of two rows (200 + 100) as the entry form fills it; premium rate in percent, 0 for none */
    private static DynamicObject savedBill(String p, String supplier, int premiumRate) {
        // Both rows share this fragment, so each row carries the same premium rate as the head.
        String row = "material:'" + p + "-MAT',measureunit:'" + p + "-PCS',e_baseunit:'" + p + "-PCS',e_premiumrate:" + premiumRate;
        // Every amount is kept consistent. The head totals are 300, which is 200 + 100 from the
        // rows and the one plan row, and the uninvoiced, unsettled, unlocked and unverified
        // amounts all equal the full amounts. premiumamt is the rate as a percent of 300, so a
        // rate of 10 gives 30.
        DynamicObject bill = TestData.of("ap_finapbill", "{org:'" + p + "-ORG',settleorg:'" + p + "-ORG',billtypeid:'ApFin_pur_BT_S',"
                + "bizdate:'2026-12-01',asstacttype:'bd_supplier',asstact:'" + supplier + "',currency:'" + p + "-CUR',basecurrency:'" + p
                + "-CUR',exchangerate:1,pricetaxtotal:300,pricetaxtotalbase:300,amount:300,amountbase:300,uninvoicedamt:300,"
                + "unsettleamount:300,unsettleamountbase:300,settlestatus:'unsettle',unverifyamount:300,premiumrate:" + premiumRate + ",premiumamt:" + 3 * premiumRate + ",detailentry:["
                + "{" + row + ",quantity:2,e_baseunitqty:2,price:100,pricetax:100,e_amount:200,e_amountbase:200,e_pricetaxtotal:200,"
                + "e_pricetaxtotalbase:200,e_uninvoicedamt:200,unlockamt:200,unsettleamt:200,e_unverifyamount:200,unverifyquantity:2},"
                + "{" + row + ",quantity:1,e_baseunitqty:1,price:100,pricetax:100,e_amount:100,e_amountbase:100,e_pricetaxtotal:100,"
                + "e_pricetaxtotalbase:100,e_uninvoicedamt:100,unlockamt:100,unsettleamt:100,e_unverifyamount:100,unverifyquantity:1}],"
                + "planentity:[{planduedate:'2026-12-31',planpricetax:300,planpricetaxloc:300,unplanlockamt:300,unplansettleamt:300,"
                + "unplansettlelocamt:300}]}");
        // The save must succeed, and the caller gets the result of reload rather than the object
        // that was built.
        assertOk(TestData.operate("save", "ap_finapbill", bill));
        return reload(bill);
    }

    /** a paid pay bill of that amount on the core bill p-PO, in an org that settles by core bill on audit (ap_019) */
    private static DynamicObject paidPayBill(String p, int amount) {
        // The org is created or fetched for the prefix, and its id scopes the parameter set next.
        DynamicObject org = InvoiceTestData.org(p);
        kd.fi.arapcommon.helper.SystemParameterHelper.setSystemParameter(false, org.getLong("id"),
                java.util.Collections.singletonMap("ap_019", Boolean.TRUE));
        // The payment type allows part payment, so a pay bill smaller or larger than the bill can
        // settle against it.
        assertOk(TestData.operate("save", "cas_paymentbilltype", TestData.of("cas_paymentbilltype", "{number:'" + p + "-PT',name:'" + p
                + "',ispartpayment:true}")));
        String a = String.valueOf(amount);
        // The single pay entry names the core bill p-PO, and its payable, local, unsettled and
        // unlocked amounts all equal the given amount. This leaves all of it free to settle.
        DynamicObject pay = TestData.of("cas_paybill", "{billno:'" + p + "-PAY',org:'" + p + "-ORG',currency:'" + p + "-CUR',exchangerate:1,"
                + "payquotation:'0',billstatus:'D',bizdate:'2026-12-01',payeetype:'bd_supplier',paymenttype:'" + p + "-PT',actpayamt:" + a
                + ",entry:[{settleorg:'" + p + "-ORG',e_paymenttype:'" + p + "-PT',e_corebillno:'" + p + "-PO',e_payableamt:" + a + ",e_localamt:"
                + a + ",e_unsettledamt:" + a + ",e_unsettledlocalamt:" + a + ",e_unlockamt:" + a + "}]}");
        assertOk(TestData.operate("save", "cas_paybill", pay));
        return pay;
    }

    /** a saved bill of the supplier p-SUP whose rows name the core bill p-PO */
    private static DynamicObject savedBillOfCoreBill(String p, int premiumRate) {
        // Every row is pointed at the core bill p-PO, entry 1, so that audit can find the pay bill
        // of paidPayBill by that core bill.
        DynamicObject bill = savedBill(p, p + "-SUP", premiumRate);
        for (DynamicObject row : bill.getDynamicObjectCollection("detailentry")) {
            row.set("corebillno", p + "-PO");
            row.set("corebillentryseq", 1);
        }
        // Saved again so the core bill references are stored before audit; this returns the
        // object, not a reloaded copy.
        assertOk(TestData.operate("save", "ap_finapbill", bill));
        return bill;
    }

    /**
     * Submit comes first because audit refuses a bill that is not submitted, as the audit test
     * shows.
     */
    private static DynamicObject audited(DynamicObject bill) {
        assertOk(operate("submit", bill));
        assertOk(operate("audit", bill));
        return reload(bill);
    }

    /** an audited fee bill of the supplier whose second row (100) is prepaid */
    private static DynamicObject auditedFeeBill(String p) {
        // The fee bill starts from the standard two-row bill without premium, is switched to the
        // fee bill type, and has only its second row (100) marked prepaid. It is then saved again
        // before audit.
        DynamicObject fee = savedBill(p, p + "-SUP", 0);
        fee.set("billtypeid", TestData.base("bos_billtype", "ApFin_purfee_BT_S"));
        fee.getDynamicObjectCollection("detailentry").get(1).set("e_prepaid", Boolean.TRUE);
        assertOk(TestData.operate("save", "ap_finapbill", fee));
        return audited(fee);
    }

    private static kd.bos.entity.operate.result.OperationResult operate(String op, DynamicObject bill) {
        // Only the key is passed, so the operation works on the stored bill and any unsaved change
        // on the object is ignored.
        return OperationServiceHelper.executeOperate(op, "ap_finapbill", new Object[]{bill.getPkValue()}, OperateOption.create());
    }

    private static DynamicObject premiumOf(DynamicObject bill) {
        // A premium bill is found as an AP bill whose source is this bill and whose premium flag
        // is set; queryOne yields null when there is none, and then null is returned.
        DynamicObject row = QueryServiceHelper.queryOne("ap_finapbill", "id", new QFilter[]{new QFilter("sourcebillid", "=", bill.getPkValue()),
                new QFilter("ispremium", "=", Boolean.TRUE)});
        return row == null ? null : BusinessDataServiceHelper.loadSingle(row.getLong("id"), "ap_finapbill");
    }

    /**
     * Gives lockedamt/unlockamt for each detail row, then the same for the first plan row,
     * stripped of trailing zeros. With a premium of 10% on rows of 200 and 100 it reads 20/180
     * 10/90 30/270.
     */
    private static String locked(DynamicObject bill) {
        StringBuilder sb = new StringBuilder();
        for (DynamicObject row : bill.getDynamicObjectCollection("detailentry")) {
            sb.append(row.getBigDecimal("lockedamt").stripTrailingZeros().toPlainString()).append('/')
                    .append(row.getBigDecimal("unlockamt").stripTrailingZeros().toPlainString()).append(' ');
        }
        DynamicObject plan = bill.getDynamicObjectCollection("planentity").get(0);
        return sb.append(plan.getBigDecimal("planlockedamt").stripTrailingZeros().toPlainString()).append('/')
                .append(plan.getBigDecimal("unplanlockamt").stripTrailingZeros().toPlainString()).toString();
    }

    @Test
    public void submitRefusesANewBillWithoutWhatTheFormFillsNamingItsRowsAndPassesAFilledOne() {
        InvoiceTestData.org("LS");
        DynamicObject bare = TestData.of("ap_finapbill", "{org:'LS-ORG',settleorg:'LS-ORG',bizdate:'2026-12-01',asstacttype:'bd_supplier',"
                + "asstact:'LS-SUP',currency:'LS-CUR',basecurrency:'LS-CUR',exchangerate:1,pricetaxtotal:300,pricetaxtotalbase:300,"
                + "detailentry:[{material:'LS-MAT',quantity:2,pricetax:100,e_pricetaxtotal:200,e_pricetaxtotalbase:200},"
                + "{material:'LS-MAT',quantity:1,pricetax:100,e_pricetaxtotal:100,e_pricetaxtotalbase:100}]}");
        DynamicObject filled = savedBill("LS", "LS-SUP", 0);

        // the new bill goes to submit as it is: its rows are numbered as they were added
        String refused = errors(TestData.operate("submit", "ap_finapbill", bare));
        assertOk(operate("submit", filled));

        // The bare bill has no bill type and no uninvoiced amounts, so for row 1 uninvoiced +
        // invoiced is 0 against 200, and likewise for row 2. Each row gets its own message.
        assertEquals("单据类型不可为空。单据体第1行未开票金额+已开票金额需等于应付金额，请修改后提交。"
                + "单据体第2行未开票金额+已开票金额需等于应付金额，请修改后提交。", refused);
        // A passed submit leaves the filled bill at status B.
        assertEquals("B", reload(filled).getString("billstatus"));
    }

    @Test
    public void auditRefusesASavedBillAndPushesThePremiumBillOfASubmittedOneWhichLocksItsShareOnTheSource() {
        InvoiceTestData.org("LA");
        DynamicObject bill = savedBill("LA", "LA-SUP", 10);

        // Audit is tried before submit, while the bill is still saved, and so it is refused.
        String refused = errors(operate("audit", bill));
        bill = audited(bill);

        assertEquals("单据状态不是已提交，不能审核。", refused);
        assertEquals("C", bill.getString("billstatus"));
        // Audit sets the book date equal to the business date.
        assertEquals(bill.getDate("bizdate"), bill.getDate("bookdate"));
        DynamicObject premium = premiumOf(bill);
        // The premium bill that audit pushes stays at status A rather than being audited with its
        // source.
        assertEquals("A", premium.getString("billstatus"));
        // 10% of 300 gives 30.
        assertEquals(0, new BigDecimal("30").compareTo(premium.getBigDecimal("pricetaxtotal")));
        // The premium locks its share of each row: 10% of 200 is 20 locked and 180 left, 10% of
        // 100 is 10 and 90, and the plan row 30 and 270.
        assertEquals("20/180 10/90 30/270", locked(bill));
    }

    @Test
    public void auditSettlesWithThePaidPayBillOfTheSameCoreBillAndUnauditTakesItBack() {
        // The pay bill of 120 and the bill of 300 share the core bill LP-PO.
        DynamicObject pay = paidPayBill("LP", 120);
        DynamicObject bill = savedBillOfCoreBill("LP", 0);

        bill = audited(bill);
        // The state after audit is captured into one string before unaudit changes it.
        String settled = bill.getString("settlestatus") + " " + bill.getBigDecimal("settleamount").stripTrailingZeros().toPlainString()
                + " " + reload(pay).getDynamicObjectCollection("entry").get(0).getBigDecimal("e_unsettledamt").stripTrailingZeros().toPlainString();
        assertOk(operate("unaudit", bill));

        // Audit settles 120 of the 300, so the bill is only part settled and the pay entry has 0
        // left unsettled.
        assertEquals("partsettle 120 0", settled);
        bill = reload(bill);
        assertEquals("unsettle", bill.getString("settlestatus"));
        // Unaudit restores the full 300 on the bill and 120 on the pay entry, and removes the
        // settlement records of the bill.
        assertEquals(0, new BigDecimal("300").compareTo(bill.getBigDecimal("unsettleamount")));
        assertEquals(0, new BigDecimal("120").compareTo(reload(pay).getDynamicObjectCollection("entry").get(0).getBigDecimal("e_unsettledamt")));
        assertFalse(QueryServiceHelper.exists("ap_settlerecord", new QFilter[]{new QFilter("mainbillid", "=", bill.getPkValue())}));
    }

    @Test
    public void unauditRefusesASubmittedBillAndDeletesThePremiumBillGivingItsLockBack() {
        InvoiceTestData.org("LU");
        // One bill is only submitted, and the other carries a premium of 10 and is audited.
        DynamicObject submitted = savedBill("LU", "LU-SUP", 0);
        assertOk(operate("submit", submitted));
        DynamicObject bill = audited(savedBill("LU", "LU-SUP", 10));

        String refused = errors(operate("unaudit", submitted));
        assertOk(operate("unaudit", bill));

        // Unaudit of the merely submitted bill is refused.
        assertEquals("单据状态不是已审核，不能反审核。", refused);
        bill = reload(bill);
        assertEquals("A", bill.getString("billstatus"));
        // Unaudit clears the audit date along with moving the bill back to status A.
        assertNull(bill.get("auditdate"));
        assertNull(premiumOf(bill));
        // With the premium bill gone, every lock returns to 0 and the unlocked amounts to the full
        // 200, 100 and 300.
        assertEquals("0/200 0/100 0/300", locked(bill));
    }

    @Test
    public void unsubmitReleasesTheAssignedInvoice() {
        InvoiceTestData.org("LB");
        DynamicObject invoice = InvoiceTestData.auditedInvoice("LB", "7001", "100", "13");
        DynamicObject bill = InvoiceTestData.submittedFinApBill("LB");
        OperateOption option = OperateOption.create();
        // The invoices to assign are passed as a JSON array of keys in the operation variable
        // invPks.
        option.setVariableValue("invPks", "[" + invoice.getPkValue() + "]");
        assertOk(OperationServiceHelper.executeOperate("assign", "ap_finapbill", new Object[]{bill.getPkValue()}, option));
        // Assigning the invoice uses up all of its unrelated amount.
        assertEquals(0, BigDecimal.ZERO.compareTo(reload(invoice).getBigDecimal("unrelatedamt")));

        assertOk(operate("unsubmit", bill));

        bill = reload(bill);
        assertEquals("A", bill.getString("billstatus"));
        // Unsubmit empties the invoice entry of the bill and returns the bill to A.
        assertTrue(bill.getDynamicObjectCollection("inventry").isEmpty());
        // The bill's uninvoiced amount is back at 226, and the invoice's unrelated amount goes
        // from 0 back to 113.
        assertEquals(0, new BigDecimal("226").compareTo(bill.getBigDecimal("uninvoicedamt")));
        assertEquals(0, new BigDecimal("113").compareTo(reload(invoice).getBigDecimal("unrelatedamt")));
    }

    @Test
    public void aBillWithAPremiumIsWrittenOffToSettledInFullAndItsWriteOffUnauditedBack() {
        InvoiceTestData.org("LW");
        DynamicObject bill = audited(savedBill("LW", "LW-SUP", 10));
        // The write-off bill is pushed by the BOTP rule with this id, and saving it is what
        // settles the pair.
        DynamicObject[] writeOff = BOTPHelper.push("ap_finapbill", "ap_finapbill", "520819751337865216", bill, "write-off");
        assertOk(TestData.operate("save", "ap_finapbill", writeOff));

        // Both the source bill and the write-off bill end with nothing unsettled, so the write-off
        // covers the full 300 even though the premium locks 30.
        assertEquals(0, reload(bill).getBigDecimal("unsettleamount").signum());
        assertEquals(0, reload(writeOff[0]).getBigDecimal("unsettleamount").signum());
        assertOk(operate("unaudit", writeOff[0]));
        // Unaudit of the write-off gives back the full 300 and the premium's locks, and leaves the
        // premium bill not marked as written off.
        assertEquals(0, reload(bill).getBigDecimal("unsettleamount").compareTo(new BigDecimal("300")));
        assertEquals("20/180 10/90 30/270", locked(reload(bill)));
        assertFalse(premiumOf(bill).getBoolean("hadwrittenoff"));
    }

    @Test
    public void afterItsWriteOffIsUnauditedTheAuditedPremiumsUnauditAndReauditMoveTheBillAsWithoutAWriteOff() {
        InvoiceTestData.org("LR");
        DynamicObject bill = audited(savedBill("LR", "LR-SUP", 10));
        // Here the premium bill is audited as well, before the write-off.
        DynamicObject premium = audited(premiumOf(bill));
        DynamicObject[] writeOff = BOTPHelper.push("ap_finapbill", "ap_finapbill", "520819751337865216", bill, "write-off");
        assertOk(TestData.operate("save", "ap_finapbill", writeOff));
        assertOk(operate("unaudit", writeOff[0]));
        // With the premium audited, 30 stays out of the unsettled amount after the write-off is
        // undone: 300 − 30 = 270.
        assertEquals(0, reload(bill).getBigDecimal("unsettleamount").compareTo(new BigDecimal("270")));

        // Unaudit of the premium bill returns the source to 300 and leaves no settlement record of
        // it, and auditing the premium again brings it back to 270.
        assertOk(operate("unaudit", premium));
        assertEquals(0, reload(bill).getBigDecimal("unsettleamount").compareTo(new BigDecimal("300")));
        assertFalse(QueryServiceHelper.exists("ap_settlerecord", new QFilter[]{new QFilter("mainbillid", "=", bill.getPkValue())}));
        audited(premium);
        assertEquals(0, reload(bill).getBigDecimal("unsettleamount").compareTo(new BigDecimal("270")));
    }

    @Test
    public void deletingASavedPremiumBillGivesItsSourceTheLockedShareBack() {
        InvoiceTestData.org("LD");
        DynamicObject bill = audited(savedBill("LD", "LD-SUP", 10));
        DynamicObject premium = premiumOf(bill);

        // The premium bill is deleted while it is still saved at status A, as audit pushed it.
        assertOk(operate("delete", premium));

        assertNull(premiumOf(bill));
        assertEquals("0/200 0/100 0/300", locked(reload(bill)));
    }

    @Test
    public void auditCoordinatesWithTheInternalSupplierAndPushesPrepaidRowsToAnOtherArBillUnauditTakesBothBack() {
        InvoiceTestData.org("LC");
        // A second org, a supplier whose internal company is LC-ORG2 and a customer whose internal
        // company is LC-ORG link the two orgs. The bill types the coordination and the fee bill
        // need are also registered.
        TestData.base("bos_org", "LC-ORG2");
        TestData.base("bos_billtype", "arfin_standard_BT_S");
        TestData.base("bos_billtype", "arfin_other_BT_S");
        TestData.base("bos_billtype", "ApFin_purfee_BT_S");
        assertOk(TestData.operate("save", "bd_supplier", TestData.of("bd_supplier", "{number:'LC-SUP2',name:'Org 2',internal_company:'LC-ORG2'}")));
        assertOk(TestData.operate("save", "bd_customer", TestData.of("bd_customer", "{number:'LC-CUS',name:'Org 1',internal_company:'LC-ORG'}")));
        // A bill of LC-ORG to the internal supplier LC-SUP2, without premium, is what triggers the
        // coordinated AR bill.
        DynamicObject coordinated = audited(savedBill("LC", "LC-SUP2", 0));
        DynamicObject fee = auditedFeeBill("LC");

        // Both AR bills are read before unaudit, which deletes them.
        DynamicObject coordination = arBillOf(coordinated);
        DynamicObject prepaid = arBillOf(fee);
        assertOk(operate("unaudit", coordinated));
        assertOk(operate("unaudit", fee));

        // The coordinated AR bill sits in the supplier's internal org with the customer of the
        // bill's org, is flagged relationpay, and carries the whole 300.
        assertEquals("LC-ORG2", coordination.getString("org.number"));
        assertEquals("LC-CUS", coordination.getString("asstact.number"));
        assertTrue(coordination.getBoolean("relationpay"));
        assertEquals(0, new BigDecimal("300").compareTo(coordination.getBigDecimal("recamount")));
        // The fee bill's AR bill is of the other type, not flagged relationpay, and holds only the
        // one prepaid row of 100.
        assertEquals("arfin_other_BT_S", prepaid.getString("billtype.number"));
        assertFalse(prepaid.getBoolean("relationpay"));
        DynamicObjectCollection rows = prepaid.getDynamicObjectCollection("entry");
        assertEquals(1, rows.size());
        assertEquals(0, new BigDecimal("100").compareTo(prepaid.getBigDecimal("recamount")));
        // After unaudit no AR bill has either AP bill as its source.
        assertNull(arBillOf(coordinated));
        assertNull(arBillOf(fee));
    }

    @Test
    public void aFarmProductBillAuditsWithItsPremiumBillWhichTakesThePremiumShareOfTheDeductibleAmount() {
        InvoiceTestData.org("LF");
        DynamicObject bill = savedBill("LF", "LF-SUP", 5);
        // The deductible rate 9 applies to the second row, which is marked as farm products, and
        // the premium rate is 5.
        bill.set("deductiblerate", 9);
        bill.getDynamicObjectCollection("detailentry").get(1).set("e_farmproducts", Boolean.TRUE);
        assertOk(TestData.operate("save", "ap_finapbill", bill));

        bill = audited(bill);

        DynamicObject farmRow = premiumOf(bill).getDynamicObjectCollection("detailentry").get(1);
        // The premium row for the farm row is 5% of 100, which is 5. Of that, 9% is deductible
        // (0.45), and the cost is 5 − 0.45 = 4.55.
        assertEquals(0, new BigDecimal("0.45").compareTo(farmRow.getBigDecimal("curdeductibleamt")));
        assertEquals(0, new BigDecimal("4.55").compareTo(farmRow.getBigDecimal("intercostamt")));
    }

    @Test
    public void aDeductibleBillsRowOf100Plus13Costs100AndANonDeductibleOnes113() {
        InvoiceTestData.org("LT");
        // The same one-row bill of 100 plus 13 tax (113) is saved and submitted twice, once with
        // tax deduction and once without.
        for (boolean deductible : new boolean[]{true, false}) {
            DynamicObject bill = TestData.of("ap_finapbill", "{org:'LT-ORG',settleorg:'LT-ORG',billtypeid:'ApFin_pur_BT_S',bizdate:'2026-12-01',"
                    + "asstacttype:'bd_supplier',asstact:'LT-SUP',currency:'LT-CUR',basecurrency:'LT-CUR',exchangerate:1,istaxdeduction:" + deductible
                    + ",pricetaxtotal:113,pricetaxtotalbase:113,amount:100,amountbase:100,tax:13,taxlocamt:13,uninvoicedamt:113,unsettleamount:113,"
                    + "unsettleamountbase:113,settlestatus:'unsettle',unverifyamount:100,detailentry:[{material:'LT-MAT',measureunit:'LT-PCS',"
                    + "e_baseunit:'LT-PCS',quantity:1,e_baseunitqty:1,price:100,pricetax:113,taxrate:13,e_amount:100,e_amountbase:100,e_tax:13,"
                    + "e_taxlocalamt:13,e_pricetaxtotal:113,e_pricetaxtotalbase:113,e_uninvoicedamt:113,unlockamt:113,unsettleamt:113,"
                    + "e_unverifyamount:100,unverifyquantity:1}],planentity:[{planduedate:'2026-12-31',planpricetax:113,planpricetaxloc:113,"
                    + "unplanlockamt:113,unplansettleamt:113,unplansettlelocamt:113}]}");
            assertOk(TestData.operate("save", "ap_finapbill", bill));
            assertOk(operate("submit", bill));

            DynamicObject row = reload(bill).getDynamicObjectCollection("detailentry").get(0);
            // After submit, a deductible bill puts 100 into cost and unallocated amount, leaving
            // the tax out, while a non-deductible one puts the full 113.
            assertEquals(0, new BigDecimal(deductible ? "100" : "113").compareTo(row.getBigDecimal("intercostamt")));
            assertEquals(0, new BigDecimal(deductible ? "100" : "113").compareTo(row.getBigDecimal("e_unallocatedamt")));
        }
    }

    @Test
    public void unauditOfAFeeBillWhosePrepaidArBillIsAuditedIsRefused() {
        InvoiceTestData.org("LR");
        TestData.base("bos_billtype", "arfin_other_BT_S");
        DynamicObject fee = auditedFeeBill("LR");
        DynamicObject prepaid = arBillOf(fee);
        // The AR bill pushed by the fee bill's audit is submitted and audited here, which is what
        // blocks the unaudit below.
        assertOk(TestData.operate("submit", "ar_finarbill", prepaid));
        assertOk(TestData.operate("audit", "ar_finarbill", reload(prepaid)));

        // The refusal leaves the fee bill audited at status C.
        assertEquals("下游单据非暂存状态，不能进行反审核操作。", errors(operate("unaudit", fee)));
        assertEquals("C", reload(fee).getString("billstatus"));
    }

    @Test
    public void unauditOfAFeeBillWhosePrepaidArBillIsSavedStillChecksItsOtherDownstreamBills() {
        InvoiceTestData.org("LV");
        TestData.base("bos_billtype", "arfin_other_BT_S");
        DynamicObject fee = auditedFeeBill("LV");
        // A write-off bill is pushed from the fee bill and saved, while its AR bill is left at
        // status A.
        assertOk(TestData.operate("save", "ap_finapbill", BOTPHelper.push("ap_finapbill", "ap_finapbill", "520819751337865216", fee, "write-off")));
        assertEquals("A", arBillOf(fee).getString("billstatus"));

        // The saved AR bill does not block unaudit, but the write-off is still found as a
        // downstream bill and refuses it.
        assertEquals("已生成下游单据，不能进行反审核操作。", errors(operate("unaudit", fee)));
        assertEquals("C", reload(fee).getString("billstatus"));
    }

    @Test
    public void submitRefusesPrepaymentRowsWithoutEntryThatTogetherDrawMoreThanThePaidBillHasUnsettled() {
        DynamicObject org = InvoiceTestData.org("LY");
        // Parameter ap_016 is set to true for this org before the submit below.
        kd.fi.arapcommon.helper.SystemParameterHelper.setSystemParameter(false, org.getLong("id"),
                java.util.Collections.singletonMap("ap_016", Boolean.TRUE));
        // The paid bill is audited with 100 unsettled on its single entry.
        DynamicObject paid = TestData.of("ap_paidbill", "{billno:'LY-PAID',org:'LY-ORG',billstatus:'C',bizdate:'2026-12-01',asstacttype:'bd_supplier',"
                + "asstact:'LY-SUP',currency:'LY-CUR',basecurrency:'LY-CUR',exchangerate:1,actpayamt:100,entry:[{settleorg:'LY-ORG',e_payableamt:100,"
                + "e_unsettledamt:100}]}");
        assertOk(TestData.operate("save", "ap_paidbill", paid));
        DynamicObject bill = savedBill("LY", "LY-SUP", 0);
        // Two prepayment rows each draw 60 from the same paid bill, together 120 against its 100.
        // The first fits, so only the second row is named in the refusal.
        for (int i = 0; i < 2; i++) {
            DynamicObject row = bill.getDynamicObjectCollection("preentry").addNew();
            row.set("y_billtype", "ap_paidbill");
            row.set("y_billid", paid.getPkValue());
            row.set("y_billno", "LY-PAID");
            row.set("y_unsettleamt", new BigDecimal("100"));
            row.set("y_settleamt", new BigDecimal("60"));
        }
        assertOk(TestData.operate("save", "ap_finapbill", bill));

        // The refused submit leaves the bill at A and the paid bill's 100 untouched.
        assertEquals("财务应付单" + bill.getString("billno") + "第2行关联的预付款单LY-PAID未结算金额不足，请修改。", errors(operate("submit", bill)));
        assertEquals("A", reload(bill).getString("billstatus"));
        assertEquals(0, new BigDecimal("100").compareTo(reload(paid).getDynamicObjectCollection("entry").get(0).getBigDecimal("e_unsettledamt")));
    }

    @Test
    public void auditWritesOffTheBusinessBillByItsRowsQuantitiesAndUnauditGivesItBack() {
        InvoiceTestData.org("LW");
        String busRow = "e_material:'LW-MAT',e_measureunit:'LW-PCS',e_baseunit:'LW-PCS',e_unitprice:100,e_taxunitprice:100";
        // The business bill is audited with rows of 2 × 100 and 1 × 100, none of them written off
        // yet.
        DynamicObject bus = TestData.of("ap_busbill", "{billno:'LW-BUS',org:'LW-ORG',asstacttype:'bd_supplier',asstact:'LW-SUP',"
                + "currency:'LW-CUR',basecurrency:'LW-CUR',exchangerate:1,bizdate:'2026-12-01',billstatus:'C',pricetaxtotal:300,"
                + "amount:300,unwoffamt:300,unwoffnotaxamt:300,entry:[{" + busRow + ",e_quantity:2,e_baseunitqty:2,e_amount:200,"
                + "e_pricetaxtotal:200,e_unwoffqty:2,e_unwoffamt:200,e_unwoffnotaxamt:200},{" + busRow + ",e_quantity:1,"
                + "e_baseunitqty:1,e_amount:100,e_pricetaxtotal:100,e_unwoffqty:1,e_unwoffamt:100,e_unwoffnotaxamt:100}]}");
        // Stored through the save service rather than the save operation, so the given status and
        // amounts are kept as built.
        kd.bos.servicehelper.operation.SaveServiceHelper.save(new DynamicObject[]{bus});
        DynamicObject bill = savedBill("LW", "LW-SUP", 0);
        bill.set("sourcebilltype", "ap_busbill");
        // Row i of the payable bill is linked to row i of the business bill, and each is given a
        // quantity of 1, so audit writes off one unit of each.
        for (int i = 0; i < 2; i++) {
            DynamicObject row = bill.getDynamicObjectCollection("detailentry").get(i);
            row.set("e_sourcebillid", bus.getPkValue());
            row.set("e_sourcebillentryid", bus.getDynamicObjectCollection("entry").get(i).getPkValue());
            row.set("quantity", BigDecimal.ONE);
        }
        assertOk(TestData.operate("save", "ap_finapbill", bill));

        bill = audited(bill);
        // The business bill's state is captured between audit and unaudit.
        String writtenOff = unwoff(bus);
        // The write-off business bill made by audit is found by the payable bill it came from.
        DynamicObject woff = BusinessDataServiceHelper.loadSingle("ap_busbill", "pricetaxtotal,writeoffbusiness,billstatus",
                new QFilter[]{new QFilter("srcfinbillid", "=", bill.getPkValue())});
        assertOk(operate("unaudit", bill));

        // Row 1 keeps 2 − 1 = 1 unit and 100 open, while row 2 reaches 0 and is marked written
        // off.
        assertEquals("1/100/false 0/0/true", writtenOff);
        // The write-off bill carries −200, which is one unit at 100 from each of the two rows, and
        // is audited at status C.
        assertEquals(0, new BigDecimal("-200").compareTo(woff.getBigDecimal("pricetaxtotal")));
        assertTrue(woff.getBoolean("writeoffbusiness"));
        assertEquals("C", woff.getString("billstatus"));
        // Unaudit gives the business bill back its original 2/200 and 1/100 and deletes the
        // write-off bill.
        assertEquals("2/200/false 1/100/false", unwoff(bus));
        assertFalse(QueryServiceHelper.exists("ap_busbill", new QFilter[]{new QFilter("srcfinbillid", "=", bill.getPkValue())}));
    }

    @Test
    public void auditWithAPremiumSettlesWithThePayBillOfTheSameCoreBillOnlyWhatThePremiumDoesNotLock() {
        // The pay bill covers the whole 300, and the bill carries a premium of 10 that locks 30 of
        // it.
        DynamicObject pay = paidPayBill("LQ", 300);
        DynamicObject bill = savedBillOfCoreBill("LQ", 10);

        bill = audited(bill);

        assertEquals("partsettle", bill.getString("settlestatus"));
        // Audit settles only the 270 not locked by the premium: 300 − 30.
        assertEquals(0, new BigDecimal("270").compareTo(bill.getBigDecimal("settleamount")));
        // All amounts end locked: each row's premium share plus the settled rest, for example 20 +
        // 180 = 200.
        assertEquals("200/0 100/0 300/0", locked(bill));
        assertEquals(0, new BigDecimal("30").compareTo(premiumOf(bill).getBigDecimal("pricetaxtotal")));
        // The premium bill keeps its 30, which is left unsettled on the pay bill.
        assertEquals(0, new BigDecimal("30").compareTo(reload(pay).getDynamicObjectCollection("entry").get(0).getBigDecimal("e_unsettledamt")));
    }

    @Test
    public void aPayBillPushedFromTheBillSettlesWhatItLockedWithoutLockingItAgainAndCancelPayLeavesItsLock() {
        InvoiceTestData.org("LK");
        DynamicObject bill = audited(savedBill("LK", "LK-SUP", 10));

        // the cashier's pull: the pay bill of the 270 not locked by the premium, its save locking them, then paid
        kd.fi.arapcommon.unittest.framework.helper.CasPayBillTestHelper.fullPushPayBill("ap_finapbill",
                java.util.Collections.singletonList(bill.getLong("id")), "LK-PAY");
        DynamicObject paid = reload(bill);
        // This event map is what the pay bill listener reads: the cancelPay operation marked
        // successful, the pay bill found by its number LK-PAY as target, and this bill as source.
        java.util.Map<String, Object> cancel = new java.util.HashMap<>();
        cancel.put("operate", "cancelPay");
        cancel.put("issuccess", Boolean.TRUE);
        cancel.put("targetpk", QueryServiceHelper.queryOne("cas_paybill", "id", new QFilter[]{new QFilter("billno", "=", "LK-PAY")}).getLong("id"));
        cancel.put("sourcepk", bill.getLong("id"));
        // The event is delivered through the dispatch service to the listener of the ap app, as a
        // cancelled payment would reach it.
        kd.bos.servicehelper.DispatchServiceHelper.invokeBizService("fi", "ap", "PayBillListener", "execute",
                new Object[]{java.util.Collections.singletonList(cancel)});

        assertEquals("partsettle", paid.getString("settlestatus"));
        // Payment settled each row's unlocked share, 180 and 90, that is 270 in all.
        assertEquals("180/90", paid.getDynamicObjectCollection("detailentry").get(0).getBigDecimal("settledamt").stripTrailingZeros().toPlainString()
                + "/" + paid.getDynamicObjectCollection("detailentry").get(1).getBigDecimal("settledamt").stripTrailingZeros().toPlainString());
        // The pushed pay bill settled what its save had locked, so the rows stay fully locked with
        // nothing left unlocked.
        assertEquals("200/0 100/0 300/0", locked(paid));
        bill = reload(bill);
        // Cancelling the payment returns the bill to unsettle while the locks stay as they were.
        assertEquals("unsettle", bill.getString("settlestatus"));
        assertEquals("200/0 100/0 300/0", locked(bill));
    }

    /** the not yet written-off quantity and amount of each row of the business bill, and whether it is written off */
    private static String unwoff(DynamicObject bus) {
        // Rows are separated by one space with none before the first, each as
        // quantity/amount/written-off flag, read from a fresh load of the business bill.
        StringBuilder sb = new StringBuilder();
        for (DynamicObject row : reload(bus).getDynamicObjectCollection("entry")) {
            sb.append(sb.length() == 0 ? "" : " ").append(row.getBigDecimal("e_unwoffqty").stripTrailingZeros().toPlainString()).append('/')
                    .append(row.getBigDecimal("e_unwoffamt").stripTrailingZeros().toPlainString()).append('/').append(row.getBoolean("e_iswriteoff"));
        }
        return sb.toString();
    }

    /**
     * Finds the AR bill whose source is this AP bill, or null if none exists, loading it fully so
     * that its entries and referenced numbers can be read.
     */
    private static DynamicObject arBillOf(DynamicObject apBill) {
        DynamicObject row = QueryServiceHelper.queryOne("ar_finarbill", "id", new QFilter[]{new QFilter("sourcebillid", "=", apBill.getPkValue())});
        return row == null ? null : BusinessDataServiceHelper.loadSingle(row.getLong("id"), "ar_finarbill");
    }
}
