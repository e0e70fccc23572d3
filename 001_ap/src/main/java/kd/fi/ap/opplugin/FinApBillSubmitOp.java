/*
 * Runs the submit operation for payable finance bills (ap_finapbill), working on the same array of
 * bill entities across each phase of the operation. Validators are registered first. Before the
 * transaction, bill data is normalized: plan and prepayment rows, book date, adjust type, source
 * type and receiving supplier. Inside the transaction, amounts are repaired, bills coordinated
 * from receivable bills take their amounts from them, and unallocated amounts are set. At
 * transaction end, bills are auto-settled against prepayments, core bills or contracts, invoice
 * deduction flags are synced and further checks run; after the transaction, tax logs are recorded
 * and cache is cleared. onPreparePropertys must load every field these steps read.
 */
package kd.fi.ap.opplugin;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ArrayUtils;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.db.DB;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.bos.exception.KDBizException;
import kd.bos.kdtx.common.CommonParam;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.trace.TraceSpan;
import kd.bos.trace.Tracer;
import kd.fi.ap.mservice.ApExpenseCostService;
import kd.fi.ap.mservice.ApPaySettleService;
import kd.fi.ap.mservice.api.service.ApSettleRecordService;
import kd.fi.ap.mservice.helper.SettleServiceHelper;
import kd.fi.ap.validator.BillToleranceValidator;
import kd.fi.ap.validator.FinApAdjustValidator;
import kd.fi.ap.validator.FinApBillSubmitAmountValidator;
import kd.fi.ap.validator.FinApBillSubmitValidator;
import kd.fi.ap.validator.FinApConBillValidator;
import kd.fi.ap.validator.FinApSubmitPremiumValidator;
import kd.fi.ap.validator.FinPaymentSecuritySubmitCtrlService;
import kd.fi.ap.validator.SupplierPayHoldValidator;
import kd.fi.arapcommon.business.piaozone.kingdee.ConfigCache;
import kd.fi.arapcommon.business.price.FXPriceLocalCalculator;
import kd.fi.arapcommon.enums.BillSrcTypeEnum;
import kd.fi.arapcommon.enums.SettleTypeEnum;
import kd.fi.arapcommon.helper.ApFarmTaxAmtHelper;
import kd.fi.arapcommon.helper.ArApDataRepairHelper;
import kd.fi.arapcommon.helper.ArApHelper;
import kd.fi.arapcommon.helper.ArApRecOrPayBillHelper;
import kd.fi.arapcommon.helper.BookDateHelper;
import kd.fi.arapcommon.helper.SystemParameterHelper;
import kd.fi.arapcommon.helper.TaxHelper;
import kd.fi.arapcommon.kdtx.ec.ECServiceHelper;
import kd.fi.arapcommon.opplugin.ArapBaseOp;
import kd.fi.arapcommon.opplugin.BaseDataEnableValidator;
import kd.fi.arapcommon.opplugin.BillAppStatusValidator;
import kd.fi.arapcommon.opplugin.FinBillCheckAmtValidator;
import kd.fi.arapcommon.opplugin.FinBillPreInfoValidator;
import kd.fi.arapcommon.opplugin.MustInputValidator;
import kd.fi.arapcommon.service.helper.CommonSettleServiceHelper;
import kd.fi.arapcommon.service.helper.FinApBillHandleHelper;
import kd.fi.arapcommon.service.helper.PayBillHandleHelper;
import kd.fi.arapcommon.service.helper.TxSettleServiceHelper;
import kd.fi.arapcommon.service.plan.split.PlanSplitAndBuilder;
import kd.fi.arapcommon.service.plan.split.entity.DimensionMapping;
import kd.fi.arapcommon.service.plan.split.helper.PlanSplitMappingServiceHelper;
import kd.fi.arapcommon.service.writeback.helper.FinApExitPremiumWBServiceHelper;
import kd.fi.arapcommon.util.AllocationUtils;
import kd.fi.arapcommon.util.StringUtils;
import kd.fi.arapcommon.validator.BillPriceValidator;
import kd.fi.arapcommon.validator.FarmTaxValidator;
import kd.fi.arapcommon.validator.MtoValidator;
import kd.fi.arapcommon.vo.BillSettleVO;
import kd.fi.arapcommon.vo.SettleParam;
import kd.fi.arapcommon.vo.SettleSchemeVO;

/**
 * @Description 提交
 */
public class FinApBillSubmitOp extends ArapBaseOp {
    private static final Log logger = LogFactory.getLog(FinApBillSubmitOp.class);
    /**
     * Detail row threshold used by removeCache: only bills with more detail rows than this have
     * their appended-row cache entry removed.
     */
    private static final int rowCountOneBatch = 2000;

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        // Validators are added in this order, and each one checks every bill being submitted.
        super.onAddValidators(e);
        // 应付单提交单据参数校验
        e.addValidator(new FinApBillSubmitValidator());
        e.addValidator(new BillAppStatusValidator());
        e.addValidator(new MustInputValidator());
        // 【*】金额校验
        FinBillCheckAmtValidator finBillCheckAmtValidator = new FinBillCheckAmtValidator(false);
        e.addValidator(finBillCheckAmtValidator);
        FinApSubmitPremiumValidator finApSubmitPremiumValidator = new FinApSubmitPremiumValidator();
        e.addValidator(finApSubmitPremiumValidator);
        // The same system parameter is read in onPreparePropertys to load the fields this
        // validator needs, so the two checks must stay aligned.
        if (SystemParameterHelper.isForceValidateAmt()) {
            // 【*】强制金额校验
            e.getValidators().add(new FinApBillSubmitAmountValidator());
        }
        // 【*】单价校验
        BillPriceValidator fulInpBillPriceValidator = new BillPriceValidator();
        e.addValidator(fulInpBillPriceValidator);
        MtoValidator mtoValidator = new MtoValidator();
        e.addValidator(mtoValidator);
        FinApAdjustValidator adjustValidator = new FinApAdjustValidator();
        e.addValidator(adjustValidator);
        FarmTaxValidator farmTaxValidator = new FarmTaxValidator();
        e.addValidator(farmTaxValidator);
        FinBillPreInfoValidator billPreInfoValidator = new FinBillPreInfoValidator(false);
        e.addValidator(billPreInfoValidator);
        // 【*】校验供应商付款冻结
        SupplierPayHoldValidator supplierPayHoldValidator = new SupplierPayHoldValidator();
        e.addValidator(supplierPayHoldValidator);
        // 【*】校验基础资料状态是否可用
        BaseDataEnableValidator baseDataEnableValidator = new BaseDataEnableValidator();
        e.addValidator(baseDataEnableValidator);
    }

    @Override
    public void beforeExecuteOperationTransaction(BeforeOperationArgs e) {
        // Runs before the transaction opens, so the changes here are in place before validation
        // results are acted on and before any data is saved.
        super.beforeExecuteOperationTransaction(e);

        DynamicObject[] datas = e.getDataEntities();
        ArApHelper.sortPlanDueDate(datas);
        // Empty prepayment rows are removed before sorting so that only real rows are ordered;
        // doSettleByPreEntry later reads the first prepayment row to choose its settle mode, so
        // this order decides which row is first.
        ArApRecOrPayBillHelper.removeEmptyPreEntry(datas);
        // 处理预付款分录排序
        ArApRecOrPayBillHelper.sortPreEntryByDate(datas);
        // 设置账务日期
        BookDateHelper.setBookDate(datas, false);
        // 设置调整类型
        setAdjustType(datas);
        for (DynamicObject data : datas) {
            if (StringUtils.isEmpty(data.getString("billsrctype")) && StringUtils.isNotEmpty(data.getString("sourcebilltype"))) {
                data.set("billsrctype", BillSrcTypeEnum.AUTO.getValue());
            }
            String asstactType = data.getString("asstacttype");
            DynamicObject recAsstact = data.getDynamicObject("receivingsupplierid");
            // Only for supplier-type counterparties: an empty receiving supplier is filled from
            // the counterparty, while an existing one is never overwritten.
            if (recAsstact == null && "bd_supplier".equals(asstactType)) {
                // 收款供应商为空时取往来户
                DynamicObject asstact = data.getDynamicObject("asstact");
                data.set("receivingsupplierid", asstact);
            }
        }
    }

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        // The steps run in a fixed order: repairFinApData fills e_srcbillid, which
        // coordinateFromFinAr reads, and putUnallocatedAmt runs last so it reads e_amountbase
        // after coordination may have recomputed it.
        super.beginOperationTransaction(e);
        DynamicObject[] dataEntities = e.getDataEntities();
        logger.info("FinApBillSubmitOp.beginOperationTransaction start");
        // 修复历史数据
        repairFinApData(dataEntities);
        // 计算并设置分摊差异
        AllocationUtils.calculateAndSetAllocDifference(dataEntities);
        // 更新历史的预付款分录已结算金额
        ArApRecOrPayBillHelper.updateHistoryPreEntrySettleAmt(dataEntities);
        // 应付单协同应收单
        coordinateFromFinAr(dataEntities);
        ApFarmTaxAmtHelper.setFinDecuAmt(dataEntities);
        // 设置未分摊金额
        putUnallocatedAmt(dataEntities);
        logger.info("FinApBillSubmitOp.beginOperationTransaction end");
    }

    @Override
    public void endOperationTransaction(EndOperationTransactionArgs e) {
        // Runs while the transaction is still open, so settlement, invoice updates and the checks
        // below all commit or roll back together.
        super.endOperationTransaction(e);
        DynamicObject[] dataEntities = e.getDataEntities();
        logger.info("FinApBillSubmitOp.endOperationTransaction start");
        // 提交自动结算
        submitAutoSettle(dataEntities);
        // 应付单抵扣状态同步到发票
        updateInvoiceTexDeduction(dataEntities);
        // 校验应付单税额
        BillToleranceValidator.finApTaxValidator(dataEntities);
        // 校验数量和金额容差
        BillToleranceValidator.busQtyAndAmtValidator(dataEntities);
        // 费用申请单回写应付单费用字段
        ApExpenseCostService exService = new ApExpenseCostService();
        // The returned map is keyed by detail entry id, and its text values are written to
        // e_expensebillids_tag by saveExpenseFiled; a null or empty map skips the reload and save
        // entirely.
        Map<Long, String> expenseFiledMap = exService.ExpenseIdsByBotp(e.getDataEntities());
        if (expenseFiledMap != null && expenseFiledMap.size() > 0) {
            saveExpenseFiled(e.getDataEntities(), expenseFiledMap);
        }
        // 校验核心单据单价
        BillToleranceValidator.coreBillPriceValidator(dataEntities);
        // 【*】校验并扣减可用押金/质保金
        try (TraceSpan span = Tracer.create("paymentsecurity", "beginOperationTransaction")) {
            // The try-with-resources block closes the trace span even when the payment security
            // service throws.
            final FinPaymentSecuritySubmitCtrlService finPaymentSecuritySubmitCtrlService = new FinPaymentSecuritySubmitCtrlService();
            finPaymentSecuritySubmitCtrlService.execute(dataEntities);
        }
        // 合同校验
        final FinApConBillValidator conBillValidator = new FinApConBillValidator();
        conBillValidator.validate(dataEntities);
        logger.info("FinApBillSubmitOp.endOperationTransaction end");
    }

    @Override
    public void afterExecuteOperationTransaction(AfterOperationArgs e) {
        // Runs after the transaction has finished, so the tax log and the cache cleanup see the
        // committed bills.
        super.afterExecuteOperationTransaction(e);
        // 【*】记录税务日志
        TaxHelper.recordTaxLog(e.getDataEntities(), false);
        // 清理缓存数据
        removeCache(e.getDataEntities());
    }

    // 设置未分摊金额：有内部成本金额时取内部成本金额，否则取本位币金额
    private void putUnallocatedAmt(DynamicObject[] dataEntities) {
        // For each detail row, a non-zero intercostamt becomes the unallocated amount; otherwise
        // e_amountbase is used. For example, intercostamt 0 with e_amountbase 1000 gives 1000,
        // while intercostamt 300 gives 300.
        for(DynamicObject dataEntity : dataEntities){
            DynamicObjectCollection detailentries = dataEntity.getDynamicObjectCollection("detailentry");
            for(DynamicObject entry : detailentries){

                BigDecimal interCostAmt = entry.getBigDecimal("intercostamt");

                // compareTo is used instead of equals so that a zero stored with any scale, such
                // as 0.00, still counts as zero.
                if(BigDecimal.ZERO.compareTo(interCostAmt) == 0){
                    entry.set("e_unallocatedamt", entry.getBigDecimal("e_amountbase"));
                }else{
                    entry.set("e_unallocatedamt", interCostAmt);
                }
            }
        }
    }

    /**
     * 修复历史数据
     */
    private void repairFinApData(DynamicObject[] dataEntities) {
        // Called first in beginOperationTransaction, so every later step in the transaction sees
        // the corrected quantities, local amounts and source ids.
        logger.info("FinApBillSubmitOp.repairFinApData start");
        // 修正基本单位数量
        ArApHelper.baseUnitQtyCorrection(dataEntities, "ap_finapbill");
        // 修复应付单数据
        ArApDataRepairHelper.repairFinApBillDatas(dataEntities);
        // 汇率为1时本位币字段取原币金额
        locAmountFieldCorrection(dataEntities);
        // 补齐srcbillid的字段
        compensateSrcBillIdField(dataEntities);
        logger.info("FinApBillSubmitOp.repairFinApData end");
    }

    /**
     * 补齐srcbillid的字段
     */
    private void compensateSrcBillIdField(DynamicObject[] dataEntities) {
        // Only bills with a source bill type are touched. The text ids e_sourcebillid and
        // e_sourcebillentryid are copied into the numeric fields e_srcbillid and e_srcbillentryid.
        for (DynamicObject dataEntity : dataEntities) {
            if (!ObjectUtils.isEmpty(dataEntity.getString("sourcebilltype"))) {
                DynamicObjectCollection detailEntry = dataEntity.getDynamicObjectCollection("detailentry");
                for (DynamicObject detail : detailEntry) {
                    // 由来源单据id补齐，无法转换为数字时忽略
                    try {
                        detail.set("e_srcbillid", Long.parseLong(detail.getString("e_sourcebillid")));
                    } catch (Exception ignored) {

                    }
                    try {
                        detail.set("e_srcbillentryid", Long.parseLong(detail.getString("e_sourcebillentryid")));
                    } catch (Exception ignored) {

                    }
                }
            }
        }
    }

    /**
     * 设置调整类型字段
     */
    private void setAdjustType(DynamicObject[] datas) {
        // Only for bills whose bill type number is ApFin_borr_BT_S and whose adjusttype is empty;
        // an adjust type that is already set is never overwritten.
        for (DynamicObject data : datas) {
            // 价税合计
            BigDecimal priceTaxToTAL = data.getBigDecimal("pricetaxtotal");
            // 单据类型
            DynamicObject billtye = data.getDynamicObject("billtypeid");
            // 调整类型
            String adjusttype = data.getString("adjusttype");
            if ("ApFin_borr_BT_S".equals(billtye.getString("number")) && StringUtils.isEmpty(adjusttype)) {
                // The sign of pricetaxtotal picks the type: positive gives overdue, negative gives
                // buckle, and zero gives adjustinv. For example, -50 gives buckle.
                if (priceTaxToTAL.compareTo(BigDecimal.ZERO) > 0) {
                    data.set("adjusttype", "overdue");
                } else if (priceTaxToTAL.compareTo(BigDecimal.ZERO) < 0) {
                    data.set("adjusttype", "buckle");
                } else {
                    data.set("adjusttype", "adjustinv");
                }
            }
        }
    }

    /**
     * 应付单协同应收单
     */
    private void coordinateFromFinAr(DynamicObject[] dataEntities) {
        // First pass: picks bills flagged relationpay whose source bill type is ar_finarbill, and
        // collects the receivable ids from their detail rows. A bill is added to coordinateFinAps
        // even when all of its row ids are zero.
        List<DynamicObject> coordinateFinAps = new ArrayList<>(2);
        Set<Long> srcFinArIds = new HashSet<>(2);
        // 筛选出需要从财务应收同步的单据,以及需要查询多少财务应收出来
        for (DynamicObject finBill : dataEntities) {
            String srcType = finBill.getString("sourcebilltype");
            boolean isCoordinate = finBill.getBoolean("relationpay");
            if (isCoordinate && "ar_finarbill".equals(srcType)) {
                // 筛选出来源财务应收
                DynamicObjectCollection entrys = finBill.getDynamicObjectCollection("detailentry");
                for (DynamicObject entry : entrys) {
                    long sourceBillId = entry.getLong("e_srcbillid");
                    // 来源单据id为空时跳过
                    if (sourceBillId == 0) {
                        continue;
                    }
                    srcFinArIds.add(sourceBillId);
                }
                coordinateFinAps.add(finBill);
            }
        }

        // When no receivable id was found, the method returns before any query, and
        // PlanSplitAndBuilder is not run for any bill.
        if (srcFinArIds.isEmpty()) {
            return;
        }

        // Header and entry fields are queried together, so the result has one row per receivable
        // entry, and each row repeats its bill's header values.
        DynamicObjectCollection finArBills = QueryServiceHelper.query("ar_finarbill", "id,amount,localamt,tax,taxlocamt,recamount,reclocalamt,entry.id," +
                "entry.e_amount,entry.e_localamt,entry.e_tax,entry.e_taxlocalamt,entry.e_recamount,entry.e_reclocalamt", new QFilter[]{new QFilter("id", "in", srcFinArIds)});
        // Groups the flattened rows by receivable bill id; the map is used only to check that the
        // bill's source receivable was found and to read its header amounts.
        Map<Long, List<DynamicObject>> srcFinArMap = finArBills.stream().collect(Collectors.groupingBy(v -> v.getLong("id")));

        // 计算财务应付
        for (DynamicObject finBill : coordinateFinAps) {
            // The lookup uses the header's sourcebillid. A bill whose receivable was not returned
            // by the query keeps its own amounts.
            Long sourceBillId = finBill.getLong("sourcebillid");

            List<DynamicObject> finArBillList = srcFinArMap.get(sourceBillId);
            if (finArBillList == null) {
                // 没有找到可用的财务应收
                continue;
            }

            DynamicObjectCollection entrys = finBill.getDynamicObjectCollection("detailentry");
            BigDecimal exchangeRate = finBill.getBigDecimal("exchangerate");
            String quotation = finBill.getString("quotation");
            // Precision of the base currency amount, passed to the calculator for rounding the
            // local amounts.
            int localCurrencyPrecison = finBill.getInt("basecurrency.amtprecision");
            // 本位币金额
            BigDecimal localAmt = BigDecimal.ZERO;
            // 本位币税额
            BigDecimal taxLocAmt = BigDecimal.ZERO;
            // 本位币价税合计
            BigDecimal priceTaxtotalBase = BigDecimal.ZERO;
            // 不含税金额
            BigDecimal amtSum = BigDecimal.ZERO;
            // 税额
            BigDecimal taxSum = BigDecimal.ZERO;
            // 价税合计
            BigDecimal pricetaxtotalSum = BigDecimal.ZERO;

            boolean isTax = finBill.getBoolean("isincludetax");
            for (DynamicObject entry : entrys) {
                // The source entry id is read as text and converted with Long.valueOf, so it must
                // hold a numeric string here.
                Long srcEntryId = Long.valueOf(entry.getString("e_sourcebillentryid"));

                // Scans every queried row, including rows of other receivable bills, and matches
                // on entry id. The receivable's e_recamount becomes this entry's price-tax total,
                // unsettled amount and unlocked amount, and e_amount becomes its unverified
                // amount.
                for (DynamicObject finArEntry : finArBills) {
                    Long entryId = finArEntry.getLong("entry.id");
                    if (srcEntryId.equals(entryId)) {
                        // 应收单的应收金额对应应付单的价税合计
                        BigDecimal e_amount = finArEntry.getBigDecimal("entry.e_amount");
                        BigDecimal e_tax = finArEntry.getBigDecimal("entry.e_tax");
                        BigDecimal e_pricetaxtotal = finArEntry.getBigDecimal("entry.e_recamount");
                        entry.set("e_amount", e_amount);
                        amtSum = amtSum.add(e_amount);
                        entry.set("e_tax", e_tax);
                        taxSum = taxSum.add(e_tax);
                        entry.set("e_pricetaxtotal", e_pricetaxtotal);
                        pricetaxtotalSum = pricetaxtotalSum.add(e_pricetaxtotal);
                        entry.set("unsettleamt", e_pricetaxtotal);
                        entry.set("e_unverifyamount", e_amount);
                        // 未锁定金额
                        entry.set("unlockamt", e_pricetaxtotal);

                        BigDecimal discountamount = entry.getBigDecimal("discountamount");
                        BigDecimal eAdjustamount = entry.getBigDecimal("e_adjustamount");

                        // The calculator derives the local amount, local tax and local price-tax
                        // total from the receivable's amounts, the bill's exchange rate,
                        // quotation, discount, adjustment and base currency precision.
                        FXPriceLocalCalculator calculator = new FXPriceLocalCalculator(isTax, e_tax, e_amount, discountamount,
                                exchangeRate, localCurrencyPrecison, eAdjustamount, quotation);

                        calculator.calculate();

                        // 设置本位币金额
                        entry.set("e_amountbase", calculator.getAmountLocal());
                        // 设置本位币税额
                        entry.set("e_taxlocalamt", calculator.getTaxLocal());
                        // 价税合计（本位币）
                        entry.set("e_pricetaxtotalbase", calculator.getPriceTaxTotalLocal());
                        entry.set("unsettleamtbase", calculator.getPriceTaxTotalLocal());

                        // 合计本位币金额
                        localAmt = localAmt.add(calculator.getAmountLocal());
                        taxLocAmt = taxLocAmt.add(calculator.getTaxLocal());
                        priceTaxtotalBase = priceTaxtotalBase.add(calculator.getPriceTaxTotalLocal());
                    }
                }
            }

            // Header totals are the sums over matched entries only; a detail row with no matching
            // receivable entry adds nothing. For example, two matched entries with e_recamount 113
            // and 226 give pricetaxtotal and unsettleamount 339.
            finBill.set("amountbase", localAmt);
            finBill.set("taxlocamt", taxLocAmt);
            finBill.set("pricetaxtotalbase", priceTaxtotalBase);
            finBill.set("unsettleamountbase", priceTaxtotalBase);
            finBill.set("amount", amtSum);
            finBill.set("tax", taxSum);
            finBill.set("pricetaxtotal", pricetaxtotalSum);
            finBill.set("unsettleamount", pricetaxtotalSum);
            finBill.set("unverifyamount", amtSum);
            // 计算费用分摊字段
            boolean isexpensealloc = finBill.getBoolean("isexpensealloc");
            // For expense allocation, allocatebyper selects the receivable's header amount as the
            // base; otherwise its recamount is used. Reading the first row is enough, because
            // every row in the group carries the same header values.
            if (isexpensealloc) {
                boolean allocatebyper = finBill.getBoolean("allocatebyper");
                if (allocatebyper) {
                    // 按应收单金额计算
                    AllocationUtils.executeCalculation(finArBillList.get(0).getBigDecimal("amount"), finBill);
                    // Skips the recamount calculation below, which applies only when allocation is
                    // not by percentage.
                    continue;
                }
                // 按应收单应收金额计算
                AllocationUtils.executeCalculation(finArBillList.get(0).getBigDecimal("recamount"), finBill);
            }
        }
        // Rebuilds the plan rows for every coordinated bill after its amounts are recomputed,
        // including bills whose receivable was not found.
        PlanSplitAndBuilder.splitAndBuild(coordinateFinAps.toArray(new DynamicObject[0]));

    }


    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        // Adds to the field list every property that this operation and its validators read. The
        // local set drops repeated keys such as basecurrency, quantity and relationpay before it
        // is merged at the end.
        super.onPreparePropertys(e);
        List<String> fieldKeys = e.getFieldKeys();
        Set<String> props = new HashSet<>(50);
        props.add("e_srcbillentryid");
        props.add("e_srcbillid");
        props.add("billtypeid");
        props.add("sourcebilltype");
        props.add("sourcebillid");
        props.add("pricetaxtotal");
        props.add("isvoucher");
        props.add("detailentry.material");
        props.add("detailentry.measureunit");
        props.add("detailentry.expenseitem");
        props.add("detailentry.e_pricetaxtotal");
        props.add("planentity.planduedate");
        props.add("planentity.seq");
        props.add("planentity.planpricetax");
        props.add("bizdate");
        props.add("biztype");
        props.add("isperiod");
        props.add("duedate");
        props.add("imageno");
        props.add("creator");
        props.add("modifier");
        props.add("createtime");
        props.add("modifytime");
        props.add("isexpensealloc");
        props.add("iswholealloc");
        props.add("a_allocationper");
        props.add("a_allocationamt");
        props.add("a_localamt");
        props.add("allocationentry");
        props.add("allocatebyper");
        props.add("amount");
        props.add("basecurrency");
        props.add("currency");
        props.add("detailentry");
        props.add("billsrctype");
        props.add("isincludetax");
        props.add("price");
        props.add("actprice");
        props.add("pricetax");
        props.add("quantity");
        props.add("e_tax");
        props.add("e_amount");
        props.add("discountamount");
        props.add("ispresent");
        props.add("relationpay");
        props.add("asstacttype");
        props.add("asstact");
        props.add("amountbase");
        props.add("exratetable");
        props.add("e_costcenter");
        props.add("e_taxdiffamt");
        props.add("e_amountdiffamt");
        props.add("e_pricetaxdiffamt");
        props.add("e_pricetaxbase");
        props.add("e_unverifyamount");
        props.add("e_uninvoicedamt");
        props.add("e_invoicedamt");
        props.add("e_unallocatedamt");
        props.add("unverifyamount");
        props.add("uninvoicedamt");
        props.add("unlockamt");
        props.add("i_tax");
        props.add("i_amount");
        props.add("i_pricetaxtotal");
        props.add("unplanlockamt");
        props.add("e_sourcebillid");
        props.add("settlementtype");
        props.add("planentity.plansettletype");
        props.add("planentity.e_freezestate");
        props.add("preentry.seq");
        props.add("y_billid");
        props.add("y_settleamt");
        props.add("y_billtype");
        props.add("y_amount");
        props.add("y_billno");
        props.add("y_date");
        props.add("y_billentryid");
        props.add("quotation");
        props.add("isadjust");
        props.add("e_unverifybaseqty");
        // Fields for the forced amount validator are loaded only when the same parameter that
        // registers it in onAddValidators is on.
        if (SystemParameterHelper.isForceValidateAmt()) {
            // 强制金额校验时加载校验器所需字段
            List<String> requiredFields = FinApBillSubmitAmountValidator.getRequiredFields();
            props.addAll(requiredFields);
        }
        props.add("payproperty");
        props.add("linetype");
        props.add("bookdate");
        props.add("ispremium");
        props.add("premiumamt");
        props.add("billno");
        props.add("detailentry.seq");
        props.add("adjusttype");
        props.add("configuredcode");
        props.add("tracknumber");
        props.add("corebillno");
        props.add("corebillid");
        props.add("corebillentryseq");
        props.add("corebillentryid");
        props.add("iswrittenoff");
        props.add("e_amountbase");
        props.add("basecurrency");
        props.add("istaxdeduction");
        props.add("e_pricetaxtotalbase");
        props.add("taxlocamt");
        props.add("tax");
        props.add("pricetaxtotalbase");
        props.add("unsettleamountbase");
        props.add("unsettleamount");
        props.add("adjustlocalamt");
        props.add("adjustamount");
        props.add("e_taxlocalamt");
        props.add("discountlocalamt");
        props.add("unsettleamtbase");
        props.add("unsettleamt");
        props.add("e_adjustlocalamt");
        props.add("e_adjustamount");
        props.add("planpricetaxloc");
        props.add("unplansettlelocamt");
        props.add("unplansettleamt");
        props.add("e_unitconvertrate");
        props.add("e_baseunitqty");
        props.add("e_baseunit");
        props.add("quantity");
        props.add("e_measureunit");
        props.add("curdeductibleamt");
        props.add("intercostamt");
        props.add("deductiblerate");
        props.add("istanspay");
        props.add("e_farmproducts");
        props.add("paycond");
        props.add("project");
        props.add("e_contract");
        props.add("splitscheme");
        props.add("planmaterial");
        props.add("planexpenseitem");
        props.add("plancorebillno");
        props.add("planproject");
        props.add("plancontract");
        props.add("plancostcenter");
        props.add("receivingsupplierid");
        props.add("exchangerate");
        props.add("taxrate");
        props.add("invoicebiztype");
        props.add("relationpay");
        props.add("e_sourcebillentryid");
        props.add("e_splitdimensionid");
        props.add("p_payrate");
        props.add("p_splitdimensionid");
        // These keys go straight into the field list instead of the set; they cover the settled,
        // locked and verified amounts that settlement and the base class read.
        fieldKeys.add("lockedamt");
        fieldKeys.add("settledamt");
        fieldKeys.add("settleamount");
        fieldKeys.add("verifyquantity");
        fieldKeys.add("e_verifybaseqty");
        fieldKeys.add("verifyamount");
        fieldKeys.add("unverifyquantity");
        fieldKeys.add("planlockedamt");
        fieldKeys.add("unplanlockamt");
        fieldKeys.add("plansettledamt");
        fieldKeys.add("unplansettleamt");
        fieldKeys.add("org");
        fieldKeys.add("iswrittenoff");

        // 费用申请单回写应付单 费用申请单单据id
        fieldKeys.add("e_expensebillids");
        // 费用申请单回写应付单 费用申请单编号拼接
        fieldKeys.add("e_expensebillids_tag");
        // 发票分录
        fieldKeys.add("inventry.invid");
        fieldKeys.add("corebilltype");
        fieldKeys.add("isincludetax");
        fieldKeys.add("discountmode");
        fieldKeys.add("discountrate");

        fieldKeys.add("e_conbillid");
        // Each plan split dimension needs both its detail row key and its plan row key loaded, so
        // that PlanSplitAndBuilder can map detail values onto plan rows.
        List<DimensionMapping> dimensionMappings = PlanSplitMappingServiceHelper.getDimensionMappings(false);
        for (DimensionMapping dimensionMapping : dimensionMappings) {
            props.add(dimensionMapping.getDetailEntryKey());
            props.add(dimensionMapping.getPlanEntryKey());
        }
        // 应付单结算相关字段
        props.addAll(FinApBillHandleHelper.getSelector());
        // Merges the collected set into the field list that the framework uses to load the bills.
        fieldKeys.addAll(props);

    }

    /**
     * 汇率为1时本位币字段取原币金额
     */
    private void locAmountFieldCorrection(DynamicObject[] entities) {
        // Applies only when the exchange rate equals 1 by compareTo, so a rate of 1.0000 also
        // matches. The original-currency amounts are then copied into the local fields on the
        // header, detail rows and plan rows. For example, amount 500 with amountbase 499.99
        // becomes amountbase 500; bills with any other rate are left untouched.
        for (DynamicObject bill : entities) {
            BigDecimal rate = bill.getBigDecimal("exchangerate");
            if (rate.compareTo(BigDecimal.ONE) == 0) {
                // 【1】主表相关字段
                // 本币金额
                bill.set("amountbase", bill.getBigDecimal("amount"));
                // 本位币税额
                bill.set("taxlocamt", bill.getBigDecimal("tax"));
                // 价税合计（本位币）
                bill.set("pricetaxtotalbase", bill.getBigDecimal("pricetaxtotal"));
                // 本位币未结算金额
                bill.set("unsettleamountbase", bill.getBigDecimal("unsettleamount"));
                // 调整金额（本位币）
                bill.set("adjustlocalamt", bill.getBigDecimal("adjustamount"));

                // 【2】分录
                for (DynamicObject entry : bill.getDynamicObjectCollection("detailentry")) {
                    entry.set("e_taxlocalamt", entry.getBigDecimal("e_tax"));
                    entry.set("discountlocalamt", entry.getBigDecimal("discountamount"));
                    entry.set("e_amountbase", entry.getBigDecimal("e_amount"));
                    entry.set("e_pricetaxtotalbase", entry.getBigDecimal("e_pricetaxtotal"));
                    entry.set("unsettleamtbase", entry.getBigDecimal("unsettleamt"));
                    entry.set("e_adjustlocalamt", entry.getBigDecimal("e_adjustamount"));
                }

                // 【3】计划行
                for (DynamicObject entry : bill.getDynamicObjectCollection("planentity")) {
                    entry.set("planpricetaxloc", entry.getBigDecimal("planpricetax"));
                    entry.set("unplansettlelocamt", entry.getBigDecimal("unplansettleamt"));
                }
            }
        }
    }

    /**
     * 清理缓存数据
     */
    private void removeCache(DynamicObject[] dataEntities) {
        // The key is the bill id as text. A bill with 2001 detail rows has its entry removed,
        // while one with 2000 or fewer keeps it.
        for (DynamicObject dataEntity : dataEntities) {
            // 分录行数超过单批行数时清理追加分录行的缓存
            if (rowCountOneBatch < dataEntity.getDynamicObjectCollection("detailentry").size()) {
                ConfigCache.remove("appendentryrows", dataEntity.getString("id"));
            }
        }
    }

    /**
     * 提交自动结算
     */
    private void submitAutoSettle(DynamicObject[] dataEntities) {
        // Groups bills by organization so that parameter ap_016 is read once per organization;
        // only bills of organizations where it is on are auto-settled.
        Map<Long, List<DynamicObject>> dataMap = Arrays.stream(dataEntities).collect(Collectors.groupingBy(data -> data.getLong("org.id")));
        List<DynamicObject> submitSettleDatas = null;
        for (Map.Entry<Long, List<DynamicObject>> entry : dataMap.entrySet()) {
            long orgId = entry.getKey();
            // 判断该组织是否开启提交自动结算
            boolean submitSettle = SystemParameterHelper.getAPBooleanParam(orgId, "ap_016");
            if (submitSettle) {
                List<DynamicObject> value = entry.getValue();
                // The list is created only when the first enabled organization is found, so it
                // stays null when no organization has the parameter on.
                if (submitSettleDatas == null) {
                    submitSettleDatas = new ArrayList<>(value.size());
                }
                submitSettleDatas.addAll(value);
            }
        }

        if (submitSettleDatas == null || submitSettleDatas.isEmpty()) {
            // 不存在需要自动结算的单据直接返回
            return;
        }
        List<DynamicObject> needSettleBillList = new ArrayList<>(submitSettleDatas.size());
        List<DynamicObject> settleByPreEntryBillList = new ArrayList<>(submitSettleDatas.size());
        List<DynamicObject> settleByCoreBillBillList = new ArrayList<>(submitSettleDatas.size());
        List<DynamicObject> settleByConbillnumberBillList = new ArrayList<>(submitSettleDatas.size());

        // 判断是否开启通过来源单据明细行定位、来源单据定位自动结算
        List<Long> orgIds = submitSettleDatas.stream().map(bill -> bill.getLong("org.id")).distinct().collect(Collectors.toList());
        // Reads ap_019 and ap_003 for all relevant organizations in one batch; ap_019 gates
        // settlement by core bill and by contract, and ap_003 is the settle model used to group
        // bills later.
        Map<Long, Map<String, Object>> appParametersMap = SystemParameterHelper.batchGetAppParameters(Boolean.FALSE, orgIds, new String[]{"ap_019", "ap_003"});

        // 按结算方式筛选需要结算的单据
        for (DynamicObject submitSettleData : submitSettleDatas) {
            long orgId = submitSettleData.getLong("org.id");
            Map<String, Object> orgParametersMap = appParametersMap.get(orgId);
            boolean isPeriod = submitSettleData.getBoolean("isperiod");
            // 通过预付款分录自动结算
            DynamicObjectCollection preEntries = submitSettleData.getDynamicObjectCollection("preentry");
            boolean isNeedSettle = false;
            if (!ObjectUtils.isEmpty(preEntries)) {
                settleByPreEntryBillList.add(submitSettleData);
                isNeedSettle = true;
            }

            DynamicObjectCollection detailEntries = submitSettleData.getDynamicObjectCollection("detailentry");
            // 通过核心单据定位自动结算
            for (DynamicObject detailEntry : detailEntries) {
                String corebillno = detailEntry.getString("corebillno");
                if (StringUtils.isNotEmpty(corebillno) && !isPeriod) {
                    // 需要参数 ap_019 开启才进行自动结算
                    if (orgParametersMap != null && (boolean) orgParametersMap.get("ap_019")) {
                        settleByCoreBillBillList.add(submitSettleData);
                        isNeedSettle = true;
                        break;
                    }
                }
            }

            // 通过合同定位自动结算
            for (DynamicObject detailEntry : detailEntries) {
                String conbillnumber = detailEntry.getString("e_conbillnumber");
                if (StringUtils.isNotEmpty(conbillnumber) && !isPeriod) {
                    // 需要参数 ap_019 开启才进行自动结算
                    if (orgParametersMap != null && (boolean) orgParametersMap.get("ap_019")) {
                        settleByConbillnumberBillList.add(submitSettleData);
                        isNeedSettle = true;
                        break;
                    }
                }
            }

            if (isNeedSettle) {
                needSettleBillList.add(submitSettleData);
            }
        }

        // Bills with a non-zero premiumamt are reloaded with the lock selector, and that amount is
        // marked occupied and saved before any settlement pass runs; the block after the passes
        // releases the same amount.
        if (!needSettleBillList.isEmpty()) {
            // 结算前占用premiumamt金额
            List<Long> existHasPremiumBillIds = new ArrayList<>(8);
            for (DynamicObject finApBill : needSettleBillList) {
                BigDecimal disposeAmount = finApBill.getBigDecimal("premiumamt");
                if (disposeAmount.compareTo(BigDecimal.ZERO) != 0) {
                    existHasPremiumBillIds.add(finApBill.getLong("id"));
                }
            }
            if (existHasPremiumBillIds.size() > 0) {
                DynamicObject[] existHasPremiumBills = BusinessDataServiceHelper.load("ap_finapbill",
                        String.join(",", FinApBillHandleHelper.getLockWBSelector()),
                        new QFilter[]{new QFilter("id", "in", existHasPremiumBillIds)});

                for (DynamicObject finApBill : existHasPremiumBills) {
                    BigDecimal disposeAmount = finApBill.getBigDecimal("premiumamt");
                    FinApExitPremiumWBServiceHelper.occupy(finApBill, disposeAmount);
                }
                SaveServiceHelper.save(existHasPremiumBills);
            }
        }

        // Prepayment settlement runs before core bill and contract settlement, so those later
        // passes see the bill as it stands after the prepayments are applied.
        if (!settleByPreEntryBillList.isEmpty()) {
            // 预付款关联自动结算
            doSettleByPreEntry(settleByPreEntryBillList);
        }

        if (!settleByCoreBillBillList.isEmpty()) {
            // 核心单据定位自动结算
            // 按组织的结算模型拆分
            Map<String, List<DynamicObject>> needCoreSettleByModelMap = new HashMap<>(8);
            // Groups the bills by the ap_003 settle model of their organization; a bill whose
            // organization has no parameters is skipped.
            for (DynamicObject finApBill : settleByCoreBillBillList) {
                long orgId = finApBill.getLong("org.id");
                Map<String, Object> orgParametersMap = appParametersMap.get(orgId);
                if (ObjectUtils.isEmpty(orgParametersMap)) {
                    continue;
                }
                String settleModel = (String) orgParametersMap.get("ap_003");
                List<DynamicObject> tempFinApBills = needCoreSettleByModelMap.getOrDefault(settleModel, new ArrayList<>(64));
                tempFinApBills.add(finApBill);
                needCoreSettleByModelMap.put(settleModel, tempFinApBills);
            }

            // 按结算模型获取关联的应付付款单
            Map<String, Set<Long>> paidBillIdsMap = SettleServiceHelper.getPaidBillIdsByCoreBill(settleByCoreBillBillList, appParametersMap);
            // 按结算模型获取关联的出纳付款单
            Map<String, Set<Long>> payBillIdsMap = SettleServiceHelper.getPayBillIdsByCoreBill(settleByCoreBillBillList, appParametersMap);
            ApSettleRecordService apSettleRecordService = new ApSettleRecordService();
            for (Map.Entry<String, List<DynamicObject>> entrySet : needCoreSettleByModelMap.entrySet()) {
                String settleModel = entrySet.getKey();
                List<DynamicObject> finApBills = entrySet.getValue();
                Set<Long> apBillIds = finApBills.stream().map(apBill -> apBill.getLong("id")).collect(Collectors.toSet());
                Set<Long> paidBillIds = paidBillIdsMap.get(settleModel);
                Set<Long> payBillIds = payBillIdsMap.get(settleModel);
                // Settles against ap_paidbill first, restricted to matching by core bill.
                if (!ObjectUtils.isEmpty(paidBillIds)) {
                    SettleParam settleParam = new SettleParam();
                    settleParam.setMainBillIds(apBillIds).setAsstBillIds(paidBillIds).setAsstEntity("ap_paidbill").setOnlyByCoreBill(true);
                    apSettleRecordService.apPaySettle(settleParam);
                }
                // Cashier payment bills are mutex-locked, then checked for unfinished
                // transactions, before they are settled; the lock and the check both come before
                // any settle call on them.
                if (!ObjectUtils.isEmpty(payBillIds)) {
                    //锁定付款单的互斥
                    CommonSettleServiceHelper.settleAddMutexCtrlInTX(payBillIds, "cas_paybill", true);
                    // 校验付款单是否存在未完成的事务
                    TxSettleServiceHelper.validatePayBillIsExistUnfinishedTx(payBillIds.stream().map(String::valueOf).collect(Collectors.toList()));
                    SettleParam settleParam = new SettleParam();
                    settleParam.setMainBillIds(apBillIds).setAsstBillIds(payBillIds).setOnlyByCoreBill(true);
                    apSettleRecordService.apPaySettle(settleParam);
                }
            }
        }

        // Contract settlement uses cashier payment bills only, and it also sets the main operation
        // flag, which the core bill pass does not set.
        if (!settleByConbillnumberBillList.isEmpty()) {
            // 合同定位自动结算
            // 按组织的结算模型拆分
            Map<String, List<DynamicObject>> needSettleByModelMap = new HashMap<>(8);
            for (DynamicObject finApBill : settleByConbillnumberBillList) {
                long orgId = finApBill.getLong("org.id");
                Map<String, Object> orgParametersMap = appParametersMap.get(orgId);
                if (ObjectUtils.isEmpty(orgParametersMap)) {
                    continue;
                }
                String settleModel = (String) orgParametersMap.get("ap_003");
                List<DynamicObject> tempFinApBills = needSettleByModelMap.getOrDefault(settleModel, new ArrayList<>(64));
                tempFinApBills.add(finApBill);
                needSettleByModelMap.put(settleModel, tempFinApBills);
            }

            // 按结算模型获取关联的出纳付款单
            Map<String, Set<Long>> payBillIdsMap = SettleServiceHelper.getPayBillIdsByConBill(settleByConbillnumberBillList, appParametersMap);
            ApSettleRecordService apSettleRecordService = new ApSettleRecordService();
            for (Map.Entry<String, List<DynamicObject>> entrySet : needSettleByModelMap.entrySet()) {
                String settleModel = entrySet.getKey();
                List<DynamicObject> finApBills = entrySet.getValue();
                Set<Long> apBillIds = finApBills.stream().map(apBill -> apBill.getLong("id")).collect(Collectors.toSet());
                Set<Long> payBillIds = payBillIdsMap.get(settleModel);
                if (!ObjectUtils.isEmpty(payBillIds)) {
                    //锁定付款单的互斥
                    CommonSettleServiceHelper.settleAddMutexCtrlInTX(payBillIds, "cas_paybill", true);
                    // 校验付款单是否存在未完成的事务
                    TxSettleServiceHelper.validatePayBillIsExistUnfinishedTx(payBillIds.stream().map(String::valueOf).collect(Collectors.toList()));
                    SettleParam settleParam = new SettleParam();
                    settleParam.setMainBillIds(apBillIds).setAsstBillIds(payBillIds).setOnlyByConBill(true).setMainOp(true);
                    apSettleRecordService.apPaySettle(settleParam);
                }
            }
        }

        // Releases the premium amount that was occupied before the settlement passes, again only
        // for bills with a non-zero premiumamt.
        if (!needSettleBillList.isEmpty()) {
            // 结算后释放premiumamt金额
            List<Long> existHasPremiumBillIds = new ArrayList<>(8);
            for (DynamicObject finApBill : needSettleBillList) {
                BigDecimal disposeAmount = finApBill.getBigDecimal("premiumamt");
                if (disposeAmount.compareTo(BigDecimal.ZERO) != 0) {
                    existHasPremiumBillIds.add(finApBill.getLong("id"));
                }
            }
            if (existHasPremiumBillIds.size() > 0) {
                DynamicObject[] existHasPremiumBills = BusinessDataServiceHelper.load("ap_finapbill",
                        String.join(",", FinApBillHandleHelper.getLockWBSelector()),
                        new QFilter[]{new QFilter("id", "in", existHasPremiumBillIds)});
                for (DynamicObject finApBill : existHasPremiumBills) {
                    BigDecimal disposeAmount = finApBill.getBigDecimal("premiumamt");
                    FinApExitPremiumWBServiceHelper.release(finApBill, disposeAmount);
                }
                SaveServiceHelper.save(existHasPremiumBills);
            }
        }
    }

    /**
     * Settles bills against the payment bills listed in their prepayment rows. It collects payment
     * ids by type, checks and loads those payments, builds one auxiliary VO per payment amount to
     * use, then settles each organization's bills in one call.
     */
    private void doSettleByPreEntry(List<DynamicObject> settleByPreEntryBillList) {
        // 先获取要结算的预付款单据
        Map<String, Set<Long>> preInfoMap = new HashMap<>(settleByPreEntryBillList.size());

        for (DynamicObject bill : settleByPreEntryBillList) {
            DynamicObjectCollection preEntry = bill.getDynamicObjectCollection("preentry");
            for (DynamicObject row : preEntry) {
                long preBillId = row.getLong("y_billid");
                String preBillType = row.getString("y_billtype");
                BigDecimal settleAmt = row.getBigDecimal("y_settleamt");
                // Rows with a zero settle amount are ignored here and in the settle loops below,
                // so they never cause a payment to be loaded.
                if (settleAmt.compareTo(BigDecimal.ZERO) == 0) {
                    continue;
                }
                Set<Long> ids = preInfoMap.get(preBillType);
                if (ids == null) {
                    ids = new HashSet<>(2);
                }
                ids.add(preBillId);
                preInfoMap.put(preBillType, ids);
            }
        }

        // 预付款id->分录行id->分摊可结算金额
        Map<Long, Map<Long, BigDecimal>> asstUnsettleAmtMap = new HashMap<>(2);

        // 预付款id->组织id->分摊可结算金额
        Map<Long, Map<Long, BigDecimal>> asstOrgAmtMap = new HashMap<>(2);

        // Only the cas_paybill and ap_paidbill types are processed; prepayment rows of any other
        // type are collected but never settled.
        Set<Long> payIds = preInfoMap.get("cas_paybill");
        Set<Long> paidIds = preInfoMap.get("ap_paidbill");
        // 结算前校验预付款单据
        DynamicObject[] payArr = payValidateBeforeSettle(payIds, asstUnsettleAmtMap, asstOrgAmtMap, settleByPreEntryBillList);
        DynamicObject[] paidArr = paidValidateBeforeSettle(paidIds, asstUnsettleAmtMap, asstOrgAmtMap, settleByPreEntryBillList);
        DynamicObject[] payMergeArr = (DynamicObject[]) ArrayUtils.addAll(payArr, paidArr);

        if (ObjectUtils.isEmpty(payMergeArr)) {
            return;
        }

        // 再生成预付款分录vo（付款分录级）
        List<BillSettleVO> tempVOs = PayBillHandleHelper.getAsstListVO(payMergeArr);
        Map<Long, List<BillSettleVO>> entryIdVOMap = tempVOs.stream().collect(Collectors.groupingBy(BillSettleVO::getEntryId));

        // 存在可结算金额时才结算
        if (!ObjectUtils.isEmpty(asstUnsettleAmtMap)) {
            // 应付单按组织分组
            Map<Long, List<DynamicObject>> collect = settleByPreEntryBillList.stream().collect(Collectors.groupingBy(finBill -> finBill.getLong("org.id")));
            Map<Long, Integer> orgSettleEntry = ArApHelper.batchGetApSettleParam(collect.keySet());

            for (Map.Entry<Long, List<DynamicObject>> entry : collect.entrySet()) {
                Long orgId = entry.getKey();
                int settleEntry = orgSettleEntry.get(orgId);
                SettleSchemeVO scheme = new SettleSchemeVO();
                scheme.setSettle(true);
                scheme.setSettleEntryParam(settleEntry);
                scheme.setMatchServiceClass("kd.fi.arapcommon.service.match.PreEntrySettleMatchService");
                List<BillSettleVO> asstListVO = new ArrayList<>(1);

                for (DynamicObject finBill : entry.getValue()) {
                    long id = finBill.getLong("id");
                    String mainBillno = finBill.getString("billno");
                    int rowIndex = 1;
                    // 首行指定了预付款分录时按分录结算
                    boolean isMergeRows = finBill.getDynamicObjectCollection("preentry").get(0).getLong("y_billentryid") != 0 ? Boolean.TRUE : Boolean.FALSE;
                    if (isMergeRows) {
                        for (DynamicObject row : finBill.getDynamicObjectCollection("preentry")) {
                            long asstId = row.getLong("y_billid");
                            long asstEntryId = row.getLong("y_billentryid");
                            String asstBillno = row.getString("y_billno");
                            BigDecimal settleAmt = row.getBigDecimal("y_settleamt");
                            if (settleAmt.compareTo(BigDecimal.ZERO) == 0) {
                                continue;
                            }
                            // The remaining amount of the named payment entry is checked by
                            // absolute value. For example, with 500 available, a row settling 300
                            // leaves 200, and a second row on the same entry asking for 250
                            // throws.
                            BigDecimal canSettleAmt = asstUnsettleAmtMap.get(asstId).get(asstEntryId);
                            if (canSettleAmt.abs().compareTo(settleAmt.abs()) < 0) {
                                throw new KDBizException(String.format(ResManager.loadKDString("财务应付单%1$s第%2$s行关联的预付款单%3$s未结算金额不足，请修改。", "FinApBillSubmitOp_0", "fi-ap-opplugin", new Object[0]), mainBillno, rowIndex, asstBillno));
                            }
                            // 同一分录可能被多次使用，需要克隆
                            BillSettleVO tempVO = entryIdVOMap.get(asstEntryId).get(0);
                            BillSettleVO newVO = (BillSettleVO) tempVO.clone();
                            newVO.setEntryUnSettleAmt(settleAmt);
                            Map<String, Object> resultExtMap = new HashMap<>(1);
                            resultExtMap.put("billId", id);
                            resultExtMap.putAll(tempVO.getExtFields());
                            newVO.setExtFields(resultExtMap);
                            asstListVO.add(newVO);
                            // rowIndex counts the VOs built for this bill and is the row number
                            // reported in the shortfall message.
                            rowIndex++;
                            // 更新预付款金额
                            canSettleAmt = canSettleAmt.subtract(settleAmt);
                            asstUnsettleAmtMap.get(asstId).put(asstEntryId, canSettleAmt);
                        }
                    } else {
                        // Allocation mode: the organization's total remaining amount on the
                        // payment is checked first, then entries are consumed in the order in
                        // which the validator inserted them.
                        for (DynamicObject row : finBill.getDynamicObjectCollection("preentry")) {
                            // 未指定预付款分录时按组织在预付款分录间分摊
                            long asstId = row.getLong("y_billid");
                            String asstBillno = row.getString("y_billno");
                            BigDecimal settleAmt = row.getBigDecimal("y_settleamt");
                            if (settleAmt.compareTo(BigDecimal.ZERO) == 0) {
                                continue;
                            }
                            // 组织可分摊金额
                            Map<Long, BigDecimal> entryIdAmtMap = asstUnsettleAmtMap.get(asstId);
                            Map<Long, BigDecimal> orgIdAmtMap = asstOrgAmtMap.get(asstId);
                            BigDecimal canSettleAmt = orgIdAmtMap.get(orgId);
                            if (canSettleAmt.abs().compareTo(settleAmt.abs()) < 0) {
                                throw new KDBizException(String.format(ResManager.loadKDString("财务应付单%1$s第%2$s行关联的预付款单%3$s未结算金额不足，请修改。", "FinApBillSubmitOp_0", "fi-ap-opplugin", new Object[0]), mainBillno, rowIndex, asstBillno));
                            }
                            // 遍历预付款分录的金额,扣减这次要结算的金额，并且需要确保和公司对应上，如果剩余还没减完，则继续遍历下个分录
                            for (Map.Entry<Long, BigDecimal> entryIdAmt : entryIdAmtMap.entrySet()) {
                                // Entries of another organization and entries already at zero are
                                // skipped. Each entry yields one VO for either the whole remaining
                                // settle amount or the entry's full balance.
                                if (settleAmt.compareTo(BigDecimal.ZERO) == 0) {
                                    // 这次要结算的钱已经全部扣减完毕
                                    break;
                                }
                                long entryId = entryIdAmt.getKey();
                                BillSettleVO tempVO = entryIdVOMap.get(entryId).get(0);
                                long entryOrgId = tempVO.getOrgId();
                                if (entryOrgId != orgId) {
                                    // 公司不一致不能结算
                                    continue;
                                }
                                BigDecimal entryCanSettleAmt = entryIdAmt.getValue();
                                if (entryCanSettleAmt.compareTo(BigDecimal.ZERO) == 0) {
                                    continue;
                                }
                                // Example: entries A 100 and B 200 of the same organization, with
                                // a settle amount of 250. A gives a VO of 100 and drops to 0,
                                // leaving 150; B gives a VO of 150 and drops to 50.
                                if (settleAmt.abs().compareTo(entryCanSettleAmt.abs()) <= 0) {
                                    // 当前分录可结算金额足够
                                    BillSettleVO newVO = (BillSettleVO) tempVO.clone();
                                    newVO.setEntryUnSettleAmt(settleAmt);
                                    Map<String, Object> resultExtMap = new HashMap<>(1);
                                    resultExtMap.put("billId", id);
                                    resultExtMap.putAll(tempVO.getExtFields());
                                    newVO.setExtFields(resultExtMap);
                                    asstListVO.add(newVO);
                                    rowIndex++;
                                    // 更新预付款金额
                                    entryCanSettleAmt = entryCanSettleAmt.subtract(settleAmt);
                                    // setValue on the map entry writes the new balance back into
                                    // the shared map, so later rows and bills see the reduced
                                    // entry.
                                    entryIdAmt.setValue(entryCanSettleAmt);
                                    // 要结算的金额不大于当前分录的剩余金额，全部扣减
                                    settleAmt = BigDecimal.ZERO;
                                } else {
                                    // 当前分录全部结算
                                    BillSettleVO newVO = (BillSettleVO) tempVO.clone();
                                    newVO.setEntryUnSettleAmt(entryCanSettleAmt);
                                    Map<String, Object> resultExtMap = new HashMap<>(1);
                                    resultExtMap.put("billId", id);
                                    resultExtMap.putAll(tempVO.getExtFields());
                                    newVO.setExtFields(resultExtMap);
                                    asstListVO.add(newVO);
                                    rowIndex++;
                                    // 要结算的金额大于当前分录的剩余金额，先把当前分录扣完
                                    settleAmt = settleAmt.subtract(entryIdAmt.getValue());
                                    // 更新预付款金额
                                    entryIdAmt.setValue(BigDecimal.ZERO);
                                }
                            }
                            // 记录公司剩余可分摊金额
                            orgIdAmtMap.put(orgId, canSettleAmt.subtract(row.getBigDecimal("y_settleamt").subtract(settleAmt)));
                        }
                    }
                }

                // 存在预付款VO才进行结算
                if (ObjectUtils.isEmpty(asstListVO)) {
                    // When this organization's bills produced no VOs, the main bills are not
                    // loaded and no settle call is made.
                    continue;
                }

                // 生成这批应付单的主vo
                Set<Long> mainBillIds = entry.getValue().stream().map(t -> t.getLong("id")).collect(Collectors.toSet());
                // The main bills are reloaded from the database rather than taken from the
                // in-memory entities.
                DynamicObject[] mainArr = FinApBillHandleHelper.load(new QFilter[]{new QFilter("id", "in", mainBillIds)});
                // 已结算/未结算金额取已锁定/未锁定金额
                for (DynamicObject obj : mainArr) {
                    DynamicObjectCollection detailEntry = obj.getDynamicObjectCollection("detailentry");
                    for (DynamicObject row : detailEntry) {
                        row.set("settledamt", row.get("lockedamt"));
                        row.set("unsettleamt", row.get("unlockamt"));
                    }
                    DynamicObjectCollection planEntry = obj.getDynamicObjectCollection("planentity");
                    for (DynamicObject row : planEntry) {
                        row.set("plansettledamt", row.get("planlockedamt"));
                        row.set("unplansettleamt", row.get("unplanlockamt"));
                    }

                }
                List<BillSettleVO> mainListVO = FinApBillHandleHelper.getMainListVO(mainArr, scheme);
                // 扩展字段中记录单据id
                for (BillSettleVO settleVO : mainListVO) {
                    Map<String, Object> extFields = settleVO.getExtFields();
                    // Puts the main bill id under the same billId key that the auxiliary VOs
                    // carry, so the match service receives the bill id on both sides.
                    extFields.put("billId", settleVO.getId());
                    settleVO.setExtFields(extFields);
                }
                ApPaySettleService service = new ApPaySettleService();
                // Settles this organization's bills in one call, recorded as an auto settlement.
                service.settleByVO(mainListVO, asstListVO, scheme, SettleTypeEnum.AUTO.getValue());
            }
        }
    }

    // 出纳付款单结算前的数据校验
    private DynamicObject[] payValidateBeforeSettle(Set<Long> payIds, Map<Long, Map<Long, BigDecimal>> asstUnsettleAmtMap, Map<Long, Map<Long, BigDecimal>> asstOrgAmtMap, List<DynamicObject> settleByPreEntryBillList) {
        // Returns null when there are no ids. Otherwise the cashier payments are mutex-locked and
        // checked for unfinished transactions before they are loaded.
        if (ObjectUtils.isEmpty(payIds)) {
            return null;
        }
        // 锁定付款单的互斥
        CommonSettleServiceHelper.settleAddMutexCtrlInTX(payIds, "cas_paybill", true);
        // 校验付款单是否存在未完成的事务
        TxSettleServiceHelper.validatePayBillIsExistUnfinishedTx(payIds.stream().map(String::valueOf).collect(Collectors.toList()));
        DynamicObject[] assts = PayBillHandleHelper.loadPay(new QFilter[]{new QFilter("id", "in", payIds)});

        Set<Long> asstIds = new HashSet<>(payIds.size());
        for (DynamicObject asst : assts) {
            long id = asst.getLong("id");
            // 组织id->组织可分摊金额
            Map<Long, BigDecimal> orgUnSettleAmtMap = new HashMap<>(2);
            DynamicObjectCollection entry = asst.getDynamicObjectCollection("entry");
            Map<Long, BigDecimal> entryIdAmtMap = new LinkedHashMap<>(1);
            for (DynamicObject row : entry) {
                DynamicObject paymentType = row.getDynamicObject("e_paymenttype");
                long entryOrgId = row.getLong("settleorg.id");
                // Only entries whose payment type has ispartpayment set and biztype 202 count, and
                // entries with a zero unsettled amount are skipped. Amounts are summed per entry
                // settlement organization, while the entry map keeps load order for the allocation
                // loop.
                if (!ObjectUtils.isEmpty(paymentType) && paymentType.getBoolean("ispartpayment") && "202".equals(paymentType.getString("biztype"))) {
                    long entryId = row.getLong("id");
                    BigDecimal unSettleAmt = row.getBigDecimal("e_unsettledamt");
                    if (unSettleAmt.compareTo(BigDecimal.ZERO) == 0) {
                        continue;
                    }
                    entryIdAmtMap.put(entryId, unSettleAmt);
                    BigDecimal orgUnSettleAmt = orgUnSettleAmtMap.get(entryOrgId);
                    if (orgUnSettleAmt == null) {
                        orgUnSettleAmt = BigDecimal.ZERO;
                    }
                    orgUnSettleAmt = orgUnSettleAmt.add(unSettleAmt);
                    orgUnSettleAmtMap.put(entryOrgId, orgUnSettleAmt);
                }
            }
            // Every loaded payment gets both maps, even if none of its entries qualified.
            asstUnsettleAmtMap.put(id, entryIdAmtMap);
            asstOrgAmtMap.put(id, orgUnSettleAmtMap);
            asstIds.add(id);
        }

        // When fewer payments were loaded than requested, the first cas_paybill prepayment row
        // pointing to a missing one throws. For example, if ids 1 and 2 are requested and only 1
        // loads, any row with y_billid 2 fails the operation.
        if (ObjectUtils.isEmpty(assts) || payIds.size() != assts.length) {
            for (DynamicObject finBill : settleByPreEntryBillList) {
                DynamicObjectCollection preEntry = finBill.getDynamicObjectCollection("preentry");
                for (DynamicObject row : preEntry) {
                    long preBillId = row.getLong("y_billid");
                    String preBillType = row.getString("y_billtype");
                    if (!asstIds.contains(preBillId) && "cas_paybill".equals(preBillType)) {
                        throw new KDBizException(String.format(ResManager.loadKDString("财务应付单%1$s没有可参与结算的预付款单%2$s，请检查。", "FinApBillSubmitOp_1", "fi-ap-opplugin", new Object[0]), finBill.getString("billno"), row.getString("y_billno")));
                    }
                }
            }
        }

        return assts;
    }

    // AP付款单结算前的数据校验
    private DynamicObject[] paidValidateBeforeSettle(Set<Long> paidIds, Map<Long, Map<Long, BigDecimal>> asstUnsettleAmtMap, Map<Long, Map<Long, BigDecimal>> asstOrgAmtMap, List<DynamicObject> settleByPreEntryBillList) {
        // Returns null when there are no ids; otherwise the payment bills are mutex-locked before
        // loading. Unlike cashier payments, no unfinished-transaction check is made here.
        if (ObjectUtils.isEmpty(paidIds)) {
            return null;
        }
        // 锁定付款单的互斥
        CommonSettleServiceHelper.settleAddMutexCtrlInTX(paidIds, "ap_paidbill", true);
        DynamicObject[] assts = PayBillHandleHelper.loadPaid(new QFilter[]{new QFilter("id", "in", paidIds)});
        Set<Long> asstIds = new HashSet<>(paidIds.size());
        for (DynamicObject asst : assts) {
            long id = asst.getLong("id");
            DynamicObjectCollection entry = asst.getDynamicObjectCollection("entry");
            Map<Long, BigDecimal> entryIdAmtMap = new LinkedHashMap<>(1);
            // 按表头组织汇总可分摊金额
            Map<Long, BigDecimal> orgUnSettleAmtMap = new HashMap<>(2);
            BigDecimal orgUnSettleAmt = BigDecimal.ZERO;
            // Every entry with a non-zero unsettled amount counts, and the whole total is booked
            // under the bill's header organization instead of per entry.
            for (DynamicObject row : entry) {
                long entryId = row.getLong("id");
                BigDecimal unSettleAmt = row.getBigDecimal("e_unsettledamt");
                if (unSettleAmt.compareTo(BigDecimal.ZERO) == 0) {
                    continue;
                }
                entryIdAmtMap.put(entryId, unSettleAmt);
                orgUnSettleAmt = orgUnSettleAmt.add(unSettleAmt);
            }
            orgUnSettleAmtMap.put(asst.getLong("org.id"), orgUnSettleAmt);
            asstOrgAmtMap.put(id, orgUnSettleAmtMap);
            asstUnsettleAmtMap.put(id, entryIdAmtMap);
            asstIds.add(id);
        }

        // Same completeness check as for cashier payments, applied to ap_paidbill prepayment rows.
        if (ObjectUtils.isEmpty(assts) || paidIds.size() != assts.length) {
            for (DynamicObject finBill : settleByPreEntryBillList) {
                DynamicObjectCollection preEntry = finBill.getDynamicObjectCollection("preentry");
                for (DynamicObject row : preEntry) {
                    long preBillId = row.getLong("y_billid");
                    String preBillType = row.getString("y_billtype");
                    if (!asstIds.contains(preBillId) && "ap_paidbill".equals(preBillType)) {
                        throw new KDBizException(String.format(ResManager.loadKDString("财务应付单%1$s没有可参与结算的预付款单%2$s，请检查。", "FinApBillSubmitOp_1", "fi-ap-opplugin", new Object[0]), finBill.getString("billno"), row.getString("y_billno")));
                    }
                }
            }
        }

        return assts;
    }

    /**
     * 应付单抵扣状态同步到发票
     */
    private void updateInvoiceTexDeduction(DynamicObject[] entities) {
        // Only bills that have invoice rows are reloaded, with just the deduction flags and
        // invoice ids, so the save below writes only those fields.
        List<Long> finApBillIds = Arrays.stream(entities)
                .filter(bill -> !bill.getDynamicObjectCollection("inventry").isEmpty())
                .map(bill -> bill.getLong("id")).collect(Collectors.toList());
        if (finApBillIds.isEmpty()) {
            return;
        }
        DynamicObject[] finApBills = BusinessDataServiceHelper.load("ap_finapbill", "istaxdeduction,inventry.invid,inventry.i_istaxdeduction,inventry.i_serialno",
                new QFilter[]{new QFilter("id", "in", finApBillIds)});
        List<Long> invoiceIds = new ArrayList<>(64);
        // Invoice ids are read from the in-memory entities, and rows with a zero invid are
        // skipped.
        for (DynamicObject finApBill : entities) {
            DynamicObjectCollection invEntry = finApBill.getDynamicObjectCollection("inventry");
            for (DynamicObject invRow : invEntry) {
                long invid = invRow.getLong("invid");
                if (invid != 0) {
                    invoiceIds.add(invid);
                }
            }
        }
        if (invoiceIds.isEmpty()) {
            return;
        }
        DynamicObject[] invoiceBills = BusinessDataServiceHelper.load("ap_invoice", "id,istaxdeduction,serialno,invoiceno,invoicecode",
                new QFilter[]{new QFilter("id", "in", invoiceIds)});
        Map<Long, DynamicObject> invoiceMap = Arrays.stream(invoiceBills).collect(Collectors.toMap(e -> e.getLong("id"), e -> e));

        // 需要回写的发票
        List<DynamicObject> needUpdateInvoices = new ArrayList<>(64);
        // For each reloaded bill, each linked invoice whose deduction flag differs from the bill's
        // istaxdeduction is set to the bill's value, and the bill's invoice row flag is set too.
        for (DynamicObject finApBill : finApBills) {
            boolean isTaxDeduction = finApBill.getBoolean("istaxdeduction");
            DynamicObjectCollection invEntry = finApBill.getDynamicObjectCollection("inventry");
            for (DynamicObject invRow : invEntry) {
                DynamicObject invoice = invoiceMap.get(invRow.getLong("invid"));
                if (invoice != null && isTaxDeduction != invoice.getBoolean("istaxdeduction")) {
                    invoice.set("istaxdeduction", isTaxDeduction);
                    // 需要回写发票
                    needUpdateInvoices.add(invoice);
                    // 同步发票分录的抵扣标识
                    invRow.set("i_istaxdeduction", isTaxDeduction);
                }
            }
        }
        // Invoices and bills are written only when at least one flag changed, and only then is the
        // deduction update transaction registered.
        if (!needUpdateInvoices.isEmpty()) {
            SaveServiceHelper.update(needUpdateInvoices.toArray(new DynamicObject[0]));
            SaveServiceHelper.update(finApBills);
            updateTaxDeduction(needUpdateInvoices.toArray(new DynamicObject[0]));
        }
    }

    /**
     * 注册发票抵扣状态更新事务
     */
    private void updateTaxDeduction(DynamicObject[] invoices) {
        // Only invoices with a non-empty serialno are passed on; each is identified by its id and
        // by invoiceno joined to invoicecode with an underscore.
        if (ObjectUtils.isEmpty(invoices)) {
            return;
        }
        List<Object> invoiceIds = new ArrayList<>(64);
        List<Object> invNoAndCodes = new ArrayList<>(64);
        // 只处理有序列号的发票
        for (DynamicObject invoice : invoices) {
            if (!ObjectUtils.isEmpty(invoice.getString("serialno"))) {
                invoiceIds.add(invoice.getPkValue());
                invNoAndCodes.add(invoice.getString("invoiceno") + "_" + invoice.getString("invoicecode"));
            }
        }
        logger.info("updateTaxDeduction updateTaxDeduction invoiceIds : " + invoiceIds);
        if (ObjectUtils.isEmpty(invoiceIds)) {
            return;
        }
        CommonParam param = new CommonParam();
        param.put("invoiceIds", invoiceIds);
        // A new global id is generated for each call and used as the unique key of this
        // registration.
        param.put("uniquekey", DB.genGlobalLongId());
        param.put("invNoAndCodes", invNoAndCodes);
        param.put("operate", "finapsubmit");
        // Registers the ApUpdateTaxDeductionECService under ap_updatetaxdeduction with the
        // collected invoice ids, using the operate value finapsubmit.
        ECServiceHelper.beginAndRegisterWithBusInfo("ap_updatetaxdeduction", null,
                "fi", "ap", "ApUpdateTaxDeductionECService", param, "", invoiceIds);
    }

    /**
     * 保存费用申请单编号到应付单分录
     */
    private void saveExpenseFiled(DynamicObject[] entities, Map<Long, String> expenseFiledMap) {
        // Reloads the submitted bills with only the tag and material fields on their detail rows,
        // so the save writes back only those fields.
        Set<Long> billIdSet = Arrays.stream(entities)
                .map(t -> t.getLong("id"))
                .collect(Collectors.toSet());
        DynamicObject[] apBills = BusinessDataServiceHelper.load("ap_finapbill",
                "detailentry.e_expensebillids_tag,detailentry.material",
                new QFilter[]{new QFilter("id", "in", billIdSet)});
        for (DynamicObject apBill : apBills) {
            DynamicObjectCollection entrys = apBill.getDynamicObjectCollection("detailentry");
            for (DynamicObject entry : entrys) {
                // The tag is looked up by detail entry id; a row with no key in the map is set to
                // null.
                entry.set("e_expensebillids_tag", expenseFiledMap.get(entry.getLong("id")));
            }
        }
        SaveServiceHelper.save(apBills);
    }
}
