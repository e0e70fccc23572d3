/*
 * Tests, end to end against saved data, how AP responds when the cashier pays, cancels payment,
 * refunds or returns a pay bill, and how AP settle services, locks and freezes react. Each test
 * saves real bills, calls an AP service through DispatchServiceHelper or directly, then reloads
 * the bills and compares amounts, statuses and settle records. Chain builds the common start: a
 * purchase order, a finance AP bill linked to it, a pay apply pushed from that bill and a pay bill
 * pushed from the apply. The order of calls matters inside a test: a refund or return runs only
 * after listener("pay") has settled the finance bill, and a cancel runs only after its refund.
 */
package kd.fi.ap.mservice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;

import com.alibaba.fastjson.JSON;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.botp.runtime.ConvertOperationResult;
import kd.bos.entity.botp.runtime.PushArgs;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.validate.BillStatus;
import kd.bos.kdtx.common.CommonParam;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.botp.ConvertServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.ap.TestData;
import kd.fi.ap.mservice.kdtx.ec.CancelRefundAndRenoteECService;
import kd.fi.ap.mservice.kdtx.ec.RefundAndRenoteECService;
import kd.fi.arapcommon.helper.ArApHelper;
import kd.fi.arapcommon.unittest.framework.dataprovider.BaseDataTestProvider;
import kd.fi.arapcommon.unittest.framework.dataprovider.CasPayBillTestDataProvider;
import kd.fi.arapcommon.unittest.framework.dataprovider.FinApBillTestDataProvider;
import kd.fi.arapcommon.unittest.framework.entity.CasPayBillDataDetailVO;
import kd.fi.arapcommon.unittest.framework.entity.FinApBillDataDetailVO;
import kd.fi.arapcommon.unittest.scene.process.settle.BillRowVO;
import kd.fi.arapcommon.unittest.scene.process.settle.ManualSettleUnitTestHelper;
import kd.fi.arapcommon.vo.ManualSettleParam;
import kd.fi.arapcommon.vo.Result;

/** what AP does when the cashier pays, cancels, refunds or returns a pay bill made from a pay apply of a finance AP bill */
public class PayCallbacksTest {

    /** an audited finance AP bill of rows 60 and 40 from a purchase order, its pay apply and the apply's pay bill, paid */
    private static final class Chain {
        /**
         * These references are the in-memory copies as built here; services change the database
         * rows, so tests read results through reload, not through these fields.
         */
        DynamicObject ap;
        DynamicObject apply;
        DynamicObject pay;
        DynamicObject order;

        /**
         * The steps run in dependency order. The order is saved first so that its primary key and
         * row key exist for the core-bill links. The AP bill is saved before the push because push
         * selects it by primary key. The apply's rows get their payment type before the pay bill
         * is pushed from it.
         */
        Chain(String no) {
            DynamicObject org = BaseDataTestProvider.getDetailInitOrg();
            // The order's single row of 100 equals the AP rows 60 + 40, and its prepaid sum starts
            // at 0, so the payO2O test can see that sum rise to 100 and fall back.
            order = TestData.of("pm_purorderbill", "{billno: 'PO-" + no + "', billstatus: 'C', sumprepayamount: 0, billentry: [{amountandtax: 100}]}");
            SaveServiceHelper.save(new DynamicObject[]{order});
            // Each row is price × quantity, 60 × 1 and 40 × 1, so the AP bill totals 100, which
            // the tests expect as settleamount after payment.
            ap = FinApBillTestDataProvider.buildByPriceAndQuantity(no, org, Arrays.asList(
                    FinApBillDataDetailVO.New().setPrice(BigDecimal.valueOf(60)).setQuantity(BigDecimal.ONE),
                    FinApBillDataDetailVO.New().setPrice(BigDecimal.valueOf(40)).setQuantity(BigDecimal.ONE)));
            // Both AP rows point at the same order row, so amounts flowing back from either row
            // add up on that one row.
            for (DynamicObject row : ap.getDynamicObjectCollection("detailentry")) {
                row.set("corebilltype", "pm_purorderbill");
                row.set("corebillid", order.getPkValue());
                row.set("corebillentryid", order.getDynamicObjectCollection("billentry").get(0).getPkValue());
            }
            SaveServiceHelper.save(new DynamicObject[]{ap});
            apply = push("ap_finapbill", "ap_payapply", ap);
            for (DynamicObject row : apply.getDynamicObjectCollection("entry")) {
                // partPayment creates the payment type on first use and reuses it later, so
                // several chains in one database share it.
                row.set("e_paymenttype", partPayment());
            }
            SaveServiceHelper.save(new DynamicObject[]{apply});
            pay = push("ap_payapply", "cas_paybill", apply);
            // The status is set and saved directly, without any operation, so no pay-side logic
            // runs here; the tests trigger AP's reaction themselves through listener.
            pay.set("billstatus", "D");
            SaveServiceHelper.save(new DynamicObject[]{pay});
        }

        /**
         * Tests refund row 0, which the cancel-pay test shows carries 60 of the 100.
         */
        long payEntry(int i) {
            return pay.getDynamicObjectCollection("entry").get(i).getLong("id");
        }

        /** the cashier's call of AP's pay-bill listener */
        void listener(String operate) {
            // The listener receives a one-element list of maps. targetpk names the pay bill and
            // sourcepk names the apply it was pushed from, and issuccess is always TRUE here.
            Map<String, Object> p = new HashMap<>();
            p.put("operate", operate);
            p.put("issuccess", Boolean.TRUE);
            p.put("targetpk", pay.getLong("id"));
            p.put("sourcepk", apply.getLong("id"));
            DispatchServiceHelper.invokeBizService("fi", "ap", "PayBillListener", "execute", new Object[]{Collections.singletonList(p)});
        }

        DynamicObject reload(DynamicObject bill) {
            return BusinessDataServiceHelper.loadSingle(bill.getPkValue(), bill.getDataEntityType().getName());
        }

        /** a paid refund receipt of that amount, the pay bill's first row refunding it */
        DynamicObject refundReceipt(String no, long amount) {
            // The type is looked up by number and built only when it is missing, the same reuse
            // pattern as partPayment.
            DynamicObject type = BusinessDataServiceHelper.loadSingle("cas_receivingbilltype", "id", new QFilter("number", "=", "UT13-REFUND").toArray());
            if (type == null) {
                type = TestData.of("cas_receivingbilltype", "{number: 'UT13-REFUND', name: 'UT13-REFUND', ispartreceivable: true}");
                SaveServiceHelper.save(new DynamicObject[]{type});
            }
            // The receipt is built already at status D and fully unsettled: actrecamt, receivable
            // and unsettled all equal amount. For example, 20 gives a row unsettled at 20, which
            // the refund test expects to drop to 0 and the cancel test expects back at 20.
            DynamicObject rec = TestData.of("cas_recbill", "{billno: '" + no + "', billstatus: 'D', quotation: '0', exchangerate: 1, actrecamt: " + amount
                    + ", fee: 0, entry: [{e_receivableamt: " + amount + ", e_unsettledamt: " + amount + "}]}");
            // Org and currency are copied from the AP bill so that the receipt can settle against
            // the pay bill of the same org.
            rec.set("org", ap.get("org"));
            rec.set("currency", ap.get("currency"));
            rec.set("receivingtype", type);
            SaveServiceHelper.save(new DynamicObject[]{rec});
            return rec;
        }

        /**
         * Builds the JSON that the refund and cancel tests pass unchanged to the validators and to
         * both EC services. recId names the receipt, and its single payInfo refunds amount from
         * row 0 of the pay bill.
         */
        String refundParam(DynamicObject rec, long amount) {
            Map<String, Object> row = new HashMap<>();
            row.put("payId", pay.getLong("id"));
            row.put("entryId", payEntry(0));
            row.put("entryRefundAmt", BigDecimal.valueOf(amount));
            Map<String, Object> p = new HashMap<>();
            p.put("recId", rec.getLong("id"));
            p.put("operateKey", "cancelRefund");
            p.put("payInfos", Collections.singletonList(row));
            return JSON.toJSONString(p);
        }
    }

    /**
     * Loads only the id of an existing type; when none exists, builds the type as part payment and
     * saves it, then returns that saved object.
     */
    private static DynamicObject partPayment() {
        DynamicObject type = BusinessDataServiceHelper.loadSingle("cas_paymentbilltype", "id", new QFilter("number", "=", "UT13-PART").toArray());
        if (type == null) {
            type = TestData.of("cas_paymentbilltype", "{number: 'UT13-PART', name: 'UT13-PART', biztype: '201', ispartpayment: true}");
            SaveServiceHelper.save(new DynamicObject[]{type});
        }
        return type;
    }

    /**
     * Pushes one source bill to the target entity through the conversion service, which also saves
     * the result. It asserts success with the service's message, then reloads the first target
     * bill from the database by its key so that every field is present. If the push yields no
     * target, get(0) throws.
     */
    private static DynamicObject push(String source, String target, DynamicObject bill) {
        PushArgs args = new PushArgs();
        args.setSourceEntityNumber(source);
        args.setTargetEntityNumber(target);
        ListSelectedRow row = new ListSelectedRow();
        row.setPrimaryKeyValue(bill.getPkValue());
        args.setSelectedRows(Collections.singletonList(row));
        ConvertOperationResult result = ConvertServiceHelper.pushAndSave(args);
        assertTrue(result.getMessage(), result.isSuccess());
        Object id = result.loadTargetDataObjects(null, null).get(0).getPkValue();
        return BusinessDataServiceHelper.loadSingle(id, target);
    }

    /**
     * Splits fields on commas and pairs each name with expected at the same index, so the count of
     * values must match the count of names. compareTo ignores scale, so 60 matches 60.00. The
     * field name is the assertion message.
     */
    private static void amounts(DynamicObject bill, String fields, long... expected) {
        String[] f = fields.split(",");
        for (int i = 0; i < f.length; i++) {
            assertEquals(f[i], 0, BigDecimal.valueOf(expected[i]).compareTo(bill.getBigDecimal(f[i])));
        }
    }

    /**
     * Finds settle records of the given relation where the bill is either the main bill or the
     * bill on one of the record's entries, so it works for the AP bill and the pay bill alike.
     */
    private static List<DynamicObject> records(DynamicObject bill, String relation) {
        return new ArrayList<>(QueryServiceHelper.query("ap_settlerecord", "id,billno,totalsettleamt,iswrittenoff,hadwrittenoff,autosettletype",
                new QFilter[]{new QFilter("settlerelation", "=", relation),
                        new QFilter("mainbillid", "=", bill.getPkValue()).or("entry.billid", "=", bill.getPkValue())}));
    }

    /**
     * Casts the dispatched return value; a different return type fails here with
     * ClassCastException.
     */
    private static Result result(Object o) {
        return (Result) o;
    }

    /**
     * Both EC services read the JSON under the key paramJson and get null as their second
     * argument. Any service other than RefundAndRenoteECService is cast to the cancel service, so
     * only these two may be passed.
     */
    private static void ec(Object service, String paramJson) throws Exception {
        CommonParam param = new CommonParam();
        param.put("paramJson", paramJson);
        if (service instanceof RefundAndRenoteECService) {
            ((RefundAndRenoteECService) service).execute(param, null);
        } else {
            ((CancelRefundAndRenoteECService) service).execute(param, null);
        }
    }

    /**
     * Paying settles all 100 of the AP bill through two appaysettle records, and the first has
     * autosettletype "1". cancelPay then deletes them and restores unsettled 100, and pay row 0
     * ends with 0 settled and 60 unsettled.
     */
    @Test
    public void paymentOfAPayBillFromAPayApplySettlesTheFinanceBillByTheLinkAndCancelPayTakesItBack() {
        Chain c = new Chain("PCB-S8");
        c.listener("pay");
        DynamicObject ap = c.reload(c.ap);
        assertEquals("settled", ap.getString("settlestatus"));
        amounts(ap, "unsettleamount,settleamount", 0, 100);
        List<DynamicObject> records = records(c.ap, "appaysettle");
        assertEquals(2, records.size());
        assertEquals("1", records.get(0).getString("autosettletype"));

        c.listener("cancelPay");
        ap = c.reload(c.ap);
        assertEquals("unsettle", ap.getString("settlestatus"));
        amounts(ap, "unsettleamount,settleamount", 100, 0);
        amounts(c.reload(c.pay).getDynamicObjectCollection("entry").get(0), "e_settledamt,e_unsettledamt", 0, 60);
        assertTrue(records(c.ap, "appaysettle").isEmpty());
    }

    /**
     * Saving through ApplyPayService locks all 60 of AP row 0 before payment. The later payment
     * still settles the full 100 with two records.
     */
    @Test
    public void aPayBillFromAPayApplySettlesTheFinanceRowsItsSaveLockedWhenPaid() {
        Chain c = new Chain("PCB-LOCK");
        DispatchServiceHelper.invokeBizService("fi", "ap", "ApplyPayService", "save", c.pay);
        amounts(c.reload(c.ap).getDynamicObjectCollection("detailentry").get(0), "lockedamt,unlockamt", 60, 0);

        c.listener("pay");
        amounts(c.reload(c.ap), "unsettleamount,settleamount", 0, 100);
        assertEquals(2, records(c.ap, "appaysettle").size());
    }

    /**
     * One map goes out for each apply row, with payableamt equal to that row's approved amount.
     * After pay, row 0 shows 60 paid and the order's prepaid sum shows 60 + 40 = 100.
     */
    @Test
    public void payO2OServiceWritesThePaidAmountsToTheApplyAndThePrepaidAmountToThePurchaseOrderAndCancelPayTakesThemBack() {
        Chain c = new Chain("PCB-P2");
        List<Map<String, Object>> rows = new ArrayList<>();
        for (DynamicObject row : c.apply.getDynamicObjectCollection("entry")) {
            Map<String, Object> p = new HashMap<>();
            p.put("sourcepk", c.apply.getLong("id"));
            p.put("sourceentrypk", row.getLong("id"));
            p.put("operate", "pay");
            p.put("issuccess", Boolean.TRUE);
            p.put("payableamt", row.getBigDecimal("e_approvedamt"));
            rows.add(p);
        }
        DispatchServiceHelper.invokeBizService("fi", "ap", "payO2OService", "syncBill", new Object[]{rows});
        DynamicObject apply = c.reload(c.apply);
        assertEquals("alreadypay", apply.getString("paystatus"));
        amounts(apply.getDynamicObjectCollection("entry").get(0), "e_paidamt", 60);
        amounts(c.reload(c.order), "sumprepayamount", 100);

        // The same maps are reused with only operate changed, so cancelPay undoes exactly the rows
        // and amounts that pay wrote.
        rows.forEach(p -> p.put("operate", "cancelPay"));
        DispatchServiceHelper.invokeBizService("fi", "ap", "payO2OService", "syncBill", new Object[]{rows});
        apply = c.reload(c.apply);
        assertEquals("unpaid", apply.getString("paystatus"));
        amounts(apply.getDynamicObjectCollection("entry").get(1), "e_paidamt", 0);
        amounts(c.reload(c.order), "sumprepayamount", 0);
    }

    /**
     * Validation must return code "0" before the EC service runs. Refunding 20 of pay row 0's 60
     * takes 20 out of the AP settlement (80 settled, 20 unsettled, so partsettle). Row 0 stays
     * fully settled: 40 against the AP bill and 20 against the receipt, through one payrecsettle
     * record.
     */
    @Test
    public void refundOfPartOfThePaymentTakesThatPartOutOfTheFinanceBillsSettlementAndSettlesItWithTheRefundReceipt() throws Exception {
        Chain c = new Chain("PCB-R1");
        c.listener("pay");
        DynamicObject rec = c.refundReceipt("PCB-R1-REC", 20);
        String param = c.refundParam(rec, 20);
        assertEquals("0", result(DispatchServiceHelper.invokeBizService("fi", "ap", "RefundAndRenoteValidateService", "validate",
                new Object[]{param})).getCode());
        ec(new RefundAndRenoteECService(), param);

        DynamicObject ap = c.reload(c.ap);
        assertEquals("partsettle", ap.getString("settlestatus"));
        amounts(ap, "unsettleamount,settleamount", 20, 80);
        amounts(c.reload(c.pay).getDynamicObjectCollection("entry").get(0), "e_settledamt,e_unsettledamt", 60, 0);
        amounts(c.reload(rec).getDynamicObjectCollection("entry").get(0), "e_settledamt,e_unsettledamt", 20, 0);
        assertEquals(1, records(c.pay, "payrecsettle").size());
    }

    /**
     * The cancel validator is called after the refund has run, with the same JSON. Cancelling
     * restores the AP bill to 100 settled and the receipt to 20 unsettled. It removes the
     * payrecsettle record and the refund record kept for the receipt.
     */
    @Test
    public void cancellingTheRefundGivesBackTheReceiptAndSettlesThePaymentWithTheFinanceBillAsBefore() throws Exception {
        Chain c = new Chain("PCB-R2");
        c.listener("pay");
        DynamicObject rec = c.refundReceipt("PCB-R2-REC", 20);
        String param = c.refundParam(rec, 20);
        ec(new RefundAndRenoteECService(), param);
        assertEquals("0", result(DispatchServiceHelper.invokeBizService("fi", "ap", "CancelRefundAndRenoteValidateService", "validate",
                new Object[]{param})).getCode());
        ec(new CancelRefundAndRenoteECService(), param);

        DynamicObject ap = c.reload(c.ap);
        assertEquals("settled", ap.getString("settlestatus"));
        amounts(ap, "unsettleamount,settleamount", 0, 100);
        amounts(c.reload(rec).getDynamicObjectCollection("entry").get(0), "e_settledamt,e_unsettledamt", 0, 20);
        assertTrue(records(c.pay, "payrecsettle").isEmpty());
        assertFalse(QueryServiceHelper.exists("ap_refundrenote_record", new QFilter("recbillid", "=", rec.getPkValue()).toArray()));
    }

    /**
     * A renote map carries no sourcepk and lists the return receipts as a set of ids. Returning
     * all 100 leaves the two original appaysettle records and adds two red copies, four in all, so
     * the AP bill is back to 100 unsettled. The receipt settles its 100 against the pay bill.
     */
    @Test
    public void paymentReturnedInFullLeavesTheFinanceBillByRedSettleRecordsAndSettlesWithTheReturnReceipt() {
        Chain c = new Chain("PCB-S7");
        c.listener("pay");
        DynamicObject rec = c.refundReceipt("PCB-S7-REC", 100);
        Map<String, Object> p = new HashMap<>();
        p.put("operate", "renote");
        p.put("issuccess", Boolean.TRUE);
        p.put("targetpk", c.pay.getLong("id"));
        p.put("renote_recbill", Collections.singleton(rec.getLong("id")));
        DispatchServiceHelper.invokeBizService("fi", "ap", "PayBillListener", "execute", new Object[]{Collections.singletonList(p)});

        DynamicObject ap = c.reload(c.ap);
        assertEquals("unsettle", ap.getString("settlestatus"));
        amounts(ap, "unsettleamount,settleamount", 100, 0);
        List<DynamicObject> records = records(c.ap, "appaysettle");
        assertEquals(4, records.size());
        for (DynamicObject r : records) {
            // each record is either the written-off original or its red copy of the opposite amount
            assertTrue(r.getBoolean("iswrittenoff") != r.getBoolean("hadwrittenoff"));
        }
        amounts(c.reload(rec).getDynamicObjectCollection("entry").get(0), "e_settledamt", 100);
        // one record for each of the pay bill's rows
        assertEquals(2, records(c.pay, "payrecsettle").size());
    }

    /**
     * Two refusals, each asserted by its exact message. First, a record created by a linked
     * payment cannot be unsettled by hand. Second, a liquidation at status C whose settle record
     * has isvoucher true cannot be unaudited, and the message names that record's billno.
     */
    @Test
    public void aRecordOfTheLinkedPaymentIsNotUnsettledByHandNorALiquidationUnauditedWhoseRecordHasAVoucher() {
        Chain c = new Chain("PCB-V");
        c.listener("pay");
        Object record = records(c.ap, "appaysettle").get(0).getPkValue();
        OperationResult r = OperationServiceHelper.executeOperate("unsettle", "ap_settlerecord", new Object[]{record}, OperateOption.create());
        assertFalse(r.isSuccess());
        assertEquals("结算关系为“应付付款”并且主辅方单据存在关联关系的结算记录，只能通过对付款单取消付款进行反结算。",
                r.getAllErrorOrValidateInfo().get(0).getMessage());

        DynamicObject liquidation = TestData.of("ap_liquidation", "{billno: 'PCB-LQ', billstatus: 'C', issettled: true}");
        liquidation.set("org", c.ap.get("org"));
        SaveServiceHelper.save(new DynamicObject[]{liquidation});
        DynamicObject lqRecord = TestData.of("ap_settlerecord", "{billno: 'PCB-LQ-SR', billstatus: 'C', isvoucher: true, billentity: 'ap_liquidation'}");
        lqRecord.set("org", c.ap.get("org"));
        lqRecord.set("mainbillid", liquidation.getPkValue());
        SaveServiceHelper.save(new DynamicObject[]{lqRecord});
        r = TestData.operate("unaudit", "ap_liquidation", liquidation);
        assertFalse(r.isSuccess());
        assertEquals("结算记录PCB-LQ-SR已生成凭证，无法反审核。", r.getAllErrorOrValidateInfo().get(0).getMessage());
    }

    // the refunded pay bill shares each settle record with another pay bill
    @Test
    public void refundOfAPayBillSettledTogetherWithAnotherGivesEachFinanceBillItsPartBackOnce() {
        // Both pay bills are used up across the two AP bills: the refunded bill gives 20 × 2 = 40
        // and the other gives 30 × 2 = 60.
        DynamicObject org = BaseDataTestProvider.getDetailInitOrg();
        DynamicObject refunded = CasPayBillTestDataProvider.buildByEntryPriceTaxTotal("PCB-PART-P", org,
                Collections.singletonList(CasPayBillDataDetailVO.New().setPriceTaxTotal(BigDecimal.valueOf(40))));
        DynamicObject other = CasPayBillTestDataProvider.buildByEntryPriceTaxTotal("PCB-PART-Q", org,
                Collections.singletonList(CasPayBillDataDetailVO.New().setPriceTaxTotal(BigDecimal.valueOf(60))));
        // One total-mode parameter with the org's AP settle settings serves both manual
        // settlements.
        ManualSettleParam param = new ManualSettleParam();
        param.setTotal(true);
        param.setOrgPk(org.getLong("id"));
        param.setSettleEntryParam(ArApHelper.getApSettleParam(org.getLong("id")));
        DynamicObject[] aps = new DynamicObject[2];
        for (int i = 0; i < aps.length; i++) {
            // each finance bill settles 50: 20 of the refunded pay bill and 30 of the other, in one record
            aps[i] = FinApBillTestDataProvider.buildByHeadPriceTaxTotal("PCB-PART-AP" + i, org, BigDecimal.valueOf(100));
            SettleServiceFactory.getManualService("appaysettle").manualSettle(
                    ManualSettleUnitTestHelper.buildMainRowsByTotal(aps[i], BigDecimal.valueOf(50), false),
                    ManualSettleUnitTestHelper.buildAsstRowsByTotal(Arrays.asList(new BillRowVO(refunded, BigDecimal.valueOf(20)),
                            new BillRowVO(other, BigDecimal.valueOf(30))), false), param);
        }

        // With refund TRUE, only the refunded pay bill's shares are undone. Each AP bill loses
        // just its 20, so 100 − 30 leaves 70 unsettled and 30 settled, not 40 lost per bill. The
        // other pay bill keeps all 60 settled.
        Map<String, Object> p = new HashMap<>();
        p.put("refund", Boolean.TRUE);
        p.put("payIds", Collections.singletonList(refunded.getLong("id")));
        assertEquals("0", result(DispatchServiceHelper.invokeBizService("fi", "ap", "apPaySettleApi", "unSettleByPayId",
                new Object[]{JSON.toJSONString(p)})).getCode());

        for (DynamicObject ap : aps) {
            amounts(BusinessDataServiceHelper.loadSingle(ap.getPkValue(), "ap_finapbill"), "unsettleamount,settleamount", 70, 30);
        }
        amounts(BusinessDataServiceHelper.loadSingle(refunded.getPkValue(), "cas_paybill").getDynamicObjectCollection("entry").get(0),
                "e_settledamt,e_unsettledamt", 0, 40);
        amounts(BusinessDataServiceHelper.loadSingle(other.getPkValue(), "cas_paybill").getDynamicObjectCollection("entry").get(0),
                "e_settledamt,e_unsettledamt", 60, 0);
    }

    // an unsettle of a pay bill that is no refund unfreezes the AP bills that prepay with it
    @Test
    public void unsettleThatIsNoRefundLeavesThePrepaymentBillsUnfrozen() {
        // The AP bill's prepayment row names the pay bill, and the bill is saved frozen. An
        // unsettle of that pay bill with refund FALSE must leave it unfreeze.
        DynamicObject org = BaseDataTestProvider.getDetailInitOrg();
        DynamicObject pay = CasPayBillTestDataProvider.buildByEntryPriceTaxTotal("PCB-UNF-P", org,
                Collections.singletonList(CasPayBillDataDetailVO.New().setPriceTaxTotal(BigDecimal.valueOf(40))));
        DynamicObject ap = FinApBillTestDataProvider.buildByHeadPriceTaxTotal("PCB-UNF-AP", org, BigDecimal.valueOf(100));
        DynamicObject pre = ap.getDynamicObjectCollection("preentry").addNew();
        pre.set("y_billtype", "cas_paybill");
        pre.set("y_billid", pay.getPkValue());
        ap.set("freezestate", "freeze");
        SaveServiceHelper.save(new DynamicObject[]{ap});

        Map<String, Object> p = new HashMap<>();
        p.put("refund", Boolean.FALSE);
        p.put("payIds", Collections.singletonList(pay.getLong("id")));
        assertEquals("0", result(DispatchServiceHelper.invokeBizService("fi", "ap", "apPaySettleApi", "unSettleByPayId",
                new Object[]{JSON.toJSONString(p)})).getCode());
        assertEquals("unfreeze", BusinessDataServiceHelper.loadSingle(ap.getPkValue(), "ap_finapbill").getString("freezestate"));
    }

    // the pay-bill source disposer
    @Test
    public void aPayBillMadeFromAFinanceBillLocksItsRowsInOrderAndItsDeletionReleasesThemInOrder() {
        // Locks are read from detailentry rows 0 (60) and 1 (40).
        DynamicObject ap = FinApBillTestDataProvider.buildByPriceAndQuantity("PCB-DISP", BaseDataTestProvider.getDetailInitOrg(), Arrays.asList(
                FinApBillDataDetailVO.New().setPrice(BigDecimal.valueOf(60)).setQuantity(BigDecimal.ONE),
                FinApBillDataDetailVO.New().setPrice(BigDecimal.valueOf(40)).setQuantity(BigDecimal.ONE)));
        // Status A with one row payable 70, more than AP row 0's 60. Its link names only row 0,
        // through the table id of the AP detail entry, the source bill id and the source row id.
        DynamicObject pay = TestData.of("cas_paybill", "{billno: 'PCB-DISP-PAY', billstatus: 'A', sourcebilltype: 'ap_finapbill', entry: [{e_payableamt: 70}]}");
        DynamicObject row = pay.getDynamicObjectCollection("entry").get(0);
        row.set("e_sourcebillid", ap.getPkValue());
        DynamicObject link = row.getDynamicObjectCollection("entry_lk").addNew();
        link.set("entry_lk_stableid", EntityMetadataCache.loadTableDefine("ap_finapbill", "detailentry").getTableId());
        link.set("entry_lk_sbillid", ap.getPkValue());
        link.set("entry_lk_sid", ap.getDynamicObjectCollection("detailentry").get(0).getPkValue());

        FinApBillDisposer disposer = new FinApBillDisposer();
        // Locking 70 fills the rows in order: row 0 locks all 60, and the remaining 10 goes to row
        // 1, leaving 30 unlocked there. The pay bill is saved after dispose, and the locks are
        // then read back from the database.
        disposer.dispose(pay, BillStatus.A);
        SaveServiceHelper.save(new DynamicObject[]{pay});
        List<DynamicObject> rows = BusinessDataServiceHelper.loadSingle(ap.getPkValue(), "ap_finapbill").getDynamicObjectCollection("detailentry");
        amounts(rows.get(0), "lockedamt,unlockamt", 60, 0);
        amounts(rows.get(1), "lockedamt,unlockamt", 10, 30);

        // Deletion releases every lock it took, so both rows end fully unlocked at 60 and 40.
        disposer.dispose4Delete(pay);
        rows = BusinessDataServiceHelper.loadSingle(ap.getPkValue(), "ap_finapbill").getDynamicObjectCollection("detailentry");
        amounts(rows.get(0), "lockedamt,unlockamt", 0, 60);
        amounts(rows.get(1), "lockedamt,unlockamt", 0, 40);
    }
}
