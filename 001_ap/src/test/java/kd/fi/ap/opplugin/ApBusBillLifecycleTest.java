/*
 * Exercises the estimated AP bill ap_busbill through its platform operations. It covers submit
 * under a purchase order amount control, audit of a revaluation bill, unaudit guarded by cost
 * accounting's estimate, write-back through the API and through batchwoff, and the refusal of
 * write-back while a downstream finance bill is still saved. bill builds a bill from JSON text,
 * audited runs save, submit and audit and then reloads the bill, and estimates finds the
 * downstream cost estimate bills. Amounts are compared by value with compareTo, so scale does not
 * matter.
 */
package kd.fi.ap.opplugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.junit.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.botp.runtime.ConvertOperationResult;
import kd.bos.entity.botp.runtime.PushArgs;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.operate.result.IOperateInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.botp.ConvertServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.ap.TestData;
import kd.fi.ap.mservice.api.push.BusBillWoffServiceImpl;
import kd.fi.arapcommon.api.param.AssignBillPushParam;
import kd.fi.arapcommon.helper.BOTPHelper;

/** the estimated AP bill (ap_busbill) from submit to write-back, with cost accounting's estimates */
public class ApBusBillLifecycleTest {

    /** a bill of the organisation with rows {quantity, price}, each also with the fields of rowExtra (JSON members) */
    private static DynamicObject bill(String org, String rowExtra, int[]... rows) {
        // TestData.base is called for each base record that the JSON below names by number.
        TestData.base("bos_org", org);
        TestData.base("bd_supplier", "BUS-SUP");
        TestData.base("bd_currency", "BUS-CNY");
        TestData.base("bd_material", "BUS-MAT");
        // The counterparty is a supplier, and the exchange rate is 1 with the same currency as the
        // base currency.
        StringBuilder json = new StringBuilder("{org:'" + org + "',asstacttype:'bd_supplier',asstact:'BUS-SUP',currency:'BUS-CNY',"
                + "basecurrency:'BUS-CNY',exchangerate:1,bizdate:'2026-01-05',entry:[");
        int total = 0;
        for (int[] r : rows) {
            // Amount is quantity times price: {2,100} gives 200 and {1,50} gives 50, a header
            // total of 250. The unit price and the tax unit price are the same number.
            int amount = r[0] * r[1];
            total += amount;
            // Each row starts fully open: its unwoff quantity equals its quantity and its unwoff
            // amount equals its amount. rowExtra is pasted inside the row object, so it must be
            // empty or begin with a comma.
            json.append(String.format("{e_material:'BUS-MAT',e_quantity:%d,e_baseunitqty:%d,e_unitprice:%d,e_taxunitprice:%d,e_amount:%d,"
                    + "e_pricetaxtotal:%d,e_unwoffqty:%d,e_unwoffamt:%d%s},", r[0], r[0], r[1], r[1], amount, amount, r[0], amount, rowExtra));
        }
        // The header's amount, price-tax total and unwoff amount are all set to the sum of the row
        // amounts.
        json.append("],amount:").append(total).append(",pricetaxtotal:").append(total).append(",unwoffamt:").append(total).append('}');
        return TestData.of("ap_busbill", json.toString());
    }

    /**
     * Each step must succeed; the bill is then reloaded so callers see its status and fields as
     * stored after audit.
     */
    private static DynamicObject audited(DynamicObject bill) {
        assertTrue(TestData.operate("save", "ap_busbill", bill).isSuccess());
        assertTrue(TestData.operate("submit", "ap_busbill", bill).isSuccess());
        assertTrue(TestData.operate("audit", "ap_busbill", bill).isSuccess());
        return BusinessDataServiceHelper.loadSingle(bill.getPkValue(), "ap_busbill");
    }

    private static Map<Long, Set<Long>> estimates(DynamicObject... bills) {
        // Returns a map from bill id to the set of downstream cal_costestimatebill ids; the tests
        // use its size or its first value.
        Long[] ids = Arrays.stream(bills).map(b -> b.getLong("id")).toArray(Long[]::new);
        return BOTPHelper.findDirtTargetBillIds("ap_busbill", ids, "cal_costestimatebill", "cal_costestimatebill");
    }

    private static List<String> messages(OperationResult result) {
        return result.getAllErrorOrValidateInfo().stream().map(IOperateInfo::getMessage).collect(Collectors.toList());
    }

    private static void assertAmount(String expected, BigDecimal actual) {
        // Compares by value so that 400 equals 400.00, and the message shows both numbers.
        assertEquals(expected + " <> " + actual, 0, new BigDecimal(expected).compareTo(actual));
    }

    @Test
    public void submitRefusesRowsPastThePurchaseOrderAmountWhileNocheckSubmitSkipsTheCheck() {
        DynamicObject org = TestData.base("bos_org", "BUS-ORG2");
        // The order allows no overpay and has one row at price 50 with an amount with tax of 500
        // for a base quantity of 10.
        DynamicObject order = TestData.of("pm_purorderbill", "{billno:'BUS-PO-1',org:'BUS-ORG2',supplier:'BUS-SUP',invoicesupplier:'BUS-SUP',"
                + "settlecurrency:'BUS-CNY',isallowoverpay:false,billentry:[{price:50,priceandtax:50,amountandtax:500,baseqty:10}]}");
        // The order row's settle org is the org that the bus bills belong to.
        order.getDynamicObjectCollection("billentry").get(0).set("entrysettleorg", org);
        SaveServiceHelper.save(new DynamicObject[]{order});
        // Each bus bill row is linked to the order row as its core bill, so the submit control can
        // weigh the rows against the order.
        String core = String.format(",corebillid:%d,corebillentryid:%d,e_corebilltype:'pm_purorderbill'", order.getLong("id"),
                order.getDynamicObjectCollection("billentry").get(0).getLong("id"));
        // Enables an execution control on ap_busbill at submit; the finally block disables it
        // again so that other tests are not checked.
        DynamicObject control = TestData.of("arap_execcontrol", "{number:'SZJK-PRE-0085',enable:'1',bizobj:'ap_busbill',ctrlpoint:'submit'}");
        SaveServiceHelper.save(new DynamicObject[]{control});
        try {
            // 8 at 50 is 400 and 3 at 50 is 150: together 550, past the order's 500, while the
            // first bill alone fits.
            DynamicObject first = bill("BUS-ORG2", core, new int[]{8, 50});
            DynamicObject second = bill("BUS-ORG2", core, new int[]{3, 50});
            TestData.operate("save", "ap_busbill", first, second);

            assertTrue(TestData.operate("submit", "ap_busbill", first).isSuccess());
            // The second submit would take the order past 500, so it is refused and the bill stays
            // in status A.
            OperationResult refused = TestData.operate("submit", "ap_busbill", second);
            assertFalse(refused.isSuccess());
            assertTrue(refused.getMessage(), refused.getMessage().contains("超过采购订单价税合计，请检查物料明细第1行"));
            assertEquals("A", BusinessDataServiceHelper.loadSingle(second.getPkValue(), "ap_busbill").getString("billstatus"));

            // nochecksubmit takes the same bill to status B without the control refusing it.
            assertTrue(TestData.operate("nochecksubmit", "ap_busbill", second).isSuccess());
            assertEquals("B", BusinessDataServiceHelper.loadSingle(second.getPkValue(), "ap_busbill").getString("billstatus"));
            DynamicObject submitted = BusinessDataServiceHelper.loadSingle(first.getPkValue(), "ap_busbill");
            // The first bill's open amount without tax is its full 400.
            assertAmount("400", submitted.getBigDecimal("unwoffnotaxamt"));
        } finally {
            control.set("enable", "0");
            SaveServiceHelper.save(new DynamicObject[]{control});
        }
    }

    @Test
    public void auditOfARevaluationBillWritesBackTheBillItRevaluesAndCostAccountingRecordsItsEstimate() {
        DynamicObject org = TestData.base("bos_org", "BUS-ORG3");
        DynamicObject period = TestData.of("bd_period", "{number:'BUS-202601',name:'2026-01',begindate:'2026-01-01',enddate:'2026-01-31'}");
        SaveServiceHelper.save(new DynamicObject[]{period});
        // Gives the org a main cost account whose current period is the one just saved.
        DynamicObject account = TestData.of("cal_bd_costaccount", "{number:'BUS-CA',ismainaccount:true}");
        account.set("calorg", org);
        account.set("currentperiod", period);
        SaveServiceHelper.save(new DynamicObject[]{account});
        TestData.base("bd_supplier", "BUS-SUP");
        TestData.base("bd_currency", "BUS-CNY");
        TestData.base("bd_material", "BUS-MAT");
        // Two rows, 4 and 6 at 50: 200 plus 300, a total of 500.
        DynamicObject in = TestData.of("im_purinbill", "{billno:'BUS-PIN-1',org:'BUS-ORG3',supplier:'BUS-SUP',currency:'BUS-CNY',exchangerate:1,"
                + "biztime:'2026-01-03',billstatus:'C',billentry:[{material:'BUS-MAT',qty:4,baseqty:4,price:50,priceandtax:50,amount:200,"
                + "amountandtax:200},{material:'BUS-MAT',qty:6,baseqty:6,price:50,priceandtax:50,amount:300,amountandtax:300}]}");
        assertTrue(TestData.operate("save", "im_purinbill", in).isSuccess());
        // The first push, once audited, is the ordinary estimate and has exactly one cost
        // estimate.
        DynamicObject estimated = audited(pushFrom(in));
        assertEquals(1, estimates(estimated).size());

        // A second push from the same in-stock bill becomes the revaluation: it names the audited
        // bill, takes the period's end date and reprices every row at 55.
        DynamicObject revaluation = pushFrom(in);
        revaluation.set("isrevaluation", true);
        revaluation.set("revaluasrcbusbillid", estimated.getPkValue());
        revaluation.set("revaluasrcbusbillno", estimated.getString("billno"));
        revaluation.set("bizdate", period.getDate("enddate"));
        for (DynamicObject row : revaluation.getDynamicObjectCollection("entry")) {
            row.set("e_unitprice", new BigDecimal("55"));
            // The price-tax total is recomputed as quantity × 55, so 4 gives 220 and 6 gives 330.
            row.set("e_pricetaxtotal", row.getBigDecimal("e_quantity").multiply(new BigDecimal("55")));
        }
        revaluation = audited(revaluation);

        DynamicObject revalued = BusinessDataServiceHelper.loadSingle(estimated.getPkValue(), "ap_busbill");
        // The revalued bill is closed: it is flagged, has zero open amount, and every row has zero
        // open quantity and is written off.
        assertTrue(revalued.getBoolean("hadrevaluation"));
        assertAmount("0", revalued.getBigDecimal("unwoffamt"));
        for (DynamicObject row : revalued.getDynamicObjectCollection("entry")) {
            assertAmount("0", row.getBigDecimal("e_unwoffqty"));
            assertTrue(row.getBoolean("e_iswriteoff"));
        }
        // Finds the adjusting bill made from the revalued one; it is itself marked as a
        // revaluation and reverses the full 500.
        DynamicObject[] writeBacks = BusinessDataServiceHelper.load("ap_busbill", "id,isadjust,isrevaluation,pricetaxtotal",
                new QFilter[]{new QFilter("sourcebillid", "=", estimated.getLong("id")), new QFilter("isadjust", "=", true)});
        assertEquals(1, writeBacks.length);
        assertTrue(writeBacks[0].getBoolean("isrevaluation"));
        assertAmount("-500", writeBacks[0].getBigDecimal("pricetaxtotal"));
        // The revaluation bill gets its own cost estimate.
        assertEquals(1, estimates(revaluation).size());
    }

    /**
     * Pushes the whole in-stock bill to ap_busbill through conversion, asserts the push succeeded
     * and returns the first target.
     */
    private static DynamicObject pushFrom(DynamicObject in) {
        PushArgs args = new PushArgs();
        args.setSourceEntityNumber("im_purinbill");
        args.setTargetEntityNumber("ap_busbill");
        ListSelectedRow row = new ListSelectedRow();
        row.setPrimaryKeyValue(in.getPkValue());
        args.setSelectedRows(new ArrayList<>(Arrays.asList(row)));
        ConvertOperationResult result = ConvertServiceHelper.push(args);
        assertTrue(result.getMessage(), result.isSuccess());
        return result.loadTargetDataObjects(null, null).get(0);
    }

    @Test
    public void unauditDeletesTheSavedCostEstimateAndRefusesABillWhoseEstimateIsAudited() {
        // kept totals 2×100 + 1×50 = 250, which its estimate's tax amounts must add up to; undone
        // totals 3×10 = 30.
        DynamicObject kept = audited(bill("BUS-ORG4", "", new int[]{2, 100}, new int[]{1, 50}));
        DynamicObject undone = audited(bill("BUS-ORG4", "", new int[]{3, 10}));
        Long keptEstimate = estimates(kept).get(kept.getLong("id")).iterator().next();
        DynamicObject estimate = BusinessDataServiceHelper.loadSingle(keptEstimate, "cal_costestimatebill");
        assertAmount("250", estimate.getDynamicObjectCollection("expenseentryentity").stream()
                .map(r -> r.getBigDecimal("estimatetaxamount")).reduce(BigDecimal.ZERO, BigDecimal::add));
        // kept's estimate is submitted and audited without checking results, so it is no longer in
        // saved status.
        TestData.operate("submit", "cal_costestimatebill", estimate);
        TestData.operate("audit", "cal_costestimatebill", estimate);

        // Both bills are unaudited in one call; only undone succeeds, and kept is refused with the
        // expected message about its downstream estimate.
        OperationResult result = TestData.operate("unaudit", "ap_busbill", kept, undone);

        assertEquals(Arrays.asList(undone.getPkValue()), result.getSuccessPkIds());
        assertTrue(messages(result).contains("下游费用暂估单不是保存状态，不能反审核。"));
        assertEquals("A", BusinessDataServiceHelper.loadSingle(undone.getPkValue(), "ap_busbill").getString("billstatus"));
        assertEquals("C", BusinessDataServiceHelper.loadSingle(kept.getPkValue(), "ap_busbill").getString("billstatus"));
        // undone's estimate was only saved, and after unaudit none remains; kept still has its
        // audited estimate.
        assertTrue(estimates(undone).isEmpty());
        assertEquals(1, estimates(kept).size());
    }

    @Test
    public void writeBackApiWritesTheBillsBackAndAWrittenBackBillIsRefusedAnotherWriteBack() {
        // first totals 250 and second totals 4×25 = 100.
        DynamicObject first = audited(bill("BUS-ORG5", "", new int[]{2, 100}, new int[]{1, 50}));
        DynamicObject second = audited(bill("BUS-ORG5", "", new int[]{4, 25}));
        List<AssignBillPushParam> params = Arrays.asList(new AssignBillPushParam(first.getLong("id")),
                new AssignBillPushParam(second.getLong("id")));

        // One write-back id comes back for each bill passed.
        List<Object> writeBackIds = new BusBillWoffServiceImpl().assignBillPush("ap_busbill", params);

        assertEquals(2, writeBackIds.size());
        for (DynamicObject bill : new DynamicObject[]{first, second}) {
            DynamicObject written = BusinessDataServiceHelper.loadSingle(bill.getPkValue(), "ap_busbill");
            assertAmount("0", written.getBigDecimal("unwoffamt"));
            for (DynamicObject row : written.getDynamicObjectCollection("entry")) {
                assertAmount("0", row.getBigDecimal("e_unwoffamt"));
                assertTrue(row.getBoolean("e_iswriteoff"));
            }
        }
        // woff on the reloaded first bill is refused, because every row is already written off.
        OperationResult again = TestData.operate("woff", "ap_busbill", BusinessDataServiceHelper.loadSingle(first.getPkValue(), "ap_busbill"));
        assertFalse(again.isSuccess());
        assertEquals(Arrays.asList("已经被冲回的明细分录不需要再次冲回。"), messages(again));
    }

    @Test
    public void theWriteBackRuleCountsAResavedWriteBackBillOnceAndTakesItOffWhenTheBillIsDeleted() {
        DynamicObject source = audited(bill("BUS-ORG6", "", new int[]{2, 100}, new int[]{1, 50}));
        // batchwoff makes a write-back ap_busbill downstream of source, which the target look-up
        // then finds.
        assertTrue(TestData.operate("batchwoff", "ap_busbill", source).isSuccess());
        DynamicObject writeBack = BusinessDataServiceHelper.loadSingle(
                BOTPHelper.findTargetBills("ap_busbill", source.getLong("id")).get("ap_busbill").iterator().next(), "ap_busbill");

        // Saving the write-back again must not count it twice: source stays at zero open.
        assertTrue(TestData.operate("save", "ap_busbill", writeBack).isSuccess());
        assertAmount("0", BusinessDataServiceHelper.loadSingle(source.getPkValue(), "ap_busbill").getBigDecimal("unwoffamt"));

        // Deleting the write-back restores source: 250 open, the first row at 2 and 200 and not
        // written off, and no downstream ap_busbill left.
        assertTrue(TestData.operate("delete", "ap_busbill", writeBack).isSuccess());
        DynamicObject restored = BusinessDataServiceHelper.loadSingle(source.getPkValue(), "ap_busbill");
        assertAmount("250", restored.getBigDecimal("unwoffamt"));
        DynamicObject row = restored.getDynamicObjectCollection("entry").get(0);
        assertAmount("2", row.getBigDecimal("e_unwoffqty"));
        assertAmount("200", row.getBigDecimal("e_unwoffamt"));
        assertFalse(row.getBoolean("e_iswriteoff"));
        assertNull(BOTPHelper.findTargetBills("ap_busbill", source.getLong("id")).get("ap_busbill"));
    }

    @Test
    public void woffIsRefusedWhileAnyDownstreamFinanceBillIsStillSavedNotOnlyTheFirstOne() {
        TestData.base("bos_billtype", "ApFin_pur_BT_S");
        // Two rows of 1 at 100, each given uninvoiced quantity and amounts through rowExtra, so
        // that both can be pushed on to finance bills.
        DynamicObject bus = audited(bill("BUS-ORG7", ",e_unitcoefficient:1,e_uninvoicedqty:1,e_uninvoicedamt:100,e_uninvnotaxamt:100",
                new int[]{1, 100}, new int[]{1, 100}));
        DynamicObject one = TestData.pushAndSave("ap_finapbill", bus).get(0);
        // the second row taken off the first finance bill (its header totalling the row left), to be billed on its own
        one.getDynamicObjectCollection("detailentry").remove(1);
        // Copies the remaining row's amount, tax and price-tax total into the header fields of the
        // same names.
        for (String total : new String[]{"amount", "tax", "pricetaxtotal"}) {
            one.set(total, one.getDynamicObjectCollection("detailentry").get(0).get("e_" + total));
        }
        assertTrue(TestData.operate("save", "ap_finapbill", one).isSuccess());
        // A second push bills the row that the first finance bill dropped.
        DynamicObject two = TestData.pushAndSave("ap_finapbill", bus).get(0);
        // the finance bill the target look-up gives first is audited, the other one stays saved
        Long first = BOTPHelper.findTargetBills("ap_busbill", bus.getLong("id")).get("ap_finapbill").iterator().next();
        // The looked-up id is matched to pick which bill to audit; the bill is reloaded after
        // submit so the audit sees its stored status.
        DynamicObject firstBill = first.equals(one.getLong("id")) ? one : two;
        assertTrue(TestData.operate("submit", "ap_finapbill", firstBill).isSuccess());
        firstBill = BusinessDataServiceHelper.loadSingle(firstBill.getPkValue(), "ap_finapbill");
        assertTrue(TestData.operate("audit", "ap_finapbill", firstBill).isSuccess());

        // batchwoff must look at every downstream finance bill, so the still-saved one causes a
        // refusal even though the first one found is audited.
        OperationResult refused = TestData.operate("batchwoff", "ap_busbill",
                BusinessDataServiceHelper.loadSingle(bus.getPkValue(), "ap_busbill"));

        assertFalse(refused.isSuccess());
        assertEquals(Arrays.asList("存在在途的财务应付单，无法冲回。"), messages(refused));
        // After the refusal the bus bill's open amount stands at 100, against the 200 its two rows
        // were built with.
        assertAmount("100", BusinessDataServiceHelper.loadSingle(bus.getPkValue(), "ap_busbill").getBigDecimal("unwoffamt"));
    }
}
