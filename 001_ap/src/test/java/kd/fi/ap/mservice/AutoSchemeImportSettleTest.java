/*
 * Tests accounts-payable settlement through automatic settle, scheme settle, the import-settle
 * operation and the settle, settle-date and unsettle service APIs, each test in an org of its own.
 * The helpers build an org with finished payable initialisation, audited payables with one detail
 * row per amount plus one plan row, and paid or unpaid pay bills with a single entry row. The
 * assertions reload bills and compare amounts field by field. records lists the settle records
 * whose main bill is a given payable.
 */
package kd.fi.ap.mservice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.api.ApiResult;
import kd.bos.entity.botp.runtime.PushArgs;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.operate.result.IOperateInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.botp.ConvertServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.ap.TestData;
import kd.fi.ap.mservice.api.ApSettleApi;
import kd.fi.arapcommon.api.settle.AbstractUnSettleService;
import kd.fi.arapcommon.api.settle.AbstractUpdateSettleDateService;
import kd.fi.arapcommon.factory.ArApServiceAPIFactory;

/** automatic, scheme and import settlement and the settle APIs, each in an org of its own */
public class AutoSchemeImportSettleTest {

    /** an org whose payables are initialised, settling by detail rows, current since the 1st of this month */
    private static DynamicObject org(String number) {
        // The org is saved first so the init record can reference it.
        DynamicObject org = TestData.of("bos_org", "{\"number\": \"" + number + "\", \"name\": \"" + number + "\", \"status\": \"C\", \"enable\": \"1\"}");
        SaveServiceHelper.save(new DynamicObject[]{org});
        DynamicObject init = TestData.of("ap_init", "{\"isfinishinit\": true, \"settlemodel\": \"1\"}");
        init.set("org", org);
        // The start date is a month before the current date. The current date, the 1st of this
        // month, is the period start that the settle-date test later checks against.
        init.set("startdate", monthStart(-1));
        init.set("currentdate", monthStart(0));
        SaveServiceHelper.save(new DynamicObject[]{init});
        return org;
    }

    /**
     * Returns midnight on the 1st of this month shifted by the given number of months: -1 gives
     * the 1st of last month and 1 the 1st of next month. Day 1 is set before adding months, so a
     * run late in a long month never gets its day clamped.
     */
    private static Date monthStart(int months) {
        Calendar c = Calendar.getInstance();
        c.set(Calendar.DAY_OF_MONTH, 1);
        for (int field : new int[]{Calendar.HOUR_OF_DAY, Calendar.MINUTE, Calendar.SECOND, Calendar.MILLISECOND}) {
            c.set(field, 0);
        }
        c.add(Calendar.MONTH, months);
        return c.getTime();
    }

    /** an audited AP bill of the supplier, one detail row per amount with its core bill (purchase order) number */
    private static DynamicObject ap(String billNo, DynamicObject org, DynamicObject supplier, Object[] rows) {
        // rows alternate a core bill number and an Integer amount. {"PO-1", 60, "PO-2", 40} gives
        // two rows of 60 and 40 and a header and plan total of 100. Any non-Integer amount fails
        // on the cast.
        DynamicObject bill = TestData.of("ap_finapbill", "{\"billno\": \"" + billNo + "\", \"billstatus\": \"C\", \"settlestatus\": \"unsettle\","
                + " \"exchangerate\": 1, \"quotation\": \"0\", \"asstacttype\": \"bd_supplier\"}");
        bill.set("org", org);
        bill.set("asstact", supplier);
        bill.set("currency", TestData.base("bd_currency", "CNY"));
        BigDecimal total = BigDecimal.ZERO;
        for (int i = 0; i < rows.length; i += 2) {
            BigDecimal amt = BigDecimal.valueOf((Integer) rows[i + 1]);
            DynamicObject d = bill.getDynamicObjectCollection("detailentry").addNew();
            d.set("corebillno", rows[i]);
            // Sequence 1 lines up with e_corebillentryseq 1 on the pay rows, so a pay bill's core
            // bill number and sequence point at exactly one payable row.
            d.set("corebillentryseq", 1);
            for (String f : new String[]{"e_amount", "e_pricetaxtotal", "e_pricetaxtotalbase", "unsettleamt", "unsettleamtbase", "unlockamt"}) {
                d.set(f, amt);
            }
            total = total.add(amt);
        }
        DynamicObject plan = bill.getDynamicObjectCollection("planentity").addNew();
        for (String f : new String[]{"planpricetax", "planpricetaxloc", "unplansettleamt", "unplansettlelocamt", "unplanlockamt"}) {
            plan.set(f, total);
        }
        for (String f : new String[]{"pricetaxtotal", "pricetaxtotalbase", "amount", "unsettleamount", "unsettleamountbase"}) {
            bill.set(f, total);
        }
        SaveServiceHelper.save(new DynamicObject[]{bill});
        return bill;
    }

    /** a paid pay bill to the supplier (a part payment) for the core bill, or an unpaid one (status C) */
    private static DynamicObject pay(String billNo, String status, DynamicObject org, DynamicObject supplier, String coreBillNo, int amount) {
        // Every call saves the shared SST-PT payment type again with ispartpayment set. The type
        // goes on both the pay bill header and its row.
        DynamicObject type = TestData.base("cas_paymentbilltype", "SST-PT");
        type.set("ispartpayment", true);
        SaveServiceHelper.save(new DynamicObject[]{type});
        // status is "D" for the paid bills in these tests and "C" for the unpaid ones. Every
        // amount on the one entry row, including unsettled and unlocked, starts equal to amount.
        DynamicObject bill = TestData.of("cas_paybill", "{\"billno\": \"" + billNo + "\", \"billstatus\": \"" + status + "\", \"exchangerate\": 1,"
                + " \"payquotation\": \"0\", \"payeetype\": \"bd_supplier\", \"actpayamt\": " + amount + ", \"entry\": [{\"e_corebillno\": \""
                + coreBillNo + "\", \"e_corebillentryseq\": 1, \"e_payableamt\": " + amount + ", \"e_localamt\": " + amount
                + ", \"e_unsettledamt\": " + amount + ", \"e_unsettledlocalamt\": " + amount + ", \"e_unlockamt\": " + amount + "}]}");
        bill.set("org", org);
        // The payee is set from the supplier's primary key, not from the supplier object.
        bill.set("payee", supplier.getPkValue());
        bill.set("paymenttype", type);
        bill.set("currency", TestData.base("bd_currency", "CNY"));
        DynamicObject row = bill.getDynamicObjectCollection("entry").get(0);
        row.set("settleorg", org);
        row.set("e_paymenttype", type);
        SaveServiceHelper.save(new DynamicObject[]{bill});
        return bill;
    }

    /**
     * Reloads by primary key and entity name, so callers see what the store holds after a service
     * has run.
     */
    private static DynamicObject reload(DynamicObject bill) {
        return BusinessDataServiceHelper.loadSingle(bill.getPkValue(), bill.getDataEntityType().getName());
    }

    /**
     * fields is a comma list matched by position to expected. compareTo makes 60 equal 60.00.
     */
    private static void amounts(DynamicObject row, String fields, long... expected) {
        String[] f = fields.split(",");
        for (int i = 0; i < f.length; i++) {
            assertEquals(f[i], 0, BigDecimal.valueOf(expected[i]).compareTo(row.getBigDecimal(f[i])));
        }
    }

    private static DynamicObject payRow(DynamicObject pay) {
        return reload(pay).getDynamicObjectCollection("entry").get(0);
    }

    /**
     * Sorted by billno, so the list order does not depend on how the store returns rows.
     */
    private static List<DynamicObject> records(DynamicObject mainBill) {
        return Arrays.asList(BusinessDataServiceHelper.load("ap_settlerecord", "id", new QFilter[]{
                new QFilter("mainbillid", "=", mainBill.getPkValue())}, "billno"));
    }

    @Test
    public void auditedPayableSettlesAutomaticallyRowByRowWithThePaymentsOfItsPurchaseOrdersAndUnAutoSettleGivesAllBack() {
        DynamicObject org = org("SST-ORG-S2");
        DynamicObject supplier = TestData.base("bd_supplier", "SST-SUP-S2");
        // Two rows of 60 and 40. pay2 pays 50 for PO-2, pay1 pays 60 for PO-1, and other pays 30
        // for PO-9, which the payable does not have.
        DynamicObject ap = ap("SST-AP-S2", org, supplier, new Object[]{"SST-PO-1", 60, "SST-PO-2", 40});
        DynamicObject pay2 = pay("SST-PAY-S2-2", "D", org, supplier, "SST-PO-2", 50);
        DynamicObject pay1 = pay("SST-PAY-S2-1", "D", org, supplier, "SST-PO-1", 60);
        DynamicObject other = pay("SST-PAY-S2-9", "D", org, supplier, "SST-PO-9", 30);

        ApPayAutoSettleService service = new ApPayAutoSettleService();
        // Row 1 takes all 60 of pay1. Row 2 takes 40 of pay2's 50, leaving 10. other stays at 30,
        // and the two settled pairs give two records.
        service.batchAutoSettle(new DynamicObject[]{ap}, true);

        DynamicObject after = reload(ap);
        assertEquals("settled", after.getString("settlestatus"));
        amounts(after.getDynamicObjectCollection("detailentry").get(0), "settledamt,lockedamt", 60, 60);
        amounts(after.getDynamicObjectCollection("detailentry").get(1), "settledamt,lockedamt", 40, 40);
        amounts(payRow(pay1), "e_settledamt,e_unsettledamt", 60, 0);
        amounts(payRow(pay2), "e_settledamt,e_unsettledamt", 40, 10);
        amounts(payRow(other), "e_settledamt,e_unsettledamt", 0, 30);
        assertEquals(2, records(ap).size());

        // Undoing the auto settle restores the payable to 100 unsettled and pay2 to 50 unsettled
        // and 0 locked, and removes both records.
        service.unAutoSettle(new DynamicObject[]{after});
        after = reload(ap);
        assertEquals("unsettle", after.getString("settlestatus"));
        amounts(after, "unsettleamount,settleamount", 100, 0);
        amounts(payRow(pay2), "e_settledamt,e_unsettledamt,e_lockedamt", 0, 50, 0);
        assertEquals(0, records(ap).size());
    }

    @Test
    public void autoSettleOfAPayableTakesOnlyThePaidPayBillsOfItsPurchaseOrders() {
        DynamicObject org = org("SST-ORG-S2P");
        DynamicObject supplier = TestData.base("bd_supplier", "SST-SUP-S2P");
        DynamicObject ap = ap("SST-AP-S2P", org, supplier, new Object[]{"SST-PO-7", 80, "SST-PO-8", 55});
        // The unpaid (C) bill for PO-7 must be skipped. Only the paid 30 against PO-8 settles,
        // leaving 80 + 55 - 30 = 105.
        DynamicObject unpaid = pay("SST-PAY-S2P-1", "C", org, supplier, "SST-PO-7", 25);
        DynamicObject paid = pay("SST-PAY-S2P-2", "D", org, supplier, "SST-PO-8", 30);

        new ApPayAutoSettleService().batchAutoSettle(new DynamicObject[]{ap}, true);

        amounts(payRow(unpaid), "e_settledamt", 0);
        amounts(payRow(paid), "e_settledamt", 30);
        amounts(reload(ap), "unsettleamount", 105);
    }

    @Test
    public void aPayBillMadeFromAPayablesSecondRowSettlesThatRowByTheLink() {
        DynamicObject org = org("SST-ORG-S2L");
        DynamicObject ap = ap("SST-AP-S2L", org, TestData.base("bd_supplier", "SST-SUP-S2L"), new Object[]{"SST-PO-L1", 28, "SST-PO-L2", 12});
        PushArgs args = new PushArgs();
        args.setSourceEntityNumber("ap_finapbill");
        args.setTargetEntityNumber("cas_paybill");
        ListSelectedRow selected = new ListSelectedRow();
        selected.setPrimaryKeyValue(ap.getPkValue());
        args.setSelectedRows(Collections.singletonList(selected));
        // pushAndSave saves the pay bill pushed from the payable, and the reload gives its stored
        // rows before the first one is dropped.
        DynamicObject pay = reload(ConvertServiceHelper.pushAndSave(args).loadTargetDataObjects(null, null).get(0));
        // the cashier pays only the second row
        pay.getDynamicObjectCollection("entry").remove(0);
        pay.set("billstatus", "D");
        SaveServiceHelper.save(new DynamicObject[]{pay});

        // Here a pay bill starts the auto settle. The payable row it came from drops to 0, while
        // the 28 row stays untouched.
        new ApPayAutoSettleService().batchAutoSettle(new DynamicObject[]{pay}, false);

        List<DynamicObject> rows = reload(ap).getDynamicObjectCollection("detailentry");
        amounts(rows.get(0), "unsettleamt", 28);
        amounts(rows.get(1), "unsettleamt", 0);
    }

    @Test
    public void schemeSettlesTheOrgsPayablesWithThePaymentsOfTheirOwnSupplierOnly() {
        DynamicObject org = org("SST-ORG-S4");
        DynamicObject supplier = TestData.base("bd_supplier", "SST-SUP-S4");
        DynamicObject another = TestData.base("bd_supplier", "SST-SUP-S4B");
        // An empty core bill number gives no purchase-order link, so the scheme has to pair bills
        // by org and supplier. Payables of 100 and 50 meet payments of 80 and 70.
        DynamicObject ap1 = ap("SST-AP-S4-1", org, supplier, new Object[]{"", 100});
        DynamicObject ap2 = ap("SST-AP-S4-2", org, supplier, new Object[]{"", 50});
        // Paid to another supplier, so the scheme must leave its 40 unsettled.
        DynamicObject foreign = pay("SST-PAY-S4-9", "D", org, another, "", 40);
        DynamicObject pay1 = pay("SST-PAY-S4-1", "D", org, supplier, "", 80);
        DynamicObject pay2 = pay("SST-PAY-S4-2", "D", org, supplier, "", 70);
        DynamicObject scheme = TestData.of("ap_settlescheme", "{\"number\": \"SST-SCH\", \"name\": \"SST\", \"ruleentry\": [{\"settlerelation\": \"appaysettle\"}]}");
        scheme.getDynamicObjectCollection("orgentry").addNew().set("org", org);
        assertTrue(TestData.operate("save", "ap_settlescheme", scheme).isSuccess());

        new ApSchemeSettleService().schemeSettle(scheme);

        amounts(reload(ap1), "unsettleamount,settleamount", 0, 100);
        amounts(reload(ap2), "unsettleamount,settleamount", 0, 50);
        amounts(payRow(pay1), "e_settledamt,e_unsettledamt", 80, 0);
        amounts(payRow(pay2), "e_settledamt,e_unsettledamt", 70, 0);
        amounts(payRow(foreign), "e_settledamt,e_unsettledamt", 0, 40);
        // The scheme's log row reports 2 in recordcount.
        DynamicObject log = QueryServiceHelper.queryOne("ap_settlelog", "recordcount, message",
                new QFilter[]{new QFilter("scheme", "=", scheme.getPkValue())});
        assertEquals(2, log.getInt("recordcount"));
    }

    @Test
    public void importedSettlementsSettleEachAsAWholeOrAreMarkedFailedForTooLargeAnAmountOrAnUnpaidBill() {
        DynamicObject org = org("SST-ORG-S5");
        DynamicObject supplier = TestData.base("bd_supplier", "SST-SUP-S5");
        DynamicObject ap1 = ap("SST-AP-S5-1", org, supplier, new Object[]{"", 100});
        DynamicObject ap2 = ap("SST-AP-S5-2", org, supplier, new Object[]{"", 50});
        DynamicObject pay1 = pay("SST-PAY-S5-1", "D", org, supplier, "", 100);
        DynamicObject pay2 = pay("SST-PAY-S5-2", "D", org, supplier, "", 80);
        DynamicObject unpaid = pay("SST-PAY-S5-3", "C", org, supplier, "", 30);
        // ok settles 100 against 100. excess asks 80 from a payable of 50. status asks 30 from an
        // unpaid (C) bill.
        DynamicObject ok = importBill("SST-IMP-1", org, ap1, pay1, 100);
        DynamicObject excess = importBill("SST-IMP-2", org, ap2, pay2, 80);
        DynamicObject status = importBill("SST-IMP-3", org, ap2, unpaid, 30);

        // All three go through one settle operation. The operation as a whole is not successful,
        // yet ok still settles.
        OperationResult result = TestData.operate("settle", "ap_importsettle", ok, excess, status);

        assertFalse(result.isSuccess());
        assertEquals(Collections.singletonList(ok.getPkValue()), result.getSuccessPkIds());
        StringBuilder messages = new StringBuilder();
        for (IOperateInfo info : result.getAllErrorOrValidateInfo()) {
            messages.append(info.getMessage()).append('|');
        }
        // Both failures carry the same text after their own bill number. Only settleresult tells
        // the excess case (excessErr) from the status case (statusErr).
        assertEquals("SST-IMP-2 ：结算金额超额或单据状态异常。|SST-IMP-3 ：结算金额超额或单据状态异常。|", messages.toString());
        assertEquals("success", reload(ok).getString("settleresult"));
        assertEquals("excessErr", reload(excess).getString("settleresult"));
        assertEquals("statusErr", reload(status).getString("settleresult"));
        amounts(reload(ap1), "unsettleamount,settleamount", 0, 100);
        // The failed imports leave ap2 at 50 unsettled and pay2 at 80 unsettled.
        amounts(reload(ap2), "unsettleamount,settleamount", 50, 0);
        amounts(payRow(pay2), "e_settledamt,e_unsettledamt", 0, 80);
    }

    private static DynamicObject importBill(String billNo, DynamicObject org, DynamicObject main, DynamicObject asst, int amount) {
        // One import bill settles one payable against one pay bill. The same amount goes into
        // totalsettleamt and the one entry row's settleamt, and the bill is saved through the save
        // operation.
        DynamicObject bill = TestData.of("ap_importsettle", "{\"billno\": \"" + billNo + "\", \"settlerelation\": \"appaysettle\","
                + " \"billentity\": \"ap_finapbill\", \"totalsettleamt\": " + amount + ", \"entry\": [{\"e_billentity\": \"cas_paybill\","
                + " \"settleamt\": " + amount + "}]}");
        bill.set("org", org);
        bill.set("mainbillid", main.getPkValue());
        bill.set("mainbillnum", main.getString("billno"));
        bill.getDynamicObjectCollection("entry").get(0).set("billid", asst.getPkValue());
        bill.getDynamicObjectCollection("entry").get(0).set("billnum", asst.getString("billno"));
        assertTrue(TestData.operate("save", "ap_importsettle", bill).isSuccess());
        return bill;
    }

    @Test
    public void settleWebApiSettlesOnePairByIdsWhoseRecordTheSettleDateApiMovesWithinTheCurrentPeriodAndTheUnsettleApiTakesBack() {
        DynamicObject org = org("SST-ORG-S6");
        DynamicObject supplier = TestData.base("bd_supplier", "SST-SUP-S6");
        DynamicObject ap = ap("SST-AP-S6", org, supplier, new Object[]{"", 100});
        DynamicObject pay = pay("SST-PAY-S6", "D", org, supplier, "", 60);
        Map<String, Object> param = new HashMap<>();
        param.put("mainEntity", "ap_finapbill");
        // Bill ids are passed as strings.
        param.put("mainBillId", String.valueOf(ap.getPkValue()));
        param.put("asstEntity", "cas_paybill");
        param.put("asstBillId", String.valueOf(pay.getPkValue()));
        param.put("settleParam", "1");
        // Without "relation" the API returns the message Incomplete parameters. Only after
        // relation appaysettle is added does the call settle.
        assertEquals("Incomplete parameters", new ApSettleApi().doCustomService(param).getMessage());

        param.put("relation", "appaysettle");
        ApiResult result = new ApSettleApi().doCustomService(param);
        assertTrue(result.isSuccess());
        // The 60 pay bill settles 60 of the 100 payable, leaving 40, and produces one settle
        // record.
        amounts(reload(ap), "unsettleamount,settleamount", 40, 60);
        List<DynamicObject> records = records(ap);
        assertEquals(1, records.size());
        Long recordId = (Long) records.get(0).getPkValue();

        AbstractUpdateSettleDateService dates = (AbstractUpdateSettleDateService) ArApServiceAPIFactory.getService("apupdatesettledate");
        try {
            // The 1st of last month lies before the current period start set by org(), so moving
            // the settle date must throw KDBizException with the period message.
            dates.updateSettleDate(Collections.singletonList(recordId), monthStart(-1));
            fail("moved a settle record into a closed period");
        } catch (KDBizException e) {
            assertTrue(e.getMessage(), e.getMessage().contains("早于当前期间的开始日期"));
        }
        Date later = monthStart(1);
        // Moving the record to the 1st of next month succeeds, and the ap_journal row sourced from
        // the settle record takes that date as its bizdate.
        dates.updateSettleDate(Collections.singletonList(recordId), later);
        DynamicObject journal = QueryServiceHelper.queryOne("ap_journal", "bizdate", new QFilter[]{
                new QFilter("sourcebilltype", "=", "ap_settlerecord"), new QFilter("sourcebillid", "=", recordId)});
        assertEquals(later, journal.getDate("bizdate"));

        AbstractUnSettleService unsettle = (AbstractUnSettleService) ArApServiceAPIFactory.getService("apunsettle");
        // Unsettling the record by id gives back the payable's 100 and the pay bill's 60 and
        // deletes the record.
        assertTrue(unsettle.unSettle(Collections.singletonList(recordId)).isSuccess());
        amounts(reload(ap), "unsettleamount,settleamount", 100, 0);
        amounts(payRow(pay), "e_settledamt,e_unsettledamt", 0, 60);
        assertEquals(0, records(ap).size());
    }
}
