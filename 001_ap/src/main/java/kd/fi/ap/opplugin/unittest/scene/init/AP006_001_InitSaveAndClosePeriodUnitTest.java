/*
 * Drives the payables initialization list page through simulated client actions, covering initial
 * setup, re-setup refusal, finishing and reversing initialization, and closing and reopening a
 * period for two test organizations. The numbered test methods form one sequence over shared
 * instance fields: initData is loaded only in method 2 and read by the later methods, opening
 * bills built in methods 5 and 7 are left in place for the methods that follow, and methods 6 and
 * 9 clean up again. Each step loads ap_init, bill, journal, balance and adjust-exchange rows
 * through the service helpers and asserts counts, statuses and amounts. Error messages are
 * compared by looking them up through ResManager, so changing a resource key or its text breaks
 * the matching assertion.
 */
package kd.fi.ap.opplugin.unittest.scene.init;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.exception.KDBizException;
import kd.bos.form.IFormView;
import kd.bos.form.unittest.DisplayName;
import kd.bos.form.unittest.TestMethod;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.unittest.AbstractJUnitTestPlugIn;
import kd.fi.ap.opplugin.AntiClosePeriodOp;
import kd.fi.arapcommon.helper.PeriodHelper;
import kd.fi.arapcommon.helper.SystemParameterHelper;
import kd.fi.arapcommon.unittest.framework.dataprovider.BaseDataTestProvider;
import kd.fi.arapcommon.unittest.framework.dataprovider.BusApBillTestDataProvider;
import kd.fi.arapcommon.unittest.framework.dataprovider.FinApBillTestDataProvider;
import kd.fi.arapcommon.unittest.framework.dataprovider.PaidBillTestDataProvider;
import kd.fi.arapcommon.unittest.framework.helper.SimulatorTestHelper;
import kd.fi.arapcommon.unittest.framework.helper.ViewInfoTestHelper;
import kd.fi.arapcommon.util.DateUtils;
import kd.fi.arapcommon.util.EmptyUtils;

import org.junit.Test;

/**
 * 测试应付初始化设置及结账相关操作
 * 1.初始化设置的相关校验
 * 2.初始化保存
 * 3.结束初始化
 * 4.反初始化
 * 5.结账
 * 6.反结账
 */
public class AP006_001_InitSaveAndClosePeriodUnitTest extends AbstractJUnitTestPlugIn {
    /**
     * The two organizations that are set up together; org2 is the one given opening bills,
     * adjust-exchange data and balances, while org3 mostly serves to check that batch operations
     * touch both records.
     */
    private DynamicObject unInitOrg2;
    private DynamicObject unInitOrg3;
    /**
     * The ap_init record of unInitOrg2, loaded in initUpdateAndSaveForAdjExchTest and then reused
     * by the later methods for its id, org, start period, start date, standard currency and rate
     * table; until that method runs it is null.
     */
    private DynamicObject initData;
    /**
     * Holds both organizations at positions 0 and 1 so that the settings form's multi-select orgs
     * field can be filled in one setValue call.
     */
    private DynamicObjectCollection orgCollection = new DynamicObjectCollection();
    private Long unInitOrg2Id;
    private Long unInitOrg3Id;

    /**
     * curPeriod is the start period used for setup, and nextPeriod is the one after it, which the
     * close-period operation is asked to reach.
     */
    private DynamicObject curPeriod;
    private DynamicObject nextPeriod;
    private static final BigDecimal BIGDECIMAL_50 = new BigDecimal(50);
    private static final BigDecimal BIGDECIMAL_100 = new BigDecimal(100);
    /**
     * getInitDatas sorts by org, and these indexes assume that unInitOrg2's record sorts first and
     * unInitOrg3's second.
     */
    private static final Integer INDEX_ONE = 1;
    private static final Integer INDEX_ZREO = 0;
    /**
     * Sends serialized client actions to this test's list view or to a child view and returns the
     * response text, which the validator checks search for messages.
     */
    SimulatorTestHelper simulatorTestHelper;
    @Override
    public void initData() {
        // Setup order matters: the organizations and their ids are needed by deleteRelatedBill,
        // and curPeriod must be loaded before its next period is looked up.
        super.initData();
        simulatorTestHelper = new SimulatorTestHelper(this);
        unInitOrg2 = BaseDataTestProvider.getUnInitOrg2();
        unInitOrg3 = BaseDataTestProvider.getUnInitOrg3();
        orgCollection.add(0, unInitOrg2);
        orgCollection.add(1, unInitOrg3);
        unInitOrg2Id = unInitOrg2.getLong("id");
        unInitOrg3Id = unInitOrg3.getLong("id");
        // When the period lookup fails with a message that mentions "period", it is rethrown as a
        // KDBizException asking for the base data to be rebuilt.
        try {
            curPeriod = BaseDataTestProvider.getPeriod();
        } catch (Exception e) {
            String message = e.getMessage();
            if (message.contains("period")) {
                throw new KDBizException("period null, please rebuild basedata");
            }
        }
        nextPeriod = PeriodHelper.getNextPeriod(curPeriod.getLong("id"));
        // With firstTime true this also removes the ap_init rows of both organizations, so the
        // setup test starts with neither one initialized.
        deleteRelatedBill(true);
    }

    @TestMethod(value = 1)
    @DisplayName("初始化保存")
    @Test
    public void initSaveForAdjExchTest() throws InterruptedException {
        // The same map is reused: ap_031 is set to 1 for org2 and then to 0 for org3. The later
        // checks expect adjust-exchange records for org2 and none for org3, matching these two
        // values.
        Map<String, Object> paramMap = new HashMap<>();
        paramMap.put("ap_031", 1);
        SystemParameterHelper.setSystemParameter(false, unInitOrg2Id, paramMap);
        paramMap.put("ap_031", 0);
        SystemParameterHelper.setSystemParameter(false, unInitOrg3Id, paramMap);
        Thread.sleep(1000);
        // The list starts with an organization filter applied, so it is cleared before the
        // settings button is clicked.
        removeOrgFilter();
        // 选择多个组织，进入初始化设置，点击保存
        String clickInitSettingButtonParam = "[{\"key\":\"toolbarap\",\"methodName\":\"itemClick\",\"args\":[\"set_btn\",\"\"],\"postData\":[{},[]]}]";
        // Clicking set_btn on the toolbar opens the settings form as a child view, whose model is
        // filled in directly instead of through client actions.
        IFormView settingView = ViewInfoTestHelper.getChildView(getView(), clickInitSettingButtonParam, this);
        IDataModel settingDataModel = settingView.getModel();
        settingDataModel.setValue("orgs", orgCollection);
        // The period type comes from nextPeriod, which shares a period type with curPeriod, and
        // curPeriod is set as the start period.
        settingDataModel.setValue("periodtype", nextPeriod.get("periodtype"));
        settingDataModel.setValue("startperiod", curPeriod);
        settingDataModel.setValue("standardcurrency", BaseDataTestProvider.getCurrencyCNY());
        settingDataModel.setValue("exratetable", BaseDataTestProvider.getExtrateTable());
        settingDataModel.setValue("settlemodel", "1");
        String clickSaveButtonParam = "[{\"key\":\"btnok\",\"methodName\":\"click\",\"args\":[],\"postData\":[{},[]]}]";
        // Clicking btnok saves the settings, which must write one ap_init record per selected
        // organization; hence the count of 2 checked below.
        simulatorTestHelper.invokeAction(settingView, clickSaveButtonParam);
        DynamicObject[] initDatas = getInitDatas();
        assertEquals(true, initDatas.length == 2);
        // Period id 0 is used only to confirm that org3 has no AP adjust-exchange record yet.
        checkAdjExchRecord(unInitOrg3Id, 0L, false);
    }
    /**
     * 存在业务单据或期初单据时，不能重新设置初始化
     */
    @TestMethod(value = 2)
    @DisplayName("初始化更新后保存")
    @Test
    public void initUpdateAndSaveForAdjExchTest() {
        // Loads org2's init record into the shared field; selectTargetDataRow and the later
        // methods need it.
        initData = BusinessDataServiceHelper.loadSingle("ap_init",
                "id,startperiod,startdate,standardcurrency,exratetable,org,curperiod,isfinishinit",
                new QFilter[] {new QFilter("org", "=", unInitOrg2Id)});
        // The selection sends initData's id in selDatas, so the list acts on org2's init record
        // when the settings button is clicked.
        selectTargetDataRow();
        // 业务单据存在
        DynamicObject periodBusBill = existBizBillValidatorTest();
        // 期初录入单据存在
        existPeriodBillValidatorTest(periodBusBill);
    }

    // 结束初始化校验
    @TestMethod(value = 3)
    @DisplayName("初始化更新后保存2")
    @Test
    public void initUpdateAndSaveForAdjExchTestTwo() {
        // 删除期初单据 ap_busbill
        Set<String> billNos = new HashSet<>();
        // Removes the bill that initUpdateAndSaveForAdjExchTest left behind, so that the
        // existing-bill message cannot be the one that blocks re-setup in finishInitValidatorTest.
        billNos.add("InitSaveUnitTest_BusBill_01");
        deleteBill("ap_busbill", billNos);
        selectTargetDataRow();
        finishInitValidatorTest();
    }

    @TestMethod(value = 4)
    @DisplayName("初始化更新后保存3")
    @Test
    public void initUpdateAndSaveForAdjExchTestThree() {
        // Undoes the finished flag that finishInitValidatorTest saved, so the settings form can
        // open and be saved again.
        initData.set("isfinishinit",Boolean.FALSE);
        SaveServiceHelper.save(new DynamicObject[] {initData});
        selectTargetDataRow();
        checkSystemParamChange();
    }

    /**
     * The three checks below rely on the ap_031 values saved in the setup test: only org2 is
     * expected to get an adjust-exchange record for the start period.
     */
    @TestMethod(value = 5)
    @DisplayName("结束初始化")
    @Test
    public void finishInitForAdjExchTest() {
        // 先构造期初单据
        buildBillData();
        // Both init rows are selected, so the submit operation finishes initialization for the two
        // organizations in one call.
        selectTargetDataRows();
        // 点击结束初始化按钮
        getView().invokeOperation("submit");
        // isfinishinit 改为 true
        checkIsFinishInitKey("true");
        // Passing true also clicks the hyperlinks and toolbar items of the detail form once it has
        // been opened.
        checkInitHyperLinkAndAmt(true);
        // 检查单据状态变为已审核 C
        checkInitBillStatus("C");
        // 检查调汇记录：unInitOrg2 存在，unInitOrg3 不存在
        checkAdjExchRecord(unInitOrg2Id, curPeriod.getLong("id"), true);
        checkAdjExchRecord(unInitOrg3Id, curPeriod.getLong("id"), false);
        // 检查流水及金额
        checkJournal();
        // 关账表有开始期间的记录
        checkCloseRecordExist(true);
        // 结余表存在，被更新
        checkBalance(true);
    }

    /**
     * Adds an adjust-exchange bill and journal for the start period so that reversing
     * initialization has data to delete.
     */
    @TestMethod(value = 6)
    @DisplayName("反初始化")
    @Test
    public void antiFinishInitTest() {
        // checkAntiCloseInitValidator leaves both records finished and on the current period,
        // which the real anticloseinit call that follows needs.
        selectTargetDataRows();
        // 插入一张调汇单和一条调汇流水
        insertAdjExchAndJournalBill(initData.getDynamicObject("startperiod"));
        // 反初始化校验
        checkAntiCloseInitValidator();
        // 反初始化
        invokeAntiCloseInitOp();
        // 应付调汇表的数据被删除
        checkDeleteAdjExch();
        // 单据状态恢复为 B，isfinishinit 改为 false
        checkInitBillStatus("B");
        checkIsFinishInitKey("false");
        checkInitHyperLinkAndAmt(false);
        // 删除单据
        deleteRelatedBill(false);
    }

    /**
     * Only org2's row is selected, so submit finishes initialization for org2 alone. The
     * close-period checks then run against it, and reversing initialization afterwards leaves the
     * opening bills in place for closePeriodSuccessTest.
     */
    @TestMethod(value = 7)
    @DisplayName("结账校验")
    @Test
    public void closePeriodTest() {
        // 构造期初单据
        buildBillData();
        selectTargetDataRow();
        // 结束初始化
        getView().invokeOperation("submit");
        // 结账校验
        checkClosePeriodValidator();
        // 反初始化
        invokeAntiCloseInitOp();
    }

    /**
     * No bills are built here; the balance and adjust-exchange checks depend on the opening bills
     * that closePeriodTest left in place.
     */
    @TestMethod(value = 8)
    @DisplayName("结账成功")
    @Test
    public void closePeriodSuccessTest() {
        selectTargetDataRows();
        getView().invokeOperation("submit");
        // 结账成功
        updateDataForClosePeriod();
        invokeClosePeriod();
        // A successful close moves the current period of both records to nextPeriod.
        checkInitDataCurPeriod(nextPeriod.getLong("id"));
        // 下一期间生成调汇记录
        checkAdjExchRecord(unInitOrg2Id,nextPeriod.getLong("id"), true);
        // unInitOrg3 无调汇记录
        checkAdjExchRecord(unInitOrg3Id,nextPeriod.getLong("id"), false);
        // 结余表更新
        checkBalance(false);

    }

    @TestMethod(value = 9)
    @DisplayName("反结账")
    @Test
    public void antiClosePeriodTest() {
        // An adjust-exchange bill for nextPeriod is inserted so that the reopen step has a
        // next-period bill to delete.
        insertAdjExchAndJournalBill(nextPeriod);
        selectTargetDataRows();
        // Runs the anti-close-period operation in this process rather than through the view,
        // handing it init records whose current period is reset to curPeriod.
        invokeAntiClosePeriod();
        checkInitDataCurPeriod(curPeriod.getLong("id"));
        // After reopening, no balance row with a start date may remain for org2.
        checkBalanceExist(false);
        // 下一期间的调汇记录和调汇单被删除
        checkAdjExchRecord(unInitOrg2Id,nextPeriod.getLong("id"), false);
        checkAdjExchBill(unInitOrg2Id, nextPeriod.getLong("id"), false);
        // Puts the current date back to the start date and reverses initialization, and
        // deleteRelatedBill then removes the bills, balances and journals.
        restoreDatas();
        deleteRelatedBill(false);
    }

    /**
     * Both names are used as org.name values in the list's common search: this one in
     * checkInitHyperLinkAndAmt, the other in selectTargetDataRows.
     */
    private String getOrgNameFilter1() {
        return ResManager.loadKDString("单元测试专用组织-初始化专用1", "AP006_001_InitSaveAndClosePeriodUnitTest_0",
                "fi-ap-opplugin");
    }

    private String getOrgNameFilter2() {
        return ResManager.loadKDString("单元测试专用组织-初始化专用", "AP006_001_InitSaveAndClosePeriodUnitTest_1",
                "fi-ap-opplugin");
    }

    /**
     * Sends a common search on filtercontainerap with an empty org.id value, which clears the
     * organization filter on the ap_init list.
     */
    private void removeOrgFilter() {
        // 默认使用了组织过滤
        String cancelOrgFilterParam =
            "[{\"key\":\"filtercontainerap\",\"methodName\":\"commonSearch\",\"args\":[[],[{\"FieldName\":[\"org.id\"],\"Value\":[\"\"],\"Compare\":[\"\"]}],\"ap_init\"],\"postData\":[{},[]]}]";
        simulatorTestHelper.invokeAction(cancelOrgFilterParam);
    }
    /**
     * Asserts that an AP row in ap_adjustexch for the given organization and period exists when
     * param is true and is absent when it is false.
     */
    private void checkAdjExchRecord(Long orgId, Long periodID,boolean param) {
        QFilter orgFilter = new QFilter("org", "=", orgId);
        QFilter periodFilter = new QFilter("period", "=",periodID);
        QFilter bizFilter = new QFilter("bizsystem", "=", "AP");
        boolean adjExchRecordExistKey =
            QueryServiceHelper.exists("ap_adjustexch", new QFilter[] {orgFilter, periodFilter, bizFilter});
        if (param) {
            assertEquals(true, adjExchRecordExistKey);
        } else {
            assertEquals(false, adjExchRecordExistKey);
        }
    }

    /**
     * Filters the list by unInitOrg2's id and then simulates a click on row 0 that selects only
     * initData's record. It needs initData to be loaded first; otherwise building the payload
     * fails on initData.getString.
     */
    private void selectTargetDataRow() {
        removeOrgFilter();
        // 保存后选择组织
        String orgCommonSerachParam =
            "[{\"key\":\"filtercontainerap\",\"methodName\":\"commonSearch\",\"args\":[[],[{\"FieldName\":[\"org.id\"],\"Value\":[\""
                + unInitOrg2Id + "\"],\"Compare\":[\"\"]}],\"ap_init\"],\"postData\":[{},[]]}]";
        simulatorTestHelper.invokeAction(orgCommonSerachParam);
        // 选择组织,点击行，选择行
        String selectAllParam =
            "[{\"key\":\"billlistap\",\"methodName\":\"entryRowClick\",\"args\":[0],\"postData\":[{\"billlistap\":{\"fieldKey\":\"0\",\"row\":0,\"selRows\":[0],\"isClientNewRow\":false,\"clientNewRows\":\"\",\"selDatas\":[[\""
                + initData.getString("id") + "\",\"UNITTESTORG-0004\",null,\"\"]]}},[]]}]";
        simulatorTestHelper.invokeAction(selectAllParam);
    }

    /**
     * The bill is built for org2 with a price-tax total of 100; while it exists, opening the
     * settings must return the "business bills exist" message.
     */
    private DynamicObject existBizBillValidatorTest() {
        DynamicObject periodBusBill =
            BusApBillTestDataProvider.buildByHeadPriceTaxTotal("InitSaveUnitTest_BusBill_01", unInitOrg2, BIGDECIMAL_100);
        // 存在业务单据时，点击设置应提示不能重新设置
        String result = clickInitSettingButton();
        // In this three-argument form the response text serves only as the failure message; the
        // assertion itself is that the message lookup is contained in the response.
        assertEquals(result, true,
            result != null && result.contains(ResManager.loadKDString("该组织存在业务单据，不能重新设置",
                "AP006_001_InitSaveAndClosePeriodUnitTest_2", "fi-ap-opplugin")));
        return periodBusBill;
    }

    /**
     * Clicks set_btn on the list toolbar through the simulator and returns the response text, so
     * that callers can search it for validation messages.
     */
    private String clickInitSettingButton() {
        String clickInitSettingButtonParam =
            "[{\"key\":\"toolbarap\",\"methodName\":\"itemClick\",\"args\":[\"set_btn\",\"\"],\"postData\":[{},[]]}]";
        return simulatorTestHelper.invokeAction(clickInitSettingButtonParam);
    }
    /**
     * Saves the earlier bill as an opening bill and then expects settings to be refused again. The
     * message text matches the one in existBizBillValidatorTest, but the resource key differs.
     */
    private void existPeriodBillValidatorTest(DynamicObject periodBusBill) {
        updatePeriodBusBill(periodBusBill);
        // 存在期初单据时，点击设置应提示不能重新设置
        String result = clickInitSettingButton();
        assertEquals(result, true,
                result != null && result.contains(ResManager.loadKDString("该组织存在业务单据，不能重新设置",
                        "AP006_001_InitSaveAndClosePeriodUnitTest_3", "fi-ap-opplugin")));
    }

    /**
     * The date comes from DateUtils.getLastDay(begindate, 10); checkCloseRecordExist uses
     * getLastDay(startdate, 1) for the day before the start date, so this is ten days before the
     * start period. isperiod 1 and status B turn the bill into an unaudited opening bill.
     */
    private void updatePeriodBusBill(DynamicObject periodBusBill) {
        Date date =
            DateUtils.getLastDay(BaseDataTestProvider.getPeriod().getDate("begindate"), 10);
        periodBusBill.set("bizdate", date);
        periodBusBill.set("bookdate", date);
        periodBusBill.set("isperiod", 1);
        periodBusBill.set("billstatus", "B");
        SaveServiceHelper.save(new DynamicObject[] {periodBusBill});
    }
    /**
     * Same as updatePeriodBusBill, but also points asstact at the given supplier's primary key,
     * which produces a balance row for a second supplier.
     */
    private void updatePeriodBusBillWithSupplier(DynamicObject periodBusBill, DynamicObject supplier) {
        Date date =
            DateUtils.getLastDay(BaseDataTestProvider.getPeriod().getDate("begindate"), 10);
        periodBusBill.set("bizdate", date);
        periodBusBill.set("bookdate", date);
        periodBusBill.set("isperiod", 1);
        periodBusBill.set("billstatus", "B");
        periodBusBill.set("asstact",supplier.getPkValue());
        SaveServiceHelper.save(new DynamicObject[] {periodBusBill});
    }

    /**
     * Same as updatePeriodBusBill, but also sets the bill's currency to the given currency's key,
     * which produces a separate balance row in that currency.
     */
    private void updatePeriodBusBillWithCurrency(DynamicObject periodBusBill, DynamicObject currencyUSD) {
        Date date =
            DateUtils.getLastDay(BaseDataTestProvider.getPeriod().getDate("begindate"), 10);
        periodBusBill.set("bizdate", date);
        periodBusBill.set("bookdate", date);
        periodBusBill.set("isperiod", 1);
        periodBusBill.set("billstatus", "B");
        periodBusBill.set("currency",currencyUSD.getPkValue());
        SaveServiceHelper.save(new DynamicObject[] {periodBusBill});
    }
    /**
     * The finished flag is saved directly on initData rather than through the finish operation;
     * the settings click must then report that initialization has already been finished.
     */
    private  void finishInitValidatorTest() {
        initData.set("isfinishinit",Boolean.TRUE);
        SaveServiceHelper.save(new DynamicObject[] {initData});
        String result = clickInitSettingButton();
        assertEquals(result, true,
                result != null && result.contains(ResManager.loadKDString("该组织已结束初始化，不能重新设置",
                        "AP006_001_InitSaveAndClosePeriodUnitTest_4", "fi-ap-opplugin")));
    }

    /**
     * updateCache is called before settings is opened. Saving the form with settlemodel 1 must
     * store "1" as system parameter ap_003 for org2, and the response text is used only as the
     * failure message.
     */
    private void checkSystemParamChange(){
        // 设置页修改结算方式后保存，检查系统参数 ap_003
        String clickInitSettingButtonParam = "[{\"key\":\"toolbarap\",\"methodName\":\"itemClick\",\"args\":[\"set_btn\",\"\"],\"postData\":[{},[]]}]";
        this.getModel().updateCache();
        IFormView settingView = ViewInfoTestHelper.getChildView(getView(), clickInitSettingButtonParam, this);
        IDataModel settingDataModel = settingView.getModel();
        settingDataModel.setValue("settlemodel","1");
        String clickSaveButtonParam = "[{\"key\":\"btnok\",\"methodName\":\"click\",\"args\":[],\"postData\":[{},[]]}]";
        String result = simulatorTestHelper.invokeAction(settingView,clickSaveButtonParam);
        assertEquals(result,"1", SystemParameterHelper.getAPAppParameter(unInitOrg2Id,"ap_003").toString());
    }

    /**
     * Deletes every row of the entity whose bill number is in the set; if none match, nothing is
     * deleted.
     */
    private  void deleteBill(String entityName ,Set<String> billNos) {
        DeleteServiceHelper.delete(entityName, new QFilter[] {new QFilter("billno", "in", billNos)});
    }

    /**
     * Uses the same date rule as updatePeriodBusBill and marks the payable bill as an opening bill
     * in status B.
     */
    private void updatePeriodFinBill(DynamicObject periodFinBill) {
        Date date =
            DateUtils.getLastDay(BaseDataTestProvider.getPeriod().getDate("begindate"), 10);
        periodFinBill.set("bizdate", date);
        periodFinBill.set("bookdate", date);
        periodFinBill.set("isperiod", 1);
        periodFinBill.set("billstatus", "B");
        SaveServiceHelper.save(new DynamicObject[] {periodFinBill});
    }

    /**
     * Builds five opening bills for org2: a 100 estimate bill, a 100 payable bill and a 100
     * payment for the default supplier, a 50 estimate bill for another supplier, and a 50 estimate
     * bill in USD. The later amount checks depend on exactly these bill numbers and values.
     */
    private void buildBillData() {
        // 期初暂估应付单
        DynamicObject periodBusBill =
            BusApBillTestDataProvider.buildByHeadPriceTaxTotal("InitSaveUnitTest_BusBill_02", unInitOrg2,  BIGDECIMAL_100);
        updatePeriodBusBill(periodBusBill);
        // 期初财务应付单
        DynamicObject periodFinBill = FinApBillTestDataProvider.buildByHeadPriceTaxTotal("InitSaveUnitTest_FinBill_01", unInitOrg2,  BIGDECIMAL_100);
        updatePeriodFinBill(periodFinBill);
        // 期初付款单
        DynamicObject periodPaidBill = PaidBillTestDataProvider.buildByHeadPriceTaxTotal("InitSaveUnitTest_PaidBill_01", unInitOrg2,  BIGDECIMAL_100);
        updatePeriodPaidBill(periodPaidBill);
        // The second supplier must differ from the runtime test supplier by both id and number,
        // have internal_company 0 and be enabled; if none exists, a KDBizException stops the test.
        QFilter idFilter = new QFilter("id", "!=", BaseDataTestProvider.getSupplier().getPkValue());
        QFilter numFilter = new QFilter("number", "!=", "arap-unittest-runtime-supplier");
        QFilter otherFilter = new QFilter("internal_company", "=", 0L);
        QFilter enableFilter = new QFilter("enable", "=", "1");
        DynamicObject selectOne =
            QueryServiceHelper.queryOne("bd_supplier", "id", new QFilter[] {idFilter, numFilter, otherFilter, enableFilter});
        if (selectOne == null) {
            throw new KDBizException(ResManager.loadKDString("基础资料-供应商不存在", "AP006_001_InitSaveAndClosePeriodUnitTest_5",
                "fi-ap-opplugin"));
        }
        DynamicObject supplier =
            BusinessDataServiceHelper.loadSingle(Long.valueOf(selectOne.getLong("id")), "bd_supplier");
        DynamicObject periodBusBill2 =
            BusApBillTestDataProvider.buildByHeadPriceTaxTotal("InitSaveUnitTest_BusBill_03", unInitOrg2,  BIGDECIMAL_50);
        updatePeriodBusBillWithSupplier(periodBusBill2, supplier);
        DynamicObject periodBusBill3 =
            BusApBillTestDataProvider.buildByHeadPriceTaxTotal("InitSaveUnitTest_BusBill_04", unInitOrg2,  BIGDECIMAL_50);
        updatePeriodBusBillWithCurrency(periodBusBill3,BaseDataTestProvider.getCurrencyUSD());
    }


    /**
     * 校验是否结束初始化
     */
    private void checkIsFinishInitKey(String param) {
        // Reads both init records, sorted by org, and compares the stored flag as a string with
        // param, for example "true" after finish and "false" after reversal.
        DynamicObject[] initDatas = getInitDatas();
        assertEquals(param, initDatas[INDEX_ZREO].getString("isfinishinit"));
        assertEquals(param, initDatas[INDEX_ONE].getString("isfinishinit"));
    }

    /**
     * Unlike the other update helpers, it sets only bizdate and status B, without bookdate or
     * isperiod.
     */
    private void updatePeriodPaidBill(DynamicObject periodPaidBill) {
        Date date =
            DateUtils.getLastDay(BaseDataTestProvider.getPeriod().getDate("begindate"), 10);
        periodPaidBill.set("bizdate", date);
        periodPaidBill.set("billstatus", "B");
        SaveServiceHelper.save(new DynamicObject[] {periodPaidBill});
    }

    /**
     * Returns the ap_init records of both organizations sorted by org. Callers index positions 0
     * and 1 directly, so they need both records to exist.
     */
    private DynamicObject[] getInitDatas() {
        Set<Long> orgIds = new HashSet<>(8);
        orgIds.add(unInitOrg2Id);
        orgIds.add(unInitOrg3Id);
        return BusinessDataServiceHelper.load("ap_init",
            "id,org,isfinishinit,currentdate,curperiod,startdate",
            new QFilter[] {new QFilter("org", "in", orgIds)}, "org");
    }

    /**
     * Loads both init ids first so that the selection payload can name them, then filters the list
     * by organization name and simulates a click that selects rows 0 and 1 together.
     */
    private void selectTargetDataRows() {
        // 查询两条初始化数据(同时选中两条初始化数据来处理)
        // 界面进行组织过滤，先根据组织过滤。
        DynamicObject[] initDatas = getInitDatas();
        String org2Id = initDatas[INDEX_ZREO].getString("id");
        String org3Id = initDatas[INDEX_ONE].getString("id");
        // 默认使用了组织过滤
        removeOrgFilter();
        // 保存后选择组织
        String orgCommonSerachParam =
            "[{\"key\":\"filtercontainerap\",\"methodName\":\"commonSearch\",\"args\":[[{\"FieldName\":[\"org.name\"],\"Value\":[\""+this.getOrgNameFilter2()+"\"]}],[{\"FieldName\":[\"org.id\"],\"Value\":[\"\"],\"Compare\":[\"\"]}],\"ap_init\"],\"postData\":[{},[]]}]";
        simulatorTestHelper.invokeAction(orgCommonSerachParam);
        // 选择组织,点击行，选择行
        String selectAllParam =
            "[{\"key\":\"billlistap\",\"methodName\":\"entryRowClick\",\"args\":[0],\"postData\":[{\"billlistap\":{\"fieldKey\":\"0\",\"row\":0,\"selRows\":[0,1],\"isClientNewRow\":false,\"clientNewRows\":\"\",\"selDatas\":[[\""
                + org2Id + "\",\"UNITTESTORG-0004\",\"C\",\"\"],[\"" + org3Id
                + "\",\"UNITTESTORG-0005\",\"C\",\"\"]]}},[]]}]";
        simulatorTestHelper.invokeAction(selectAllParam);
    }

    /**
     * 打开初始化明细页面，校验期初金额
     */
    private void checkInitHyperLinkAndAmt(boolean isForCoverage) {
        // Filters the list by the first organization name, clicks the start period link on row 0
        // for initData's record, and opens the init detail form as a child view.
        String orgCommonSerachParam =
         "[{\"key\":\"filtercontainerap\",\"methodName\":\"commonSearch\",\"args\":[[{\"FieldName\":[\"org.name\"],\"Value\":[\"" + this.getOrgNameFilter1() + "\"]}],[{\"FieldName\":[\"org.id\"],\"Value\":[\"\"],\"Compare\":[\"\"]}],\"ap_init\"],\"postData\":[{},[]]}]";
        simulatorTestHelper.invokeAction(orgCommonSerachParam);
        // 再次选择第一行
        String clickHyperLinkParam =
            "[{\"key\":\"billlistap\",\"methodName\":\"entryRowClick\",\"args\":[0],\"postData\":[{\"billlistap\":{\"fieldKey\":\"startperiod_name\",\"row\":0,\"selRows\":[0],\"isClientNewRow\":false,\"clientNewRows\":\"\",\"selDatas\":[[\"" + initData.getString("id") + "\",\"UNITTESTORG-0004\",null,\"\"]]}},[]]}," +
                "{\"key\":\"billlistap\",\"methodName\":\"hyperLinkClick\",\"args\":[\"startperiod_name\",0],\"postData\":[{},[]]}]";
        IFormView initEditView = ViewInfoTestHelper.getChildView(getView(), clickHyperLinkParam, this);
        IDataModel initEditDataModel = initEditView.getModel();
        // 校验期初应付数据是否生成
        DynamicObjectCollection entryData = initEditDataModel.getEntryEntity("entryentity");
        // The default supplier in CNY is expected to show 100 in each of business, invoice,
        // payment and total. Each other row comes from one of the two 50 estimate bills and is
        // expected to show business 50, invoice 0, payment 0 and total 50.
        for (DynamicObject rowData : entryData) {
            DynamicObject asstact = rowData.getDynamicObject("asstact");
            DynamicObject currency = rowData.getDynamicObject("currency");
            if (asstact.getString("id").equals(BaseDataTestProvider.getSupplier().getString("id"))
                && currency.getString("id").equals(BaseDataTestProvider.getCurrencyCNY().getString("id"))) {
                assertEquals(0,BIGDECIMAL_100.compareTo(rowData.getBigDecimal("businessamount")));
                assertEquals(0,BIGDECIMAL_100.compareTo(rowData.getBigDecimal("invoiceamount")));
                assertEquals(0,BIGDECIMAL_100.compareTo(rowData.getBigDecimal("paymentamount")));
                assertEquals(0,BIGDECIMAL_100.compareTo(rowData.getBigDecimal("totalamount")));
            }  else {
                assertEquals(0,BIGDECIMAL_50.compareTo(rowData.getBigDecimal("businessamount")));
                assertEquals(0,BigDecimal.ZERO.compareTo(rowData.getBigDecimal("invoiceamount")));
                assertEquals(0,BigDecimal.ZERO.compareTo(rowData.getBigDecimal("paymentamount")));
                assertEquals(0,BIGDECIMAL_50.compareTo(rowData.getBigDecimal("totalamount")));
            }
        }
        // When the flag is true, it clicks the business amount link, the four toolbar buttons that
        // open the opening bills, and the reverse-initialization button, without asserting
        // anything about them.
        if (isForCoverage) {
            // 模拟方法调用--【业务金额超链接】
            String param =
                "[{\"key\":\"entryentity\",\"methodName\":\"entryRowClick\",\"args\":[0],\"postData\":[{\"entryentity\":{\"fieldKey\":\"businessamount\",\"row\":0,\"selRows\":[0],\"isClientNewRow\":false,\"clientNewRows\":\"\",\"selDatas\":[]}},[]]},{\"key\":\"entryentity\",\"methodName\":\"hyperLinkClick\",\"args\":[\"businessamount\",0],\"postData\":[{},[]]}]";
            simulatorTestHelper.invokeAction(initEditView, param);

            // 模拟方法调用--【期初暂估应付单】
            param =
                "[{\"key\":\"tbmain\",\"methodName\":\"itemClick\",\"args\":[\"bar_ap_busbill\",\"\"],\"postData\":[{},[]]}]";
            simulatorTestHelper.invokeAction(initEditView, param);
            // 模拟方法调用--【期初财务应付单】
            param =
                "[{\"key\":\"tbmain\",\"methodName\":\"itemClick\",\"args\":[\"bar_ap_finapbill\",\"\"],\"postData\":[{},[]]}]";
            simulatorTestHelper.invokeAction(initEditView, param);
            // 模拟方法调用--【期初付款单】
            param =
                "[{\"key\":\"tbmain\",\"methodName\":\"itemClick\",\"args\":[\"bar_ap_paidbill\",\"\"],\"postData\":[{},[]]}]";
            simulatorTestHelper.invokeAction(initEditView, param);
            // 模拟方法调用--【期初调汇】
            param =
                "[{\"key\":\"tbmain\",\"methodName\":\"itemClick\",\"args\":[\"bar_ap_adjexchbill\",\"\"],\"postData\":[{},[]]}]";
            simulatorTestHelper.invokeAction(initEditView, param);

            // 模拟方法调用--【反初始化】
            param =
                "[{\"key\":\"tbmain\",\"methodName\":\"itemClick\",\"args\":[\"antiinit_btn\",\"\"],\"postData\":[{},[]]}]";
            simulatorTestHelper.invokeAction(initEditView, param);
        }

        // 直接关闭视图即可。
        initEditView.close();
    }

    /**
     * Loads only billstatus for the bills whose number is in the set.
     */
    private DynamicObject[] getBills(String entityName, Set<String> billNos) {
        return BusinessDataServiceHelper.load(entityName,
            "billstatus",  new QFilter[] {new QFilter("billno", "in", billNos)});
    }
    /**
     * Checks the three estimate bills, the payable bill and the payment in turn. The status is C
     * after finishing initialization and B after reversing it, and a bill that is not found is
     * simply not checked.
     */
    private void checkInitBillStatus(String param) {
        Set<String> billNos = new HashSet<>(8);
        billNos.add("InitSaveUnitTest_BusBill_02");
        billNos.add("InitSaveUnitTest_BusBill_03");
        billNos.add("InitSaveUnitTest_BusBill_04");
        // 暂估应付单
        DynamicObject[] busDatas = getBills("ap_busbill", billNos);
        checkBillStatus(busDatas, param);
        //财务应付单
        billNos.clear();
        billNos.add("InitSaveUnitTest_FinBill_01");
        DynamicObject[] finDatas = getBills("ap_finapbill", billNos);
        checkBillStatus(finDatas, param);
        //付款单
        billNos.clear();
        billNos.add("InitSaveUnitTest_PaidBill_01");
        DynamicObject[] paidDatas = getBills("ap_paidbill", billNos);
        checkBillStatus(paidDatas, param);
    }

    private void checkBillStatus(DynamicObject[] datas,String param) {
        for (DynamicObject data : datas) {
            assertEquals(param, data.getString("billstatus"));
        }
    }

    /**
     * Collects the five opening bill numbers for the journal check.
     */
    private void checkJournal() {
        Set<String> billNos = new HashSet<>(8);
        billNos.add("InitSaveUnitTest_BusBill_02");
        billNos.add("InitSaveUnitTest_BusBill_03");
        billNos.add("InitSaveUnitTest_BusBill_04");
        billNos.add("InitSaveUnitTest_FinBill_01");
        billNos.add("InitSaveUnitTest_PaidBill_01");
        checkJournalExistAndAmt(billNos);

    }

    /**
     * Expects exactly five org2 journal rows for these numbers. Estimate bills put their amount in
     * estimatedamt (100, 50, 50), the payable bill in payableamt (100) and the payment in
     * prepaidamt (100); every other amount column must be zero.
     */
    private void checkJournalExistAndAmt(Set<String> billNos) {
        DynamicObject[] journalDatas =
            BusinessDataServiceHelper.load("ap_journal",
                "id,billno,estimatedamt,payableamt,prepaidamt",
                new QFilter[] {new QFilter("billno", "in", billNos),
                    new QFilter("org", "=", unInitOrg2Id)});
        // 五张单据各一条流水
        assertEquals(5 , journalDatas.length);
        for (DynamicObject journalData : journalDatas) {
            String billNo = journalData.getString("billno");
            switch (billNo) {
                case "InitSaveUnitTest_BusBill_02" :
                    assertEquals(0, BIGDECIMAL_100.compareTo(journalData.getBigDecimal("estimatedamt")));
                    assertEquals(0, BigDecimal.ZERO.compareTo(journalData.getBigDecimal("payableamt")));
                    assertEquals(0, BigDecimal.ZERO.compareTo(journalData.getBigDecimal("prepaidamt")));
                    break;
                case "InitSaveUnitTest_BusBill_03" :
                    assertEquals(0, BIGDECIMAL_50.compareTo(journalData.getBigDecimal("estimatedamt")));
                    assertEquals(0, BigDecimal.ZERO.compareTo(journalData.getBigDecimal("payableamt")));
                    assertEquals(0, BigDecimal.ZERO.compareTo(journalData.getBigDecimal("prepaidamt")));
                    break;
                case "InitSaveUnitTest_BusBill_04" :
                    assertEquals(0, BIGDECIMAL_50.compareTo(journalData.getBigDecimal("estimatedamt")));
                    assertEquals(0, BigDecimal.ZERO.compareTo(journalData.getBigDecimal("payableamt")));
                    assertEquals(0, BigDecimal.ZERO.compareTo(journalData.getBigDecimal("prepaidamt")));
                    break;
                case "InitSaveUnitTest_FinBill_01" :
                    assertEquals(0, BigDecimal.ZERO.compareTo(journalData.getBigDecimal("estimatedamt")));
                    assertEquals(0, BIGDECIMAL_100.compareTo(journalData.getBigDecimal("payableamt")));
                    assertEquals(0, BigDecimal.ZERO.compareTo(journalData.getBigDecimal("prepaidamt")));
                    break;
                case "InitSaveUnitTest_PaidBill_01" :
                    assertEquals(0, BigDecimal.ZERO.compareTo(journalData.getBigDecimal("estimatedamt")));
                    assertEquals(0, BigDecimal.ZERO.compareTo(journalData.getBigDecimal("payableamt")));
                    assertEquals(0, BIGDECIMAL_100.compareTo(journalData.getBigDecimal("prepaidamt")));
                    break;
                default: break;
            }
        }
    }

    /**
     * The close record is expected on the day before initData's start date, for both
     * organizations. param true checks that the records exist and false that they do not.
     */
    private void checkCloseRecordExist(boolean param) {
        Date stopDate =
            DateUtils.getLastDay(initData.getDate("startdate"), 1);
        // 检查启用日期前一天是否有关账记录
        assertEquals(param,
            QueryServiceHelper.exists("ap_closerecord",
                new QFilter[] {new QFilter("org", "=", unInitOrg2Id),
                    new QFilter("closedate", "=", stopDate)}));
        assertEquals(param,
            QueryServiceHelper.exists("ap_closerecord",
                new QFilter[] {new QFilter("org", "=", unInitOrg3Id),
                    new QFilter("closedate", "=", stopDate)}));
    }

    /**
     * When isPeriod is true it loads org2 balance rows whose startdate is null, and otherwise rows
     * whose startdate is not null. Amounts sit in the current columns in the first case and in the
     * period columns in the second.
     */
    private void checkBalance(boolean isPeriod) {
        // 验证结余表数据期间金额和结余金额
        DynamicObject[] balanceDatas =
            BusinessDataServiceHelper.load("ap_newbalance",
                "asstacttype,asstact,currency,periodfinamt,localperiodfinamt,periodprepaidamt,localperiodprepaidamt,periodbusamt,localperiodbusamt,finamt,localfinamt,prepaidamt,localprepaidamt,busamt,localbusamt,finbalance,localfinbalance,prepaidbalance,localprepaidbalance,busbalance,localbusbalance",
                new QFilter[] {new QFilter("org", "=", unInitOrg2Id),
                    new QFilter("startdate", isPeriod ? "=" : "!=",null)});

        for (DynamicObject balanceData : balanceDatas) {
            DynamicObject asstact = balanceData.getDynamicObject("asstact");
            DynamicObject currency = balanceData.getDynamicObject("currency");
            // 供应商不匹配
            if (!asstact.getString("id").equals(BaseDataTestProvider.getSupplier().getString("id"))) {
                BigDecimal periodAmount = isPeriod ? BigDecimal.ZERO : BIGDECIMAL_50;
                BigDecimal curAmount = isPeriod ? BIGDECIMAL_50 : BigDecimal.ZERO;
                assertEquals(0,BigDecimal.ZERO.compareTo(balanceData.getBigDecimal("periodfinamt")));
                assertEquals(0,BigDecimal.ZERO.compareTo(balanceData.getBigDecimal("localperiodfinamt")));
                assertEquals(0,BigDecimal.ZERO.compareTo(balanceData.getBigDecimal("periodprepaidamt")));
                assertEquals(0,BigDecimal.ZERO.compareTo(balanceData.getBigDecimal("localperiodprepaidamt")));
                assertEquals(0,periodAmount.compareTo(balanceData.getBigDecimal("periodbusamt")));
                assertEquals(0,periodAmount.compareTo(balanceData.getBigDecimal("localperiodbusamt")));

                assertEquals(0,BigDecimal.ZERO.compareTo(balanceData.getBigDecimal("finamt")));
                assertEquals(0,BigDecimal.ZERO.compareTo(balanceData.getBigDecimal("localfinamt")));
                assertEquals(0,BigDecimal.ZERO.compareTo(balanceData.getBigDecimal("prepaidamt")));
                assertEquals(0,BigDecimal.ZERO.compareTo(balanceData.getBigDecimal("localprepaidamt")));
                assertEquals(0,curAmount.compareTo(balanceData.getBigDecimal("busamt")));
                assertEquals(0,curAmount.compareTo(balanceData.getBigDecimal("localbusamt")));

                assertEquals(0,BigDecimal.ZERO.compareTo(balanceData.getBigDecimal("finbalance")));
                assertEquals(0,BigDecimal.ZERO.compareTo(balanceData.getBigDecimal("localfinbalance")));
                assertEquals(0,BigDecimal.ZERO.compareTo(balanceData.getBigDecimal("prepaidbalance")));
                assertEquals(0,BigDecimal.ZERO.compareTo(balanceData.getBigDecimal("localprepaidbalance")));
                assertEquals(0,BIGDECIMAL_50.compareTo(balanceData.getBigDecimal("busbalance")));
                assertEquals(0,BIGDECIMAL_50.compareTo(balanceData.getBigDecimal("localbusbalance")));
            }
            // 币别为美元
            if (currency.getString("id").equals(BaseDataTestProvider.getCurrencyUSD().getString("id"))) {
                BigDecimal periodAmount = isPeriod ? BigDecimal.ZERO : BIGDECIMAL_50;
                BigDecimal curAmount = isPeriod ? BIGDECIMAL_50 : BigDecimal.ZERO;

                assertEquals(0,BigDecimal.ZERO.compareTo(balanceData.getBigDecimal("periodfinamt")));
                assertEquals(0,BigDecimal.ZERO.compareTo(balanceData.getBigDecimal("localperiodfinamt")));
                assertEquals(0,BigDecimal.ZERO.compareTo(balanceData.getBigDecimal("periodprepaidamt")));
                assertEquals(0,BigDecimal.ZERO.compareTo(balanceData.getBigDecimal("localperiodprepaidamt")));
                assertEquals(0,periodAmount.compareTo(balanceData.getBigDecimal("periodbusamt")));
                assertEquals(0,periodAmount.compareTo(balanceData.getBigDecimal("localperiodbusamt")));

                assertEquals(0,BigDecimal.ZERO.compareTo(balanceData.getBigDecimal("finamt")));
                assertEquals(0,BigDecimal.ZERO.compareTo(balanceData.getBigDecimal("localfinamt")));
                assertEquals(0,BigDecimal.ZERO.compareTo(balanceData.getBigDecimal("prepaidamt")));
                assertEquals(0,BigDecimal.ZERO.compareTo(balanceData.getBigDecimal("localprepaidamt")));
                assertEquals(0,curAmount.compareTo(balanceData.getBigDecimal("busamt")));
                assertEquals(0,curAmount.compareTo(balanceData.getBigDecimal("localbusamt")));

                assertEquals(0,BigDecimal.ZERO.compareTo(balanceData.getBigDecimal("finbalance")));
                assertEquals(0,BigDecimal.ZERO.compareTo(balanceData.getBigDecimal("localfinbalance")));
                assertEquals(0,BigDecimal.ZERO.compareTo(balanceData.getBigDecimal("prepaidbalance")));
                assertEquals(0,BigDecimal.ZERO.compareTo(balanceData.getBigDecimal("localprepaidbalance")));
                assertEquals(0,BIGDECIMAL_50.compareTo(balanceData.getBigDecimal("busbalance")));
                assertEquals(0,BIGDECIMAL_50.compareTo(balanceData.getBigDecimal("localbusbalance")));
            }
            // This block covers the default supplier in CNY. Payable, payment and estimate amounts
            // of 100 each appear in the current or period columns depending on isPeriod, and each
            // of the three balances is 100.
            if (asstact.getString("id").equals(BaseDataTestProvider.getSupplier().getString("id"))
                && currency.getString("id").equals(BaseDataTestProvider.getCurrencyCNY().getString("id"))) {
                BigDecimal periodAmount = isPeriod ? BigDecimal.ZERO : BIGDECIMAL_100;
                BigDecimal curAmount = isPeriod ? BIGDECIMAL_100 : BigDecimal.ZERO;

                assertEquals(0,periodAmount.compareTo(balanceData.getBigDecimal("periodfinamt")));
                assertEquals(0,periodAmount.compareTo(balanceData.getBigDecimal("localperiodfinamt")));
                assertEquals(0,periodAmount.compareTo(balanceData.getBigDecimal("periodprepaidamt")));
                assertEquals(0,periodAmount.compareTo(balanceData.getBigDecimal("localperiodprepaidamt")));
                assertEquals(0,periodAmount.compareTo(balanceData.getBigDecimal("periodbusamt")));
                assertEquals(0,periodAmount.compareTo(balanceData.getBigDecimal("localperiodbusamt")));

                assertEquals(0,curAmount.compareTo(balanceData.getBigDecimal("finamt")));
                assertEquals(0,curAmount.compareTo(balanceData.getBigDecimal("localfinamt")));
                assertEquals(0,curAmount.compareTo(balanceData.getBigDecimal("prepaidamt")));
                assertEquals(0,curAmount.compareTo(balanceData.getBigDecimal("localprepaidamt")));
                assertEquals(0,curAmount.compareTo(balanceData.getBigDecimal("busamt")));
                assertEquals(0,curAmount.compareTo(balanceData.getBigDecimal("localbusamt")));

                assertEquals(0,BIGDECIMAL_100.compareTo(balanceData.getBigDecimal("finbalance")));
                assertEquals(0,BIGDECIMAL_100.compareTo(balanceData.getBigDecimal("localfinbalance")));
                assertEquals(0,BIGDECIMAL_100.compareTo(balanceData.getBigDecimal("prepaidbalance")));
                assertEquals(0,BIGDECIMAL_100.compareTo(balanceData.getBigDecimal("localprepaidbalance")));
                assertEquals(0,BIGDECIMAL_100.compareTo(balanceData.getBigDecimal("busbalance")));
                assertEquals(0,BIGDECIMAL_100.compareTo(balanceData.getBigDecimal("localbusbalance")));
            }
        }
    }

    /**
     * First org2 alone is marked unfinished, so reversal must fail with the unfinished message.
     * Then both records are finished again through submit, org2 is moved to nextPeriod and saved,
     * and reversal must fail with the "already closed" message for that organization.
     */
    private void checkAntiCloseInitValidator() {
        // 同时选中两个
        // 1. 未结束初始化
        DynamicObject[] initDatas = getInitDatas();
        initDatas[INDEX_ZREO].set("isfinishinit",Boolean.FALSE);
        SaveServiceHelper.save(new DynamicObject[] {initDatas[INDEX_ZREO]});
        String result = invokeAntiCloseInitOp();
        assertEquals(result, true,
            result != null && result.contains(ResManager.loadKDString("未结束初始化，不能反初始化！",
                "AP006_001_InitSaveAndClosePeriodUnitTest_6", "fi-ap-opplugin")));
        // 2. 当前期间已晚于启用期间（已关账）
        getView().invokeOperation("submit");
        initDatas[INDEX_ZREO].set("curperiod", nextPeriod);
        initDatas[INDEX_ZREO].set("isfinishinit", Boolean.TRUE);
        SaveServiceHelper.save(initDatas);
        String result2 = invokeAntiCloseInitOp();
        assertEquals(result2, true,
            result2 != null && result2.contains(ResManager.loadKDString("组织：单元测试专用组织-初始化专用1(应收应付专用)已经关账，不能反初始化！",
                "AP006_001_InitSaveAndClosePeriodUnitTest_7", "fi-ap-opplugin")));
        // Puts org2 back on curPeriod and finished, because antiFinishInitTest runs the real
        // reversal right after this.
        initDatas[INDEX_ZREO].set("curperiod", curPeriod);
        initDatas[INDEX_ZREO].set("isfinishinit", Boolean.TRUE);
        SaveServiceHelper.save(initDatas);
    }

    /**
     * Clicks the bar_anticlose toolbar item through the form service, then sends an afterConfirm
     * callback for adjExchCallBack and returns that response.
     */
    private String clickAntiCloseInit() {
        // 反初始化按钮点击
        String clickAntiCloseInitParam =
            "[{\"key\":\"toolbarap\",\"methodName\":\"itemClick\",\"args\":[\"bar_anticlose\",\"\"],\"postData\":[{},[]]}]";
        this.getFormService().batchInvokeAction(this.getPageId(), clickAntiCloseInitParam);

        String clickConfirmButton =
            "[{\"key\":\"\",\"methodName\":\"afterConfirm\",\"args\":[\"adjExchCallBack\",6,\"\"],\"postData\":[{},[]]}]";
        return this.getFormService().batchInvokeAction(this.getPageId(), clickConfirmButton);

    }
    /**
     * Runs anticloseinit on the list view. It returns the message of the first error or validation
     * entry when the operation fails, and null when it succeeds or returns an empty result.
     */
    private String invokeAntiCloseInitOp() {
        OperationResult operationResult = this.getView().invokeOperation("anticloseinit");
        if (!EmptyUtils.isEmpty(operationResult) && !operationResult.isSuccess()) {
            return (operationResult.getAllErrorOrValidateInfo().get(0)).getMessage();
        }
        return null;
    }



    /**
     * After reversal, org2 must have neither an AP adjust-exchange record nor an AP
     * adjust-exchange bill for the start period.
     */
    private void checkDeleteAdjExch() {
        // 1. 应付调汇表的数据被删除
        checkAdjExchRecord(unInitOrg2Id, curPeriod.getLong("id"), false);
        checkAdjExchBill(unInitOrg2Id, curPeriod.getLong("id"), false);
    }

    /**
     * Builds an audited AP adjust-exchange bill for initData's org in USD, with balance, current
     * gain/loss and gain/loss each 50, and saves it.
     */
    private void insertAdjExchAndJournalBill(DynamicObject period) {
        // 插入一张应付调汇单据和一条应付调汇流水
        // ap_adjexchbill 应付调汇单据
        DynamicObject adjExchBill = BusinessDataServiceHelper.newDynamicObject("ap_adjexchbill");
        // Uses the same bill number as one of the estimate bills; deleteRelatedBill removes this
        // bill by org and bizsystem, not by number.
        adjExchBill.set("billno", "InitSaveUnitTest_BusBill_04");
        adjExchBill.set("billstatus", "C"); // 已审核
        adjExchBill.set("org", initData.getDynamicObject("org"));
        adjExchBill.set("sourcebilltype", "ap_busbill");
        adjExchBill.set("period", period);
        adjExchBill.set("isincludeentry", 0);
        adjExchBill.set("currency", BaseDataTestProvider.getCurrencyUSD());
        adjExchBill.set("basecurrency", initData.getDynamicObject("standardcurrency"));
        adjExchBill.set("exratetable", initData.getDynamicObject("exratetable"));
        // 余额（原币）
        adjExchBill.set("balance", BIGDECIMAL_50);
        adjExchBill.set("curgainloss", BIGDECIMAL_50);
        // 汇差
        adjExchBill.set("gainloss", BIGDECIMAL_50);
        adjExchBill.set("bizsystem", "AP");
        SaveServiceHelper.save(new DynamicObject[] {adjExchBill});

        // ap_journal 应付流水
        DynamicObject journal = BusinessDataServiceHelper.newDynamicObject("ap_journal");
        journal.set("org", adjExchBill.get("org"));
        journal.set("currency", adjExchBill.get("currency"));
        journal.set("basecurrency", adjExchBill.get("basecurrency"));
        journal.set("biztype", "adjustExchange");
        journal.set("sourcebilltype", "ap_adjexchbill");
        journal.set("sourcebillid", adjExchBill.getLong("id"));
        journal.set("billno", adjExchBill.get("billno"));
        journal.set("localestimatedamt", adjExchBill.getBigDecimal("gainloss"));
        SaveServiceHelper.save(new DynamicObject[] {journal});
    }

    /**
     * Removes the fixed opening bills, every AP adjust-exchange bill and record of org2, and all
     * of org2's balances and journals. Only when firstTime is true does it also delete the init
     * records of both organizations, which sends them back to the not-yet-set-up state.
     */
    private void deleteRelatedBill(boolean firstTime) {
        Set<String> billNos = new HashSet<>(8);
        billNos.add("InitSaveUnitTest_BusBill_02");
        billNos.add("InitSaveUnitTest_BusBill_03");
        billNos.add("InitSaveUnitTest_BusBill_04");
        // 删除期初单据ap_busbill
        deleteBill("ap_busbill", billNos);
        // 删除期初单据ap_finapbill
        billNos.clear();
        billNos.add("InitSaveUnitTest_FinBill_01");
        deleteBill("ap_finapbill", billNos);
        // 删除期初单据ap_paidbill
        billNos.clear();
        billNos.add("InitSaveUnitTest_PaidBill_01");
        deleteBill("ap_paidbill", billNos);

        // 删除应付调汇单据表数据
        DeleteServiceHelper.delete("ap_adjexchbill",
            new QFilter[] {new QFilter("org", "=", unInitOrg2Id),
                new QFilter("bizsystem", "=", "AP")});

        // 删除应付调汇表数据
        DeleteServiceHelper.delete("ap_adjustexch",
            new QFilter[] {new QFilter("org", "=", unInitOrg2Id),
                new QFilter("bizsystem", "=", "AP")});

        // 删除结余表
        DeleteServiceHelper.delete("ap_newbalance",
            new QFilter[] {new QFilter("org", "=", unInitOrg2Id)});
        // 删除流水表
        DeleteServiceHelper.delete("ap_journal",
            new QFilter[] {new QFilter("org", "=", unInitOrg2Id)});
        if (firstTime) {
            // 删除初始化表
            DeleteServiceHelper.delete("ap_init",
                new QFilter[] {
                    new QFilter("org", "in", Arrays.asList(unInitOrg2Id, unInitOrg3Id))});
        }

    }

    /**
     * Works like checkAdjExchRecord, but against ap_adjexchbill.
     */
    private void checkAdjExchBill(Long orgId, Long periodID,boolean param) {
        QFilter orgFilter = new QFilter("org", "=", orgId);
        QFilter periodFilter = new QFilter("period", "=",periodID);
        QFilter bizFilter = new QFilter("bizsystem", "=", "AP");
        boolean adjExchExistKey =
            QueryServiceHelper.exists("ap_adjexchbill", new QFilter[] {orgFilter, periodFilter, bizFilter});
        if (param) {
            assertEquals(true, adjExchExistKey);
        } else {
            assertEquals(false, adjExchExistKey);
        }
    }

    /**
     * Asserts that no journal row exists for the five opening bill numbers, or, when the flag is
     * true, for those numbers with biztype adjustExchange.
     */
    private void checkJournalExist(boolean isAdjExch) {
        Set<String> billNos = new HashSet<>(8);
        billNos.add("InitSaveUnitTest_BusBill_02");
        billNos.add("InitSaveUnitTest_BusBill_03");
        billNos.add("InitSaveUnitTest_BusBill_04");
        billNos.add("InitSaveUnitTest_FinBill_01");
        billNos.add("InitSaveUnitTest_PaidBill_01");
        QFilter filter = new QFilter("billno", "in", billNos);
        if (isAdjExch) {
            filter.and(new QFilter("biztype", "=", "adjustExchange"));
        }
        boolean journalExistKey =
            QueryServiceHelper.exists("ap_journal", new QFilter[] {filter});
        assertEquals(false, journalExistKey);
    }

    /**
     * Uses the same startdate condition as checkBalance and asserts that no matching org2 balance
     * row exists.
     */
    private void checkBalanceExist(boolean isPeriod) {
        boolean balanceExistKey =
            QueryServiceHelper.exists("ap_newbalance",
                new QFilter[] {new QFilter("org", "=", unInitOrg2Id),
                    new QFilter("startdate", isPeriod ? "=" : "!=",null)});
        assertEquals( false,balanceExistKey);
    }

    /**
     * Takes org2's current date, moves it 40 days forward and writes that same date to both
     * records, so each of them passes the close-period date check.
     */
    private void updateDataForClosePeriod() {
        // 更新初始化表的当前日期
        DynamicObject[] initDatas = getInitDatas();
        Date currentDate = initDatas[INDEX_ZREO].getDate("currentdate");
        Date dateAfterCloseAccount = DateUtils.getNextDay(currentDate, 40);
        initDatas[INDEX_ZREO].set("currentdate", dateAfterCloseAccount);
        initDatas[INDEX_ONE].set("currentdate", dateAfterCloseAccount);
        SaveServiceHelper.save(initDatas);

        // 标记已调汇
        DynamicObject adjExchRecord =
            BusinessDataServiceHelper.loadSingle("ap_adjustexch", "isadjexch",
                new QFilter[] {new QFilter("org", "=", unInitOrg2Id),
                    new QFilter("period", "=", initData.getDynamicObject("startperiod").getLong("id")),
                    new QFilter("bizsystem", "=", "AP")});
        adjExchRecord.set("isadjexch", 1);
        SaveServiceHelper.save(new DynamicObject[] {adjExchRecord});
    }

    /**
     * Both records must show the given period as current, for example nextPeriod after closing and
     * curPeriod after reopening.
     */
    private void checkInitDataCurPeriod(Long periodId) {
        // 验证初始化表的当前期间是否为指定期间
        DynamicObject[] initDatas = getInitDatas();
        Long curPeriod1 = initDatas[INDEX_ZREO].getDynamicObject("curperiod").getLong("id");
        Long curPeriod2 = initDatas[INDEX_ONE].getDynamicObject("curperiod").getLong("id");
        assertEquals(true, curPeriod1.equals(periodId));
        assertEquals(true, curPeriod2.equals(periodId));
    }

    /**
     * Loads its own local copy of org2's init record, which hides the initData field, then marks
     * the start period adjust-exchange as done and moves the current date 31 days forward before
     * running the failure cases.
     */
    private void checkClosePeriodValidator() {
        // 后台校验
        DynamicObject adjExchRecord =
            BusinessDataServiceHelper.loadSingle("ap_adjustexch", "isadjexch",
                new QFilter[] {new QFilter("org", "=", unInitOrg2Id),
                    new QFilter("period", "=", initData.getDynamicObject("startperiod").getLong("id")),
                    new QFilter("bizsystem", "=", "AP")});
        // 标记已调汇
        adjExchRecord.set("isadjexch", 1);
        // 查出初始化记录
        DynamicObject initData = BusinessDataServiceHelper.loadSingle("ap_init", "startperiod,currentdate,curperiod,isfinishinit",
            new QFilter[] {new QFilter("org", "=", unInitOrg2Id)});
        Date date = initData.getDate("currentdate");
        // 当前日期后移31天
        initData.set("currentdate", DateUtils.getNextDay(date,31));
        // 更新信息
        SaveServiceHelper.save(new DynamicObject[] {adjExchRecord});
        SaveServiceHelper.save(new DynamicObject[] {initData});

        // 1. 未结束初始化
        initData.set("isfinishinit", Boolean.FALSE);
        SaveServiceHelper.save(new DynamicObject[] {initData});
        OperationResult operationResult = invokeClosePeriod();

        assertEquals(true, operationResult.getAllErrorInfo().get(0).getMessage().contains(ResManager.loadKDString("组织未结束初始化", "AP006_001_InitSaveAndClosePeriodUnitTest_8", "fi-ap-opplugin")));

        // Restoring the flag and then the original current date must fail with the "close not
        // completed" message, which shows that the date has to be moved forward before closing.
        initData.set("isfinishinit", Boolean.TRUE);
        SaveServiceHelper.save(new DynamicObject[] {initData});
        // 2. 恢复当前日期，未完成关账
        initData.set("currentdate", date);
        SaveServiceHelper.save(new DynamicObject[] {initData});
        operationResult = invokeClosePeriod();
        assertEquals(true, operationResult.getAllErrorInfo().get(0).getMessage().contains(ResManager.loadKDString("未完成关账", "AP006_001_InitSaveAndClosePeriodUnitTest_10", "fi-ap-opplugin")));

    }

    /**
     * Passes nextPeriod's id as the reachperiod option, so closeperiod tries to move forward to
     * that period.
     */
    private OperationResult invokeClosePeriod() {
        OperateOption param = OperateOption.create();
        param.setVariableValue("reachperiod",nextPeriod.getString("id"));
        return getView().invokeOperation("closeperiod", param);
    }

    /**
     * The operation gets a fresh OperationResult and the init records in memory, with curperiod
     * set to curPeriod's id but not saved, so the operation sees the state a closed period would
     * have left.
     */
    private void invokeAntiClosePeriod() {
        AntiClosePeriodOp  op = new AntiClosePeriodOp();
        op.setOperationResult(new OperationResult());
        // 更改初始表数据，为结账时的数据
        DynamicObject[] initDatas = getInitDatas();
        long periodId = curPeriod.getLong("id");
        initDatas[INDEX_ZREO].set("curperiod", periodId);
        initDatas[INDEX_ONE].set("curperiod", periodId);
        op.beginOperationTransaction(new BeginOperationTransactionArgs("anticloseperiod", initDatas));
    }

    /**
     * Resets the current date of both records to org2's start date and saves them before reversing
     * initialization.
     */
    private void restoreDatas() {
        DynamicObject[] initDatas = getInitDatas();
        Date date = initDatas[INDEX_ZREO].getDate("startdate");
        initDatas[INDEX_ZREO].set("currentdate", date);
        initDatas[INDEX_ONE].set("currentdate", date);
        SaveServiceHelper.save(initDatas);
        invokeAntiCloseInitOp();
    }



}
