/*
 * Exercises two AP features: transferring payables to another supplier, both by row and for a
 * whole bill, and the push APIs that make finance payables from purchase-in bills. Each test
 * creates its own org through org(), so no two tests share settle records, journals or locks.
 * source() builds the payable, transferByRow() fills and confirms the dialog, and helpers such as
 * rows(), transferRecords() and remainQty() reload saved state before asserting. The push tests
 * build purchase-in bills with purInBill() and compare the payables made by the push API, by the
 * list push, or by both in turn through pushedInParts().
 */
package kd.fi.ap.mservice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.junit.Test;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.ap.TestData;
import kd.fi.arapcommon.api.param.AssignBillPushParam;
import kd.fi.arapcommon.api.param.ServiceNameEnum;
import kd.fi.arapcommon.api.push.AbstractPushBillService;
import kd.fi.arapcommon.factory.ArApServiceAPIFactory;
import kd.fi.arapcommon.helper.ArApHelper;
import kd.fi.arapcommon.helper.BOTPHelper;
import kd.fi.arapcommon.helper.SystemParameterHelper;
import kd.fi.arapcommon.unittest.framework.dataprovider.CasPayBillTestDataProvider;
import kd.fi.arapcommon.unittest.framework.entity.CasPayBillDataDetailVO;
import kd.fi.arapcommon.unittest.scene.process.settle.ManualSettleUnitTestHelper;
import kd.fi.arapcommon.vo.ManualSettleParam;

/** transfer by row, whole-bill transfer and the push-bill APIs, each in an org of its own */
public class TransferAndPushApiTest {

    /** an org whose payables are initialised, settling by detail rows, current since the 1st of this month */
    private static DynamicObject org(String number) {
        DynamicObject org = TestData.of("bos_org", "{\"number\": \"" + number + "\", \"name\": \"" + number + "\", \"status\": \"C\", \"enable\": \"1\"}");
        SaveServiceHelper.save(new DynamicObject[]{org});
        DynamicObject init = TestData.of("ap_init", "{\"isfinishinit\": true, \"settlemodel\": \"1\"}");
        init.set("org", org);
        // Only the day of the month is changed, so start and current date fall on the 1st of the
        // current month but keep the present time of day.
        Calendar c = Calendar.getInstance();
        c.set(Calendar.DAY_OF_MONTH, 1);
        init.set("startdate", c.getTime());
        init.set("currentdate", c.getTime());
        SaveServiceHelper.save(new DynamicObject[]{init});
        return org;
    }

    /** an audited AP bill of the supplier, one detail row (quantity 1) per amount */
    private static DynamicObject source(String billNo, DynamicObject org, String supplier, int... rows) {
        // With exchangerate 1 and the same currency as base, every base amount set below equals
        // its original amount.
        DynamicObject bill = TestData.of("ap_finapbill", "{\"billno\": \"" + billNo + "\", \"billstatus\": \"C\", \"settlestatus\": \"unsettle\","
                + " \"exchangerate\": 1, \"quotation\": \"0\", \"asstacttype\": \"bd_supplier\"}");
        bill.set("org", org);
        bill.set("billtypeid", TestData.base("bos_billtype", "ApFin_pur_BT_S"));
        bill.set("asstact", TestData.base("bd_supplier", supplier));
        bill.set("currency", TestData.base("bd_currency", "CNY"));
        bill.set("basecurrency", TestData.base("bd_currency", "CNY"));
        bill.set("bizdate", new Date());
        BigDecimal total = BigDecimal.ZERO;
        for (int row : rows) {
            BigDecimal amt = BigDecimal.valueOf(row);
            DynamicObject d = bill.getDynamicObjectCollection("detailentry").addNew();
            d.set("quantity", BigDecimal.ONE);
            // Quantity 1 makes each price equal the row amount. unlockamt starts at the full
            // amount, so a new source has nothing locked.
            for (String f : new String[]{"price", "pricetax", "e_amount", "e_amountbase", "e_pricetaxtotal", "e_pricetaxtotalbase", "unsettleamt",
                    "unsettleamtbase", "unlockamt"}) {
                d.set(f, amt);
            }
            // total sums the rows; for example 600 and 400 give 1000, which goes on the single
            // plan row and on every header amount.
            total = total.add(amt);
        }
        DynamicObject plan = bill.getDynamicObjectCollection("planentity").addNew();
        plan.set("planduedate", new Date());
        for (String f : new String[]{"planpricetax", "planpricetaxloc", "unplansettleamt", "unplansettlelocamt", "unplanlockamt"}) {
            plan.set(f, total);
        }
        for (String f : new String[]{"pricetaxtotal", "pricetaxtotalbase", "amount", "unsettleamount", "unsettleamountbase"}) {
            bill.set(f, total);
        }
        SaveServiceHelper.save(new DynamicObject[]{bill});
        return bill;
    }

    /** the 按行转付 dialog confirmed: the rows (index into the source's rows, amount) go to the supplier, each source apart */
    private static OperationResult transferByRow(DynamicObject source, String supplier, int... rows) {
        DynamicObject info = TestData.of("transferpaybill", "{\"methodtype\": \"false\", \"asstacttype\": \"bd_supplier\"}");
        info.set("org", source.get("org"));
        info.set("asstact", TestData.base("bd_supplier", supplier));
        info.set("transdate", new Date());
        List<DynamicObject> details = source.getDynamicObjectCollection("detailentry");
        // rows is read in pairs (source row index, amount), so an odd length fails on rows[i + 1].
        // For example 1,100,0,300 adds two dialog rows: source row 1 for 100, then source row 0
        // for 300.
        for (int i = 0; i < rows.length; i += 2) {
            DynamicObject row = info.getDynamicObjectCollection("entry").addNew();
            row.set("finbillid", source.getPkValue());
            row.set("finentryid", details.get(rows[i]).getPkValue());
            // Every dialog row transfers a quantity of 1, with amount and price-tax total both set
            // to the pair's amount.
            row.set("transqty", BigDecimal.ONE);
            row.set("transamount", BigDecimal.valueOf(rows[i + 1]));
            row.set("transpricetaxtotal", BigDecimal.valueOf(rows[i + 1]));
        }
        return TestData.operate("confirm", "transferpaybill", info);
    }

    private static void ok(OperationResult result) {
        // The failure message carries both the operation's message and all error or validation
        // info, so a refused operation shows its reason.
        assertTrue(result.getMessage() + " " + result.getAllErrorOrValidateInfo(), result.isSuccess());
    }

    private static DynamicObject transferBillOf(DynamicObject source) {
        // The transfer bill is the payable whose sourcebillid is the source and whose istanspay
        // flag is set. loadSingle fetches only the listed fields.
        return BusinessDataServiceHelper.loadSingle("ap_finapbill", "id,billno,billstatus,istanspay,asstact,pricetaxtotal,settlestatus,"
                + "detailentry.e_pricetaxtotal,detailentry.e_sourcebillentryid,detailentry.unsettleamt", new QFilter[]{
                new QFilter("sourcebillid", "=", source.getPkValue()), new QFilter("istanspay", "=", Boolean.TRUE)});
    }

    private static DynamicObject reload(DynamicObject bill) {
        // Reloads by primary key and entity name, so assertions see the saved state rather than
        // the object held in memory.
        return BusinessDataServiceHelper.loadSingle(bill.getPkValue(), bill.getDataEntityType().getName());
    }

    /** the rows' values of the fields, row after row */
    private static void rows(DynamicObject bill, String fields, long... expected) {
        // expected lists the values row after row and field by field: i / f.length picks the row
        // and i % f.length picks the field. With "lockedamt,unlockamt" and 300,300,100,300, row 0
        // must show 300 locked and 300 unlocked, and row 1 must show 100 locked and 300 unlocked.
        String[] f = fields.split(",");
        List<DynamicObject> rows = reload(bill).getDynamicObjectCollection("detailentry");
        for (int i = 0; i < expected.length; i++) {
            String field = f[i % f.length];
            assertEquals("row " + (i / f.length) + " " + field, 0,
                    BigDecimal.valueOf(expected[i]).compareTo(rows.get(i / f.length).getBigDecimal(field)));
        }
    }

    /** the transfer settle records of the source: {source row, transfer row's source row, amount} each */
    private static List<String> transferRecords(DynamicObject source) {
        List<String> records = new ArrayList<>();
        // Settle records are those whose main bill is the source and whose relation is "paytrans",
        // ordered by billno. Each record's asst row is a transfer-bill row, which is looked up to
        // find the source row it came from.
        for (DynamicObject r : QueryServiceHelper.query("ap_settlerecord", "mainbillentryid, entry.billentryid, totalsettleamt",
                new QFilter[]{new QFilter("mainbillid", "=", source.getPkValue()), new QFilter("settlerelation", "=", "paytrans")}, "billno")) {
            DynamicObject transferRow = QueryServiceHelper.queryOne("ap_finapbill", "detailentry.e_sourcebillentryid src",
                    new QFilter[]{new QFilter("detailentry.id", "=", r.getLong("entry.billentryid"))});
            // Strings take the form "mainRow<-transferRowSource:amount" with trailing zeros
            // stripped, so 300.00 reads as 300.
            records.add(r.getLong("mainbillentryid") + "<-" + transferRow.getLong("src") + ":" + r.getBigDecimal("totalsettleamt").stripTrailingZeros().toPlainString());
        }
        return records;
    }

    /** a saved, audited purchase-in bill of the supplier PSH-SUP in a new org, with these rows (JSON objects) */
    private static DynamicObject purInBill(String billNo, String org, String rows) {
        TestData.base("bos_billtype", "ApFin_pur_BT_S");
        DynamicObject in = TestData.of("im_purinbill", "{\"billno\": \"" + billNo + "\", \"billstatus\": \"C\", \"biztime\": \"2026-01-05\","
                + " \"exchangerate\": 1, \"billentry\": [" + rows + "]}");
        in.set("org", org(org));
        in.set("supplier", TestData.base("bd_supplier", "PSH-SUP"));
        DynamicObject currency = TestData.base("bd_currency", "PSH-CUR");
        // An amount precision of 2 is saved on the currency with the scheme; the push tests'
        // rounding depends on it. The last test replaces this currency on the bill.
        currency.set("amtprecision", 2);
        DynamicObject scheme = TestData.base("im_invscheme", "PSH-IN");
        scheme.set("transceivertype", TestData.base("bd_transceivertype", "PSH-IN"));
        SaveServiceHelper.save(new DynamicObject[]{currency, scheme});
        in.set("currency", currency);
        in.set("invscheme", scheme);
        // The bill goes through the save operation instead of a direct save, and it must succeed.
        ok(TestData.operate("save", "im_purinbill", in));
        return in;
    }

    private static String rowId(DynamicObject bill, int i) {
        // The row's primary key as a string, used to build the expected transferRecords strings.
        return String.valueOf(bill.getDynamicObjectCollection("detailentry").get(i).getPkValue());
    }

    /**
     * Source rows are 600 and 400, and 300 and 100 are transferred. The locks leave 300 and 300
     * unlocked, and the transfer bill totals 400. On audit, each transfer row settles against the
     * same source row it came from. The source rows then show 300 and 100 settled while their
     * locked amounts stay, so the source is part settled and the transfer bill is still unsettled.
     */
    @Test
    public void transferByRowMakesASubmittedBillOfTheOtherSupplierLocksTheSourceRowsAndItsAuditSettlesEachWithItsOwnSourceRow() {
        DynamicObject org = org("TRF-ORG-1");
        DynamicObject source = source("TRF-1", org, "TRF-SUP-A", 600, 400);
        // the dialog lists the second row first: the transfer bill keeps that order
        ok(transferByRow(source, "TRF-SUP-B", 1, 100, 0, 300));

        DynamicObject transfer = transferBillOf(source);
        assertEquals("B", transfer.getString("billstatus"));
        assertEquals("TRF-SUP-B", BusinessDataServiceHelper.loadSingle(transfer.get("asstact.id"), "bd_supplier").getString("number"));
        rows(source, "lockedamt,unlockamt", 300, 300, 100, 300);
        assertEquals(0, BigDecimal.valueOf(400).compareTo(transfer.getBigDecimal("pricetaxtotal")));

        ok(TestData.operate("audit", "ap_finapbill", transfer));
        assertEquals(Arrays.asList(rowId(source, 0) + "<-" + rowId(source, 0) + ":300", rowId(source, 1) + "<-" + rowId(source, 1) + ":100"),
                transferRecords(source));
        rows(source, "settledamt,unsettleamt,lockedamt", 300, 300, 300, 100, 300, 100);
        assertEquals("partsettle", reload(source).getString("settlestatus"));
        // the transfer bill is what the other supplier is owed now
        assertEquals("unsettle", reload(transfer).getString("settlestatus"));
    }

    /**
     * Both rows are transferred in full (300 + 80). Every journal row made from the settle records
     * is on the source supplier JA in CNY, and together they take 380 off its payable, hence -380.
     */
    @Test
    public void theJournalOfATransfersSettleRecordsTakesTheAmountOffTheSourceSupplierOnlyInItsBaseCurrency() {
        DynamicObject org = org("TRF-ORG-J1");
        DynamicObject source = source("TRF-J1", org, "TRF-SUP-JA", 300, 80);
        ok(transferByRow(source, "TRF-SUP-JB", 0, 300, 1, 80));
        ok(TestData.operate("audit", "ap_finapbill", transferBillOf(source)));

        BigDecimal taken = BigDecimal.ZERO;
        for (DynamicObject row : QueryServiceHelper.query("ap_journal", "asstact.number sup, basecurrency.number base, payableamt",
                new QFilter[]{new QFilter("org", "=", org.getPkValue()), new QFilter("sourcebilltype", "=", "ap_settlerecord")})) {
            assertEquals("TRF-SUP-JA", row.getString("sup"));
            assertEquals("CNY", row.getString("base"));
            taken = taken.add(row.getBigDecimal("payableamt"));
        }
        assertEquals(0, BigDecimal.valueOf(-380).compareTo(taken));
    }

    @Test
    public void transferringMoreThanTheRowOrTheBillHasUnlockedIsRefusedWithTheCodesMessagesAndKeepsNothing() {
        DynamicObject org = org("TRF-ORG-2");
        DynamicObject source = source("TRF-2", org, "TRF-SUP-A", 600, 400);
        ok(transferByRow(source, "TRF-SUP-B", 1, 300));

        OperationResult overRow = transferByRow(source, "TRF-SUP-B", 1, 150);
        assertFalse(overRow.isSuccess());
        assertEquals("转付单的应付金额超过了源单的未锁定金额，请检查。", overRow.getMessage());
        OperationResult overBill = transferByRow(source, "TRF-SUP-B", 0, 600, 1, 150);
        assertFalse(overBill.isSuccess());
        assertEquals("转付应付金额合计超过了源单应付余额，请修改。", overBill.getAllErrorOrValidateInfo().get(0).getMessage());

        // Exactly one bill points at the source, the first transfer, so neither refused attempt
        // saved a bill or changed a lock.
        assertEquals(1, QueryServiceHelper.query("ap_finapbill", "id", new QFilter[]{new QFilter("sourcebillid", "=", source.getPkValue())}).size());
        rows(source, "lockedamt,unlockamt", 0, 600, 300, 100);
    }

    @Test
    public void unauditOfATransferBillTakesBackItsSettlementWithTheSourceAndItsDeletionReleasesTheSourceRows() {
        DynamicObject org = org("TRF-ORG-3");
        DynamicObject source = source("TRF-3", org, "TRF-SUP-A", 600, 400);
        ok(transferByRow(source, "TRF-SUP-B", 0, 200));
        DynamicObject transfer = transferBillOf(source);
        ok(TestData.operate("audit", "ap_finapbill", transfer));
        rows(source, "settledamt,lockedamt", 200, 200, 0, 0);

        ok(TestData.operate("unaudit", "ap_finapbill", reload(transfer)));
        assertTrue(transferRecords(source).isEmpty());
        rows(source, "settledamt,lockedamt,unlockamt", 0, 200, 400, 0, 0, 400);

        ok(TestData.operate("delete", "ap_finapbill", reload(transfer)));
        rows(source, "lockedamt,unlockamt", 0, 600, 0, 400);
    }

    @Test
    public void aTransferBillPaidBeforeItsAuditStillSettlesItsWholeAmountWithTheSource() {
        DynamicObject org = org("TRF-ORG-5");
        SystemParameterHelper.setSystemParameter(false, org.getLong("id"), Collections.singletonMap("ap_016", 1));
        DynamicObject source = source("TRF-5", org, "TRF-SUP-A", 600, 400);
        ok(transferByRow(source, "TRF-SUP-B", 0, 100));
        DynamicObject transfer = reload(transferBillOf(source));
        DynamicObject pay = CasPayBillTestDataProvider.buildByEntryPriceTaxTotal("TRF-5-PAY", org,
                Collections.singletonList(CasPayBillDataDetailVO.New().setPriceTaxTotal(BigDecimal.valueOf(100))));
        ManualSettleParam param = new ManualSettleParam();
        param.setTotal(true);
        param.setOrgPk(org.getLong("id"));
        param.setSettleEntryParam(ArApHelper.getApSettleParam(org.getLong("id")));
        SettleServiceFactory.getManualService("appaysettle").manualSettle(
                ManualSettleUnitTestHelper.buildMainRowsByTotal(transfer, BigDecimal.valueOf(100), false),
                ManualSettleUnitTestHelper.buildAsstRowsByTotal(pay, BigDecimal.valueOf(100), false), param);
        assertEquals("settled", reload(transfer).getString("settlestatus"));

        ok(TestData.operate("audit", "ap_finapbill", reload(transfer)));
        assertEquals(Collections.singletonList(rowId(source, 0) + "<-" + rowId(source, 0) + ":100"), transferRecords(source));
        rows(source, "settledamt,lockedamt", 100, 100, 0, 0);
        rows(transfer, "settledamt,unsettleamt", 100, 0);
    }

    @Test
    public void wholeBillTransferToTwoSuppliersSharesEachSourceRowAndTheirAuditSettlesTheSourceInFull() {
        DynamicObject org = org("TRF-ORG-4");
        DynamicObject source = source("TRF-4", org, "TRF-SUP-A", 500, 200);
        ok(TestData.operate("transferall", "ap_finapbill", source));
        DynamicObject info = TestData.of("ap_transferall", "{\"head_asstacttype\": \"bd_supplier\", \"head_exchangerate\": 1, \"quotation\": \"0\","
                + " \"transferamount\": 700, \"tagentry\": [{\"t_asstacttype\": \"bd_supplier\", \"transpricetaxtotal\": 490},"
                + " {\"t_asstacttype\": \"bd_supplier\", \"transpricetaxtotal\": 210}]}");
        info.set("org", org);
        info.set("fincurrency", TestData.base("bd_currency", "CNY"));
        info.set("transdate", new Date());
        info.getDynamicObjectCollection("entryentity").addNew().set("finbillid", source.getPkValue());
        info.getDynamicObjectCollection("tagentry").get(0).set("t_asstact", TestData.base("bd_supplier", "TRF-SUP-B"));
        info.getDynamicObjectCollection("tagentry").get(1).set("t_asstact", TestData.base("bd_supplier", "TRF-SUP-C"));
        ok(TestData.operate("confirm", "ap_transferall", info));

        DynamicObject[] transfers = BusinessDataServiceHelper.load("ap_finapbill", "id,billstatus,asstact,pricetaxtotal", new QFilter[]{
                new QFilter("sourcebillid", "=", source.getPkValue()), new QFilter("istanspay", "=", Boolean.TRUE)});
        assertEquals(2, transfers.length);
        rows(transfers[0], "e_pricetaxtotal", 350, 140);
        rows(transfers[1], "e_pricetaxtotal", 150, 60);
        rows(source, "lockedamt,unlockamt", 500, 0, 200, 0);

        // Two bills with two rows each give four paytrans records, and together they settle the
        // whole 700 of the source.
        ok(TestData.operate("audit", "ap_finapbill", transfers));
        assertEquals(4, transferRecords(source).size());
        DynamicObject after = reload(source);
        assertEquals("settled", after.getString("settlestatus"));
        assertEquals(0, BigDecimal.valueOf(700).compareTo(after.getBigDecimal("settleamount")));
    }

    @Test
    public void pushFinApBillServiceMakesASavedFinanceBillOfTheChosenPurchaseInRowLinkedToIt() {
        DynamicObject in = purInBill("PSH-IN-1", "PSH-ORG-1",
                "{\"qty\": 4, \"baseqty\": 4, \"price\": 50, \"priceandtax\": 50, \"actualprice\": 50, \"actualtaxprice\": 50, \"amount\": 200, \"amountandtax\": 200},"
                + " {\"qty\": 6, \"baseqty\": 60, \"price\": 50, \"priceandtax\": 50, \"actualprice\": 50, \"actualtaxprice\": 50, \"amount\": 300, \"amountandtax\": 300}");
        AssignBillPushParam param = new AssignBillPushParam(in.getLong("id"),
                in.getDynamicObjectCollection("billentry").get(1).getLong("id"));
        param.getTarFieldValueMap().put("quantity", BigDecimal.valueOf(2));

        List<Object> ids = ArApServiceAPIFactory.getPushBillService(ServiceNameEnum.PUSHFINAP.getValue())
                .assignBillEntryPush("im_purinbill", "billentry", Collections.singletonList(param));

        assertEquals(1, ids.size());
        DynamicObject bill = BusinessDataServiceHelper.loadSingle(ids.get(0), "ap_finapbill");
        assertEquals("A", bill.getString("billstatus"));
        assertEquals(0, BigDecimal.valueOf(100).compareTo(bill.getBigDecimal("pricetaxtotal")));
        rows(bill, "quantity,e_pricetaxtotal,unlockamt,e_baseunitqty", 2, 100, 100, 20);
        assertEquals(Collections.singletonList(in.getLong("id")),
                BOTPHelper.loadNearUpBillIds("ap_finapbill", "im_purinbill", new Long[]{bill.getLong("id")}).get(bill.getLong("id")));
    }

    // the list's push of purchase-in bills by the pair's default rule
    @Test
    public void aPurchaseInBillPushedFromItsListGivesAPayableWhoseHeaderTotalsItsRowsAndWhichSubmits() {
        // Both rows go into one payable: 226 + 113 = 339. Their conversion rates are 20 / 2 = 10
        // and 1 / 1 = 1.
        DynamicObject in = purInBill("PSH-IN-2", "PSH-ORG-2",
                "{\"qty\": 2, \"baseqty\": 20, \"price\": 100, \"priceandtax\": 113, \"amount\": 200, \"taxamount\": 26, \"amountandtax\": 226},"
                + " {\"qty\": 1, \"baseqty\": 1, \"price\": 100, \"priceandtax\": 113, \"amount\": 100, \"taxamount\": 13, \"amountandtax\": 113}");

        DynamicObject bill = TestData.pushAndSave("ap_finapbill", in).get(0);

        ok(TestData.operate("submit", "ap_finapbill", bill));
        assertEquals(0, BigDecimal.valueOf(339).compareTo(reload(bill).getBigDecimal("pricetaxtotal")));
        rows(bill, "e_unitconvertrate", 10, 1);
    }

    // a second push of a purchase-in bill takes what its rows have left to invoice, and none when nothing is left
    @Test
    public void aSecondListPushOfAPurchaseInBillTakesOnlyWhatIsLeftAndNoPayableWhenNothingIs() {
        // The push API takes 1 of the first row, so the list push takes 3 x 50 = 150 of it and all
        // of the second row (2 x 50 = 100). A third push has nothing left, gives no payable, and
        // leaves 0 on the first row.
        DynamicObject in = purInBill("PSH-IN-3", "PSH-ORG-3",
                "{\"qty\": 4, \"baseqty\": 4, \"price\": 50, \"priceandtax\": 50, \"amount\": 200, \"amountandtax\": 200},"
                + " {\"qty\": 2, \"baseqty\": 2, \"price\": 50, \"priceandtax\": 50, \"amount\": 100, \"amountandtax\": 100}");

        rows(pushedInParts(in, 1)[1], "quantity,e_pricetaxtotal", 3, 150, 2, 100);
        assertTrue(TestData.pushAndSave("ap_finapbill", in).isEmpty());
        assertEquals(0, reload(in).getDynamicObjectCollection("billentry").get(0).getBigDecimal("remainjoinpriceqty").signum());
    }

    @Test
    public void aWrittenOffPayableGivesItsPurchaseInRowsBackWhatItTookAndUnauditingTheWriteOffTakesItAgain() {
        // The payable takes all of both rows and is audited. The write-off push through the
        // FINAPWRITEOFF service returns the red bill's id, and the purchase-in rows get their 12
        // and 5 back. Unauditing the red bill takes them away again.
        DynamicObject in = purInBill("PSH-IN-4", "PSH-ORG-4",
                "{\"qty\": 12, \"baseqty\": 12, \"price\": 8, \"priceandtax\": 8, \"amount\": 96, \"amountandtax\": 96},"
                + " {\"qty\": 5, \"baseqty\": 5, \"price\": 20, \"priceandtax\": 20, \"amount\": 100, \"amountandtax\": 100}");
        DynamicObject payable = TestData.pushAndSave("ap_finapbill", in).get(0);
        ok(TestData.operate("submit", "ap_finapbill", payable));
        ok(TestData.operate("audit", "ap_finapbill", reload(payable)));
        Object red = ((AbstractPushBillService) ArApServiceAPIFactory.getPushBillService(ServiceNameEnum.FINAPWRITEOFF.getValue()))
                .assignBillPush("ap_finapbill", Collections.singletonList(new AssignBillPushParam(payable.getLong("id"))), null).get(0);
        assertEquals(Arrays.asList("12", "5"), remainQty(in));

        ok(OperationServiceHelper.executeOperate("unaudit", "ap_finapbill", new Object[]{red}, OperateOption.create()));
        assertEquals(Arrays.asList("0", "0"), remainQty(in));
    }

    private static List<String> remainQty(DynamicObject in) {
        List<String> qty = new ArrayList<>();
        // Trailing zeros are stripped so that the quantity compares as "12" whatever its scale.
        reload(in).getDynamicObjectCollection("billentry").forEach(r -> qty.add(r.getBigDecimal("remainjoinpriceqty").stripTrailingZeros().toPlainString()));
        return qty;
    }

    @Test
    public void aRowPushedInPartsGivesPayablesAtTheCurrencysPrecisionThatAddUpToTheRow() {
        // 1 of 3 goes by the API and 2 by the list. The rest has a total of 2 x 37.6667 rounded to
        // 75.33 and an amount of 66.66, leaving 75.33 - 66.66 = 8.67 tax. The first part must then
        // hold 37.67, 33.34 and 4.33, so that the sums give back exactly 113, 100 and 13.
        DynamicObject in = purInBill("PSH-IN-5", "PSH-ORG-5", "{\"qty\": 3, \"baseqty\": 3, \"price\": 33.3333, \"priceandtax\": 37.6667,"
                + " \"taxrate\": 13, \"amount\": 100, \"taxamount\": 13, \"amountandtax\": 113}");
        DynamicObject[] parts = pushedInParts(in, 1);

        DynamicObject rest = parts[1];
        DynamicObject row = rest.getDynamicObjectCollection("detailentry").get(0);
        assertEquals("75.33 66.66 8.67 75.33", row.getBigDecimal("e_pricetaxtotal").toPlainString() + " " + row.getBigDecimal("e_amount").toPlainString()
                + " " + row.getBigDecimal("e_tax").toPlainString() + " " + rest.getBigDecimal("unsettleamount").toPlainString());
        assertEquals(Arrays.asList("113", "100", "13"), sums(parts));
    }

    /** the payable of qty of the bill's first row pushed by the push API, then the payable of the rest pushed from the list */
    private static DynamicObject[] pushedInParts(DynamicObject in, int qty) {
        // Only the bill's first row is pushed by the API. The list push that follows takes what
        // all rows still have left.
        AssignBillPushParam param = new AssignBillPushParam(in.getLong("id"), in.getDynamicObjectCollection("billentry").get(0).getLong("id"));
        param.getTarFieldValueMap().put("quantity", BigDecimal.valueOf(qty));
        Object part = ArApServiceAPIFactory.getPushBillService(ServiceNameEnum.PUSHFINAP.getValue())
                .assignBillEntryPush("im_purinbill", "billentry", Collections.singletonList(param)).get(0);
        // The list-pushed payable is reloaded so its saved, rounded amounts are compared.
        return new DynamicObject[]{BusinessDataServiceHelper.loadSingle(part, "ap_finapbill"), reload(TestData.pushAndSave("ap_finapbill", in).get(0))};
    }

    /** price-tax total, amount and tax of the two payables together */
    private static List<String> sums(DynamicObject[] parts) {
        // Adds each field of part 0 and part 1, then strips trailing zeros so "113" matches
        // regardless of scale.
        return Stream.of("pricetaxtotal", "amount", "tax").map(f -> parts[0].getBigDecimal(f).add(parts[1].getBigDecimal(f))
                .stripTrailingZeros().toPlainString()).collect(Collectors.toList());
    }

    @Test
    public void aRowPushedInPartsInACurrencyWithoutDecimalsGivesWholeUnitsThatAddUpToTheRow() {
        // With the PSH-JPY currency saved on the bill, 5 of 7 units go by the list push. 5 x
        // 161.43 = 807.15 gives 807, and 5 x 142.86 = 714.3 gives 714, leaving 93 tax. The API
        // part must hold 323, 286 and 37 for the sums to come back to 1130, 1000 and 130.
        DynamicObject in = purInBill("PSH-IN-6", "PSH-ORG-6", "{\"qty\": 7, \"baseqty\": 7, \"price\": 142.86, \"priceandtax\": 161.43,"
                + " \"taxrate\": 13, \"amount\": 1000, \"taxamount\": 130, \"amountandtax\": 1130}");
        in.set("currency", TestData.base("bd_currency", "PSH-JPY"));
        SaveServiceHelper.save(new DynamicObject[]{in});

        DynamicObject[] parts = pushedInParts(in, 2);

        DynamicObject row = parts[1].getDynamicObjectCollection("detailentry").get(0);
        assertEquals("807 714 93", row.getBigDecimal("e_pricetaxtotal").toPlainString() + " " + row.getBigDecimal("e_amount").toPlainString()
                + " " + row.getBigDecimal("e_tax").toPlainString());
        assertEquals(Arrays.asList("1130", "1000", "130"), sums(parts));
    }
}
