/*
 * Runs five scheme-based settlement scenarios through ApSchemeSettleService and checks the
 * results. Each test first builds two bills of matching size in the plan-init organisation. It
 * then builds a scheme from the settle relation value and the two bill numbers, calls
 * schemeSettle, and passes the bill ids to a private check helper. It deletes the scheme at the
 * end. The order matters: the bills must exist before the scheme because the scheme refers to them
 * by number, and the checks must follow settlement because they reload the bills by id. Each
 * helper checks both bills with the loader and checker for that bill type, then compares settled
 * amounts with the settlement records.
 */
package kd.fi.ap.mservice.unittest.scene.settle;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.unittest.DisplayName;
import kd.bos.form.unittest.TestMethod;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.unittest.AbstractJUnitTestWithOutFormPlugIn;
import kd.fi.ap.mservice.ApSchemeSettleService;
import kd.fi.arapcommon.enums.SettleRelationEnum;
import kd.fi.arapcommon.unittest.framework.check.CasPayBillTestChecker;
import kd.fi.arapcommon.unittest.framework.check.CasRecBillTestChecker;
import kd.fi.arapcommon.unittest.framework.check.FinApBillTestChecker;
import kd.fi.arapcommon.unittest.framework.check.FinArBillTestChecker;
import kd.fi.arapcommon.unittest.framework.check.SettleRecordTestChecker;
import kd.fi.arapcommon.unittest.framework.dataprovider.BaseDataTestProvider;
import kd.fi.arapcommon.unittest.framework.dataprovider.CasPayBillTestDataProvider;
import kd.fi.arapcommon.unittest.framework.dataprovider.CasRecBillTestDataProvider;
import kd.fi.arapcommon.unittest.framework.dataprovider.FinApBillTestDataProvider;
import kd.fi.arapcommon.unittest.framework.dataprovider.FinArBillTestDataProvider;
import kd.fi.arapcommon.unittest.framework.entity.CasPayBillDataDetailVO;
import kd.fi.arapcommon.unittest.framework.entity.CasPayBillDataVO;
import kd.fi.arapcommon.unittest.framework.entity.CasRecBillDataDetailVO;
import kd.fi.arapcommon.unittest.framework.entity.CasRecBillDataVO;
import kd.fi.arapcommon.unittest.framework.entity.FinApBillDataDetailVO;
import kd.fi.arapcommon.unittest.framework.entity.FinApBillDataVO;
import kd.fi.arapcommon.unittest.framework.entity.FinArBillDataDetailVO;
import kd.fi.arapcommon.unittest.framework.entity.FinArBillDataVO;
import kd.fi.arapcommon.unittest.scene.process.settle.SchemeSettleUnitTestHelper;

import org.junit.Test;

/**
 * @desc : 应付方案结算（新算法）单元测试
 */
public class AP013_001_NewSchemeSettleUnitTest extends AbstractJUnitTestWithOutFormPlugIn {

    /**
     * Settles a payable bill against a payment bill under the APPAYSETTLE relation. Both bills are
     * in CNY at exchange rate 1 and each totals 200, so the scheme can settle both completely.
     * checkForApPay expects both bills to end up finished.
     */
    @TestMethod(1)
    @DisplayName("应付付款（新算法）")
    @Test
    public void testApPay() {
        // The same organisation is used for both bills and for the scheme, so all three belong to
        // one org.
        DynamicObject org = BaseDataTestProvider.getPlanInitOrg();
        // 应付单数据准备
        List<FinApBillDataDetailVO> entryInfoApList = new ArrayList<>(2);
        // Worked amount: price 100 × quantity 1 gives 100 for this entry, so with the second entry
        // the payable totals 200.
        entryInfoApList.add(FinApBillDataDetailVO.New().setPrice(BigDecimal.valueOf(100)).setQuantity(BigDecimal.valueOf(1)).setSeq(1));
        entryInfoApList.add(FinApBillDataDetailVO.New().setPrice(BigDecimal.valueOf(100)).setQuantity(BigDecimal.valueOf(1)).setSeq(2));
        // This builder takes only a bill number, org and entries rather than a VO. The
        // counterparty it assigns is read back below through "asstact".
        DynamicObject mainBill = FinApBillTestDataProvider.buildNewByPriceAndQuantity("ApPayNewSchemeSettle_FinAp_1", org, entryInfoApList);
        // 付款单数据准备
        List<CasPayBillDataDetailVO> entryInfoPayList = new ArrayList<>(2);
        // Payment entries carry the tax-inclusive total directly: 100 + 100 = 200, which matches
        // the payable's 200.
        entryInfoPayList.add(CasPayBillDataDetailVO.New().setPriceTaxTotal(BigDecimal.valueOf(100)).setSeq(1));
        entryInfoPayList.add(CasPayBillDataDetailVO.New().setPriceTaxTotal(BigDecimal.valueOf(100)).setSeq(2));
        // The payment's counterparty id is copied from the payable's "asstact", so both bills
        // refer to the same counterparty.
        CasPayBillDataVO billInfo = CasPayBillDataVO.New().setCurrency(BaseDataTestProvider.getCurrencyCNY().getLong("id")).setExchangerate(BigDecimal.ONE)
                .setBillNo("ApPaySchemeSettle_CasPay").setOrg(org).setAsstactId(mainBill.getDynamicObject("asstact").getLong("id"));
        DynamicObject asstBill = CasPayBillTestDataProvider.buildByEntryPriceTaxTotal(billInfo, entryInfoPayList);
        // 方案
        DynamicObject scheme = SchemeSettleUnitTestHelper.buildScheme(org, SettleRelationEnum.APPAYSETTLE.getValue(), mainBill.getString("billno"), asstBill.getString("billno"), false);
        // 方案执行
        ApSchemeSettleService service = new ApSchemeSettleService();
        // The scheme identifies the bills only by the bill numbers given to buildScheme, so those
        // numbers must match the ones the bills were built with. The checks below read the bills
        // only after this call returns.
        service.schemeSettle(scheme);
        // 校验付款单和应付单单据状态为已完成、单据结算金额和平台生成结算记录一致
        Long[] mainIds= new Long[]{mainBill.getLong("id")};
        // These are single-element arrays because every check helper reads index 0 of what it
        // loads, so it expects exactly one bill per side.
        Long[] asstIds = new Long[]{asstBill.getLong("id")};
        checkForApPay(mainIds, asstIds);
        // 删除方案配置
        SchemeSettleUnitTestHelper.deleteScheme(scheme);
    }

    /**
     * Offsets a payable against a receivable under APARSETTLE. Each bill has two entries of 100 ×
     * 1, giving 200, and both carry settle version "1".
     */
    @TestMethod(2)
    @DisplayName("应付冲应收（新算法）")
    @Test
    public void testApAr() {
        DynamicObject org = BaseDataTestProvider.getPlanInitOrg();
        // 应付单数据准备
        List<FinApBillDataDetailVO> entryInfoApList = new ArrayList<>(2);
        entryInfoApList.add(FinApBillDataDetailVO.New().setPrice(BigDecimal.valueOf(100)).setQuantity(BigDecimal.valueOf(1)).setSeq(1));
        entryInfoApList.add(FinApBillDataDetailVO.New().setPrice(BigDecimal.valueOf(100)).setQuantity(BigDecimal.valueOf(1)).setSeq(2));
        FinApBillDataVO billMainInfo = new FinApBillDataVO();
        // The payable is built from a VO here, not from a bill number. Its supplier is the
        // provider's coordination supplier, while the receivable below uses the coordination
        // customer.
        billMainInfo.setCurrency(BaseDataTestProvider.getCurrencyCNY().getLong("id")).setExchangerate(BigDecimal.ONE)
                .setBillNo("ApArSchemeSettle_FinAp").setOrg(org).setSupplier(BaseDataTestProvider.getCoordinationSupplier())
                .setSettleVersion("1");
        DynamicObject mainBill = FinApBillTestDataProvider.buildByPriceAndQuantity(billMainInfo, entryInfoApList);
        // 应收单数据准备
        List<FinArBillDataDetailVO> entryInfoArList = new ArrayList<>(2);
        entryInfoArList.add(FinArBillDataDetailVO.New().setPrice(BigDecimal.valueOf(100)).setQuantity(BigDecimal.valueOf(1)).setSeq(1));
        entryInfoArList.add(FinArBillDataDetailVO.New().setPrice(BigDecimal.valueOf(100)).setQuantity(BigDecimal.valueOf(1)).setSeq(2));
        // The receivable mirrors the payable: same currency, rate, org and settle version, with
        // entries built from price and quantity.
        FinArBillDataVO billInfo = FinArBillDataVO.New().setCurrency(BaseDataTestProvider.getCurrencyCNY().getLong("id")).setExchangerate(BigDecimal.ONE)
                .setBillNo("ApArSchemeSettle_FinAr").setOrg(org).setCustomer(BaseDataTestProvider.getCoordinationCustomer())
                .setSettleVersion("1");;
        DynamicObject asstBill = FinArBillTestDataProvider.buildByPriceAndQuantity(billInfo, entryInfoArList);
        // 方案
        DynamicObject scheme = SchemeSettleUnitTestHelper.buildScheme(org, SettleRelationEnum.APARSETTLE.getValue(), mainBill.getString("billno"), asstBill.getString("billno"), false);
        // The scheme is saved before it is executed here. The other four tests pass it to
        // schemeSettle without this save.
        SaveServiceHelper.save(new DynamicObject[]{scheme});
        // 方案执行
        ApSchemeSettleService service = new ApSchemeSettleService();
        service.schemeSettle(scheme);
        // 校验应付单和应收单单据状态为已完成、单据结算金额和平台生成结算记录一致
        Long[] mainIds= new Long[]{mainBill.getLong("id")};
        Long[] asstIds = new Long[]{asstBill.getLong("id")};
        checkForApAr(mainIds, asstIds);
        // 删除方案配置
        SchemeSettleUnitTestHelper.deleteScheme(scheme);
    }

    /**
     * Red-blue offset of two payables under APSELF: a positive bill of +200 against a negative
     * bill of -200, so each settles the other fully.
     */
    @TestMethod(3)
    @DisplayName("应付红蓝对冲（新算法）")
    @Test
    public void testApSelf() {
        DynamicObject org = BaseDataTestProvider.getPlanInitOrg();
        // 应付单数据准备-正单
        List<FinApBillDataDetailVO> entryInfoApList = new ArrayList<>(2);
        entryInfoApList.add(FinApBillDataDetailVO.New().setPrice(BigDecimal.valueOf(100)).setQuantity(BigDecimal.valueOf(1)).setSeq(1));
        entryInfoApList.add(FinApBillDataDetailVO.New().setPrice(BigDecimal.valueOf(100)).setQuantity(BigDecimal.valueOf(1)).setSeq(2));
        FinApBillDataVO billMainInfo = new FinApBillDataVO();
        billMainInfo.setCurrency(BaseDataTestProvider.getCurrencyCNY().getLong("id")).setExchangerate(BigDecimal.ONE)
                .setBillNo("ApSelfSchemeSettle_FinAp_1").setOrg(org).setSettleVersion("1");
        DynamicObject mainBill = FinApBillTestDataProvider.buildByPriceAndQuantity(billMainInfo, entryInfoApList);
        // 应付单数据准备-负单
        List<FinApBillDataDetailVO> entryInfoApList1 = new ArrayList<>(2);
        // Quantity -1 at price 100 gives -100 per entry. This bill therefore totals -200 and
        // cancels the positive bill's +200 exactly.
        entryInfoApList1.add(FinApBillDataDetailVO.New().setPrice(BigDecimal.valueOf(100)).setQuantity(BigDecimal.valueOf(-1)));
        entryInfoApList1.add(FinApBillDataDetailVO.New().setPrice(BigDecimal.valueOf(100)).setQuantity(BigDecimal.valueOf(-1)));
        FinApBillDataVO billAsstInfo = new FinApBillDataVO();
        // The negative bill's supplier is taken from the positive bill's "asstact", so both sides
        // share one counterparty.
        billAsstInfo.setCurrency(BaseDataTestProvider.getCurrencyCNY().getLong("id")).setExchangerate(BigDecimal.ONE)
                .setBillNo("ApSelfSchemeSettle_FinAp_2").setOrg(org).setSupplier(mainBill.getDynamicObject("asstact"))
                .setSettleVersion("1");
        DynamicObject asstBill = FinApBillTestDataProvider.buildByPriceAndQuantity(billAsstInfo, entryInfoApList1);

        // 方案
        DynamicObject scheme = SchemeSettleUnitTestHelper.buildScheme(org, SettleRelationEnum.APSELF.getValue(), mainBill.getString("billno"), asstBill.getString("billno"), false);
        // 方案执行
        ApSchemeSettleService service = new ApSchemeSettleService();
        // The service call is the same as in the other tests; only the relation value passed into
        // the scheme changes the kind of settlement.
        service.schemeSettle(scheme);
        // 校验应付单和应付单单据状态为已完成、单据结算金额和平台生成结算记录一致
        Long[] mainIds= new Long[]{mainBill.getLong("id")};
        Long[] asstIds = new Long[]{asstBill.getLong("id")};
        checkForApSelf(mainIds, asstIds);
        // 删除方案配置
        SchemeSettleUnitTestHelper.deleteScheme(scheme);
    }

    /**
     * Offsets two payment bills under PAYSELF: the first totals +200, the second -200.
     */
    @TestMethod(4)
    @DisplayName("付款红蓝对冲")
    @Test
    public void testPaySelf() {
        DynamicObject org = BaseDataTestProvider.getPlanInitOrg();
        // 付款单1数据准备
        List<CasPayBillDataDetailVO> entryInfoPayList = new ArrayList<>(2);
        entryInfoPayList.add(CasPayBillDataDetailVO.New().setPriceTaxTotal(BigDecimal.valueOf(100)).setSeq(1));
        entryInfoPayList.add(CasPayBillDataDetailVO.New().setPriceTaxTotal(BigDecimal.valueOf(100)).setSeq(2));
        DynamicObject mainBill = CasPayBillTestDataProvider.buildByEntryPriceTaxTotal("PaySelfSchemeSettle_CasPay_1", org, entryInfoPayList);
        // 付款单2数据准备
        List<CasPayBillDataDetailVO> entryInfoPayList0 = new ArrayList<>(2);
        // Negative tax-inclusive totals of -100 per entry give -200, which offsets the first
        // payment's +200.
        entryInfoPayList0.add(CasPayBillDataDetailVO.New().setPriceTaxTotal(BigDecimal.valueOf(-100)).setSeq(1));
        entryInfoPayList0.add(CasPayBillDataDetailVO.New().setPriceTaxTotal(BigDecimal.valueOf(-100)).setSeq(2));
        // The second payment's counterparty id is the first payment's "payee", which links both
        // bills to one party.
        CasPayBillDataVO billInfo = CasPayBillDataVO.New().setCurrency(BaseDataTestProvider.getCurrencyCNY().getLong("id")).setExchangerate(BigDecimal.ONE)
                .setBillNo("PaySelfSchemeSettle_CasPay_2").setOrg(org).setAsstactId(mainBill.getLong("payee"));
        DynamicObject asstBill = CasPayBillTestDataProvider.buildByEntryPriceTaxTotal(billInfo, entryInfoPayList0);

        // 方案
        DynamicObject scheme = SchemeSettleUnitTestHelper.buildScheme(org, SettleRelationEnum.PAYSELF.getValue(), mainBill.getString("billno"), asstBill.getString("billno"), false);
        // 方案执行
        ApSchemeSettleService service = new ApSchemeSettleService();
        service.schemeSettle(scheme);
        // 校验付款单1和付款单2单据状态为已完成、单据结算金额和平台生成结算记录一致
        Long[] mainIds= new Long[]{mainBill.getLong("id")};
        Long[] asstIds = new Long[]{asstBill.getLong("id")};
        checkForPaySelf(mainIds, asstIds);
        // 删除方案配置
        SchemeSettleUnitTestHelper.deleteScheme(scheme);
    }

    /**
     * Settles a payment of 200 against a receipt of 200 under PAYRECSETTLE. Both bills have two
     * entries of 100.
     */
    @TestMethod(5)
    @DisplayName("付款冲收款")
    @Test
    public void testPayRec() {
        DynamicObject org = BaseDataTestProvider.getPlanInitOrg();
        // 付款单数据准备
        List<CasPayBillDataDetailVO> entryInfoPayList = new ArrayList<>(2);
        entryInfoPayList.add(CasPayBillDataDetailVO.New().setPriceTaxTotal(BigDecimal.valueOf(100)).setSeq(1));
        entryInfoPayList.add(CasPayBillDataDetailVO.New().setPriceTaxTotal(BigDecimal.valueOf(100)).setSeq(2));
        // The payment's counterparty is the coordination supplier, given by id. The receipt below
        // takes the coordination customer object instead.
        CasPayBillDataVO billInfo = CasPayBillDataVO.New().setCurrency(BaseDataTestProvider.getCurrencyCNY().getLong("id")).setExchangerate(BigDecimal.ONE)
                .setBillNo("PayRecSchemeSettle_CasPay").setOrg(org).setAsstactId(BaseDataTestProvider.getCoordinationSupplier().getLong("id"));
        DynamicObject mainBill = CasPayBillTestDataProvider.buildByEntryPriceTaxTotal(billInfo, entryInfoPayList);
        // 收款单数据准备
        List<CasRecBillDataDetailVO> entryInfoRecList = new ArrayList<>(2);
        entryInfoRecList.add(CasRecBillDataDetailVO.New().setPriceTaxTotal(BigDecimal.valueOf(100)).setSeq(1));
        entryInfoRecList.add(CasRecBillDataDetailVO.New().setPriceTaxTotal(BigDecimal.valueOf(100)).setSeq(2));
        CasRecBillDataVO recInfo = CasRecBillDataVO.New().setCurrency(BaseDataTestProvider.getCurrencyCNY().getLong("id")).setExchangerate(BigDecimal.ONE)
                .setBillNo("PayRecSchemeSettle_CasRec").setOrg(org).setAsstact(BaseDataTestProvider.getCoordinationCustomer());
        DynamicObject asstBill = CasRecBillTestDataProvider.buildByEntryPriceTaxTotal(recInfo, entryInfoRecList);
        // 方案
        DynamicObject scheme = SchemeSettleUnitTestHelper.buildScheme(org, SettleRelationEnum.PAYRECSETTLE.getValue(),
                mainBill.getString("billno"), asstBill.getString("billno"), false);
        // 方案执行
        ApSchemeSettleService service = new ApSchemeSettleService();
        service.schemeSettle(scheme);
        // 校验付款单和收款单单据状态为已完成、单据结算金额和平台生成结算记录一致
        Long[] mainIds= new Long[]{mainBill.getLong("id")};
        Long[] asstIds = new Long[]{asstBill.getLong("id")};
        checkForPayRec(mainIds, asstIds);
        // 删除方案配置
        SchemeSettleUnitTestHelper.deleteScheme(scheme);
    }

    /**
     * Reloads each bill by id so the checks see the stored state after settlement, not the objects
     * built before it. Index 0 is the single bill on each side. The final check compares settled
     * amounts on both bills with the records created by settlement, and every helper passes false
     * to it.
     */
    private void checkForApPay(Long[] mainIds, Long[] asstIds) {
        // 校验应付单单据状态为已完成
        DynamicObject[] needCheckMainBills = FinApBillTestDataProvider.loadData(mainIds);
        DynamicObject needCheckMainBill = needCheckMainBills[0];
        FinApBillTestChecker.validateFinishApFin(needCheckMainBill, true, false);
        // 校验付款单单据状态为已完成
        DynamicObject[] needCheckAsstBills = CasPayBillTestDataProvider.loadData(asstIds);
        DynamicObject needCheckAsstBill = needCheckAsstBills[0];
        // validateFinishCasPayBill takes only the bill, unlike the payable check, which takes two
        // extra flags.
        CasPayBillTestChecker.validateFinishCasPayBill(needCheckAsstBill);
        // 校验单据结算金额和平台生成结算记录一致
        SettleRecordTestChecker.checkSettleAmtAndJournal(mainIds, asstIds, false);
    }

    /**
     * Same shape as checkForApPay, but the assisting side is a receivable. It is checked by
     * FinArBillTestChecker.validateFinishBill with the same two flags the payable check uses.
     */
    private void checkForApAr(Long[] mainIds, Long[] asstIds) {
        // 校验应付单单据状态为已完成
        DynamicObject[] needCheckMainBills = FinApBillTestDataProvider.loadData(mainIds);
        DynamicObject needCheckMainBill = needCheckMainBills[0];
        FinApBillTestChecker.validateFinishApFin(needCheckMainBill, true, false);
        // 校验应收单单据状态为已完成
        DynamicObject[] needCheckAsstBills = FinArBillTestDataProvider.loadData(asstIds);
        DynamicObject needCheckAsstBill = needCheckAsstBills[0];
        FinArBillTestChecker.validateFinishBill(needCheckAsstBill, true, false);
        // 校验单据结算金额和平台生成结算记录一致
        SettleRecordTestChecker.checkSettleAmtAndJournal(mainIds, asstIds, false);
    }

    /**
     * Both sides are payables, so the same loader and validateFinishApFin with identical flags
     * serve the main bill and the assisting bill.
     */
    private void checkForApSelf(Long[] mainIds, Long[] asstIds) {
        // 校验应付单单据状态为已完成
        DynamicObject[] needCheckMainBills = FinApBillTestDataProvider.loadData(mainIds);
        DynamicObject needCheckMainBill = needCheckMainBills[0];
        FinApBillTestChecker.validateFinishApFin(needCheckMainBill, true, false);
        // 校验应付单单据状态为已完成
        DynamicObject[] needCheckAsstBills = FinApBillTestDataProvider.loadData(asstIds);
        DynamicObject needCheckAsstBill = needCheckAsstBills[0];
        FinApBillTestChecker.validateFinishApFin(needCheckAsstBill, true, false);
        // 校验单据结算金额和平台生成结算记录一致
        SettleRecordTestChecker.checkSettleAmtAndJournal(mainIds, asstIds, false);
    }

    /**
     * Both sides are payment bills, each loaded by its own id array and checked by
     * validateFinishCasPayBill without flags.
     */
    private void checkForPaySelf(Long[] mainIds, Long[] asstIds) {
        // 校验付款单1单据状态为已完成
        DynamicObject[] needCheckMainBills = CasPayBillTestDataProvider.loadData(mainIds);
        DynamicObject needCheckMainBill = needCheckMainBills[0];
        CasPayBillTestChecker.validateFinishCasPayBill(needCheckMainBill);
        // 校验付款单2单据状态为已完成
        DynamicObject[] needCheckAsstBills = CasPayBillTestDataProvider.loadData(asstIds);
        DynamicObject needCheckAsstBill = needCheckAsstBills[0];
        CasPayBillTestChecker.validateFinishCasPayBill(needCheckAsstBill);
        // 校验单据结算金额和平台生成结算记录一致
        SettleRecordTestChecker.checkSettleAmtAndJournal(mainIds, asstIds, false);
    }

    /**
     * A payment on the main side and a receipt on the assisting side, each with its own loader and
     * checker, then the shared comparison of amounts with records.
     */
    private void checkForPayRec(Long[] mainIds, Long[] asstIds) {
        // 校验付款单单据状态为已完成
        DynamicObject[] needCheckMainBills = CasPayBillTestDataProvider.loadData(mainIds);
        DynamicObject needCheckMainBill = needCheckMainBills[0];
        CasPayBillTestChecker.validateFinishCasPayBill(needCheckMainBill);
        // 校验收款单单据状态为已完成
        DynamicObject[] needCheckAsstBills = CasRecBillTestDataProvider.loadData(asstIds);
        DynamicObject needCheckAsstBill = needCheckAsstBills[0];
        // The receipt checker, like the payment checker, takes only the bill.
        CasRecBillTestChecker.validateFinishBill(needCheckAsstBill);
        // 校验单据结算金额和平台生成结算记录一致
        SettleRecordTestChecker.checkSettleAmtAndJournal(mainIds, asstIds, false);
    }
}
