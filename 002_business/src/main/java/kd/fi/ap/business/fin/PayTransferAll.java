/*
 * Builds accounts-payable transfer bills from a transfer request and ties each new bill back to
 * the source payable bills it draws on. initParams sets the entity and field keys used everywhere
 * else. fillDetailEntry, fillHead and fillPlanEntry fill one new bill's amounts.
 * postProcessTransferBill then sets suppliers, invoice type, payment plan rows and the head due
 * date. disposeSrcBills locks the source bills, checks them and writes back to them. Without
 * material settlement, plan rows are rebuilt per source bill and split dimension and then allotted
 * against source plan rows' unlocked amounts, using a per-instance map of each source bill's
 * settle version.
 */
package kd.fi.ap.business.fin;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.CloneUtils;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.arapcommon.helper.ArApHelper;
import kd.fi.arapcommon.helper.ArApTransferHelper;
import kd.fi.arapcommon.helper.PushApSetSupplierFiledHelper;
import kd.fi.arapcommon.service.fin.TransferAllService;
import kd.fi.arapcommon.service.helper.CommonSettleServiceHelper;
import kd.fi.arapcommon.service.helper.FinApBillHandleHelper;
import kd.fi.arapcommon.service.plan.split.PlanSplitAndBuilder;
import kd.fi.arapcommon.service.plan.split.PlanSplitService;
import kd.fi.arapcommon.service.plan.split.entity.DetailGroupData;
import kd.fi.arapcommon.service.plan.split.entity.PlanRowData;
import kd.fi.arapcommon.service.settle.SettleVersionServiceHelper;
import kd.fi.arapcommon.service.writeback.helper.ApTransferWBFinBillServiceHelper;
import kd.fi.arapcommon.util.EmptyUtils;

/**
 * Payable variant of TransferAllService; every bill and field key it reads through inherited
 * fields is set in initParams.
 */
public class PayTransferAll extends TransferAllService {

    public PayTransferAll(DynamicObject transferInfo) {
        super(transferInfo);
    }

    // 源单ID→是否老版本结算
    private final Map<Long, Boolean> srcBillIdToSettleVersion = new HashMap<>(8);

    @Override
    protected void initParams() {
        // These keys name the payable bill entity and the detail and plan collections, so every
        // later get or set on those collections depends on them.
        super.finBillKey = "ap_finapbill";
        super.ruleId = "1352921980365449216";
        super.finDetailEntryKey = "detailentry";
        super.finPlanEntryKey = "planentity";
        super.finDetailEntryUnLockKey = "unlockamt";
        super.finHeadPriceTaxTotalLocalKey = "pricetaxtotalbase";
        super.finHeadDueDate = "duedate";
        // Maps a group name to a set of field names; fillHead reads the sets under "head" and
        // "detailentry".
        super.extendFields = ArApTransferHelper.getTransferExtendFields("ap_transferall"); // 需要复制的扩展字段
        // True only when the organisation's AP settle parameter equals 1; postProcessTransferBill
        // uses it to choose between PlanSplitAndBuilder and allotting against source plan rows.
        super.isMaterialSettle = ArApHelper.getApSettleParam(transferInfo.getLong("org.id")) == 1;
    }

    @Override
    protected void fillHead(DynamicObject transferBill, DynamicObject transferTagInfo, BigDecimal priceTaxTotal, BigDecimal amount) {
        // Dates, currencies and exchange data come from the transfer page (transferInfo), while
        // counterparty, bank, payment property and remark come from the per-target row
        // transferTagInfo.
        DynamicObject transferPageInfo = this.transferInfo;
        // 单据头
        transferBill.set("asstacttype", transferPageInfo.getString("head_asstacttype"));
        transferBill.set("asstact", transferTagInfo.getDynamicObject("t_asstact"));
        transferBill.set("asstactname", transferTagInfo.getString("t_asstact.name"));
        transferBill.set("payeebanknum", transferTagInfo.getString("t_payeebanknum"));
        transferBill.set("bebank", transferTagInfo.getDynamicObject("t_bebank"));
        transferBill.set("bizdate", transferPageInfo.getDate("transdate"));
        transferBill.set("duedate", transferPageInfo.getDate("duedate"));
        transferBill.set("currency", transferPageInfo.getDynamicObject("fincurrency"));
        transferBill.set("basecurrency", transferPageInfo.getDynamicObject("basecurrency"));
        transferBill.set("exratetable", transferPageInfo.getDynamicObject("exratetable"));
        transferBill.set("exratedate", transferPageInfo.getDate("exratedate"));
        transferBill.set("exchangerate", transferPageInfo.getBigDecimal("head_exchangerate"));
        transferBill.set("quotation", transferPageInfo.getString("quotation"));
        transferBill.set("payproperty", transferTagInfo.getDynamicObject("t_payproperty"));
        transferBill.set("remark", transferTagInfo.getString("remark"));
        transferBill.set("istanspay", Boolean.TRUE);

        // 付款条件
        DynamicObject payCond = transferTagInfo.getDynamicObject("paycond");
        if (!ObjectUtils.isEmpty(payCond)) {
            Long payCondId = payCond.getLong("id");
            // Reloads the condition by ID from the cache, so the bill holds the full
            // bd_paycondition record rather than the reference taken from the target row.
            payCond = BusinessDataServiceHelper.loadSingleFromCache(payCondId, "bd_paycondition");
            transferBill.set("paycond", payCond);
        }
        // 结算方式
        if (!ObjectUtils.isEmpty(transferTagInfo.getDynamicObject("settlementtype"))) {
            transferBill.set("settlementtype", transferTagInfo.getDynamicObject("settlementtype"));
        }
        // 采购组织(purorg)
        if (!ObjectUtils.isEmpty(transferTagInfo.getDynamicObject("purorg"))) {
            transferBill.set("purorg", transferTagInfo.getDynamicObject("purorg"));
        }
        // 采购员(purchaser)
        if (!ObjectUtils.isEmpty(transferTagInfo.getDynamicObject("purchaser"))) {
            transferBill.set("purchaser", transferTagInfo.getDynamicObject("purchaser"));
        }
        // 采购部门(purdept)
        if (!ObjectUtils.isEmpty(transferTagInfo.getDynamicObject("purdept"))) {
            transferBill.set("purdept", transferTagInfo.getDynamicObject("purdept"));
        }
        // 计算税额
        BigDecimal transferTax = priceTaxTotal.subtract(amount).setScale(currencyPrecison, RoundingMode.HALF_UP);
        BigDecimal transferBillPriceTaxTotalBase = BigDecimal.ZERO;
        BigDecimal transferBillAmountBase = BigDecimal.ZERO;
        BigDecimal transferBillTaxLocAmt = BigDecimal.ZERO;
        // 聚合计算单据头的本位币值
        DynamicObjectCollection detailEntries = transferBill.getDynamicObjectCollection(finDetailEntryKey);
        for (DynamicObject detailEntry : detailEntries) {
            transferBillPriceTaxTotalBase = transferBillPriceTaxTotalBase.add(detailEntry.getBigDecimal("e_pricetaxtotalbase"));
            transferBillAmountBase = transferBillAmountBase.add(detailEntry.getBigDecimal("e_amountbase"));
            transferBillTaxLocAmt = transferBillTaxLocAmt.add(detailEntry.getBigDecimal("e_taxlocalamt"));
        }

        transferBill.set("tax", transferTax);
        transferBill.set("taxlocamt", transferBillTaxLocAmt);
        transferBill.set("amount", amount);
        transferBill.set("amountbase", transferBillAmountBase);
        transferBill.set("pricetaxtotal", priceTaxTotal);
        transferBill.set("pricetaxtotalbase", transferBillPriceTaxTotalBase); //直接取分录的合计
        // A new bill has nothing settled or invoiced yet, so the unsettled and uninvoiced amounts
        // start at the full price-tax total.
        transferBill.set("unsettleamount", priceTaxTotal);
        transferBill.set("unsettleamountbase", transferBillPriceTaxTotalBase);
        transferBill.set("uninvoicedamt", priceTaxTotal);
        // 扩展标签
        Set<String> headExtendFields = extendFields.get("head");
        // Head extension fields are copied from the transfer page; null values are skipped so the
        // bill keeps its defaults.
        for (String headExtendField : headExtendFields) {
            Object headExtendValue = transferInfo.get(headExtendField);
            if (headExtendValue != null) {
                transferBill.set(headExtendField, headExtendValue);
            }
        }

        // 明细扩展字段
        Set<String> detailExtendFields = extendFields.get("detailentry");
        // Fields listed under "detailentry" are read from the target row and set on the bill
        // object itself, again skipping nulls.
        for (String detailExtendField : detailExtendFields) {
            Object headExtendValue = transferTagInfo.get(detailExtendField);
            if (headExtendValue != null) {
                transferBill.set(detailExtendField, headExtendValue);
            }
        }
    }

    @Override
    protected void fillDetailEntry(DynamicObject detailEntry, BigDecimal detailEntryPriceTaxTotal, BigDecimal detailEntryAmount) {
        // 明细税额
        BigDecimal detailEntryTax = detailEntryPriceTaxTotal.subtract(detailEntryAmount).setScale(currencyPrecison, RoundingMode.HALF_UP);
        // Base values are converted with the shared exchange rate and rounded to local currency
        // precision.
        BigDecimal detailEntryPriceTaxTotalBase = getLocalAmt(detailEntryPriceTaxTotal, exchange, localCurrencyPrecison);
        // 汇率折算后的本位币部分
        BigDecimal detailEntryAmountBase = getLocalAmt(detailEntryAmount, exchange, localCurrencyPrecison);
        // 本位币价税差额
        BigDecimal detailEntryTaxLocAmt = detailEntryPriceTaxTotalBase.subtract(detailEntryAmountBase);

        BigDecimal qty = detailEntry.getBigDecimal("quantity");
        // A zero quantity is treated as one so the divisions below cannot fail; the unit prices
        // then equal the line totals.
        if (BigDecimal.ZERO.compareTo(qty) == 0) {
            qty = BigDecimal.ONE;
        }
        // 计算不含税单价
        BigDecimal price = detailEntryAmount.divide(qty, 10, RoundingMode.HALF_UP);
        // 计算含税单价
        BigDecimal pricetax = detailEntryPriceTaxTotal.divide(qty, 10, RoundingMode.HALF_UP);

        detailEntry.set("price", price);
        detailEntry.set("pricetax", pricetax);
        detailEntry.set("actprice", price);
        detailEntry.set("actpricetax", pricetax);
        // 赋初值
        detailEntry.set("discountmode", "NULL");
        detailEntry.set("discountrate", BigDecimal.ZERO);
        detailEntry.set("discountamount", BigDecimal.ZERO);
        detailEntry.set("discountlocalamt", BigDecimal.ZERO);
        detailEntry.set("unverifyquantity", BigDecimal.ZERO);
        detailEntry.set("verifyquantity", BigDecimal.ZERO);
        detailEntry.set("e_unverifyamount", BigDecimal.ZERO);
        detailEntry.set("verifyamount", BigDecimal.ZERO);

        detailEntry.set("e_tax", detailEntryTax);
        detailEntry.set("e_taxlocalamt", detailEntryTaxLocAmt);
        detailEntry.set("e_amount", detailEntryAmount);
        detailEntry.set("e_amountbase", detailEntryAmountBase);
        detailEntry.set("e_pricetaxtotal", detailEntryPriceTaxTotal);
        detailEntry.set("e_pricetaxtotalbase", detailEntryPriceTaxTotalBase);
        // Unsettled, uninvoiced and unlocked amounts start at the full line price-tax total.
        // unlockamt is the field named by finDetailEntryUnLockKey.
        detailEntry.set("unsettleamt", detailEntryPriceTaxTotal);
        detailEntry.set("unsettleamtbase", detailEntryPriceTaxTotalBase);
        detailEntry.set("e_uninvoicedamt", detailEntryPriceTaxTotal);
        detailEntry.set("unlockamt", detailEntryPriceTaxTotal);
    }

    @Override
    protected void fillPlanEntry(DynamicObject transferBill, DynamicObject planEntry ,
                                 BigDecimal transferBillPriceTaxTotal, BigDecimal transferBillPriceTaxTotalLocal,
                                 Date dueDate) {
        // Fills a plan row covering the whole bill with the given due date and the bill's
        // settlement type. When material settlement is off, splitPlanEntryBySrcIdAndDimensionId
        // clears and rebuilds these rows.
        planEntry.set("planduedate", dueDate);
        planEntry.set("plansettletype", transferBill.get("settlementtype"));
        planEntry.set("planpricetax", transferBillPriceTaxTotal);
        planEntry.set("planpricetaxloc", transferBillPriceTaxTotalLocal);
        planEntry.set("unplansettleamt", transferBillPriceTaxTotal);
        planEntry.set("unplansettlelocamt", transferBillPriceTaxTotalLocal);
        planEntry.set("unplanlockamt", transferBillPriceTaxTotal);
        planEntry.set("e_freezestate", "unfreeze");
    }

    @Override
    protected void postProcessTransferBill(List<Long> transferFromIds, List<DynamicObject> transferBills) {

        // 获取所有生成单据的往来单位信息
        List<DynamicObject> asstacts = transferBills.stream().map(transferBill -> transferBill.getDynamicObject("asstact")).collect(Collectors.toList());
        Map<Long, Map<String, Object>> asstactInfoMap = getAsstactInfo(asstacts);
        // 设置收款供应商及开票、送货供应商
        for (DynamicObject transferBill : transferBills) {
            long asstactId = transferBill.getLong("asstact.id");
            Map<String, Object> asstactInfo = asstactInfoMap.get(asstactId);
            if (asstactInfo != null) {
                // 设置收款供应商
                Object recSupplierid = asstactInfo.get("receivingsupplierid");
                // Without a receiving supplier, the bill's detail entries are also left untouched,
                // because continue skips the rest of this iteration.
                if (EmptyUtils.isEmpty(recSupplierid)) {
                    continue;
                }
                transferBill.set("receivingsupplierid", recSupplierid);
                // 根据职能设置分录
                DynamicObjectCollection entryColls = transferBill.getDynamicObjectCollection("detailentry");
                if (entryColls != null && entryColls.size() > 0) {
                    String bizFunction = asstactInfo.get("bizfunction").toString();
                    for (DynamicObject entry : entryColls) {
                        // The invoice supplier is set only when the bizfunction text contains "1";
                        // the delivery supplier is set on every line.
                        if (bizFunction.contains("1")) {
                            entry.set("e_invoicesupplierid", asstactInfo.get("e_invoicesupplierid"));
                        }
                        entry.set("e_deliversupplierid", asstactInfo.get("e_deliversupplierid"));
                    }
                }
            }
        }

        // 补充发票类型
        PushApSetSupplierFiledHelper.setInvoiceType(transferBills.toArray(new DynamicObject[0]), true);

        // 启用物料结算，则重新拆分计划
        if (this.isMaterialSettle) {
            // With material settlement, the helper rebuilds the plan rows. Otherwise plan rows are
            // allotted against the source bills' plan rows, which also fills
            // srcBillIdToSettleVersion.
            PlanSplitAndBuilder.splitAndBuild(transferBills.toArray(new DynamicObject[0]));
        } else {
            // 否则，消耗金额关联源单
            setSrcIdAndEntryIdForPlanSettle(transferFromIds, transferBills);
        }
        // Runs after plan rows are final, because the head due date is derived from the plan due
        // dates.
        for (DynamicObject transferBill : transferBills) {
            // 设置单据头到期日
            setHeadDueDate(transferBill);
        }
    }

    @Override
    protected void disposeSrcBills(List<Long> transferFromIds, List<DynamicObject> transferBills) {
        // 源单加锁
        CommonSettleServiceHelper.settleAddMutexCtrlInTX(new HashSet<>(transferFromIds), "ap_finapbill", false);
        String selectors = String.join(",", FinApBillHandleHelper.getLockWBSelector());
        // Loads the source bills with the fields the write-back helper selects.
        DynamicObject[] srcFinBills = BusinessDataServiceHelper.load(
                this.finBillKey,
                String.join(",", selectors),
                new QFilter[]{new QFilter("id", "in", transferFromIds)});

        //  转付金额超出源单未锁定金额，报错
        validateSrcLockedAmtOver(srcFinBills, transferBills);

        // 走解锁、回写操作
        ApTransferWBFinBillServiceHelper.directWriteBack(srcFinBills, transferBills); // 这里的单据需要有明细内容，供源单去使用
    }


    /**
     * 校验转付金额不能超过源单分录的未锁定金额
     * @param sourceBills  源单
     */
    private void validateSrcLockedAmtOver(DynamicObject[] sourceBills, List<DynamicObject> transferBills) {

        // Maps each source detail entry ID to its current unlocked amount.
        Map<Long, BigDecimal> srcEntryIdToUnLockAmt = new HashMap<>(sourceBills.length);
        for (DynamicObject sourceBill : sourceBills) {
            DynamicObjectCollection detailEntries = sourceBill.getDynamicObjectCollection("detailentry");
            for (DynamicObject detailEntry : detailEntries) {
                srcEntryIdToUnLockAmt.put(detailEntry.getLong("id"), detailEntry.getBigDecimal("unlockamt"));
            }
        }
        // 源单分录本次需转的金额
        Map<Long, BigDecimal> transferSrcEntryIdToNeedWBAmt = new HashMap<>(transferBills.size());
        // Sums the transfer price-tax total per source entry, so several transfer lines drawn from
        // one source line are checked together.
        for (DynamicObject transferBill : transferBills) {
            DynamicObjectCollection detailEntries = transferBill.getDynamicObjectCollection("detailentry");
            for (DynamicObject detailEntry : detailEntries) {
                long srcEntryId = detailEntry.getLong("e_sourcebillentryid");
                BigDecimal detailEntryPriceTaxTotal = detailEntry.getBigDecimal("e_pricetaxtotal");
                // For example, two transfer lines of 60 and 50 from one source line add up to 110.
                transferSrcEntryIdToNeedWBAmt.merge(srcEntryId, detailEntryPriceTaxTotal, BigDecimal::add);
            }
        }

        for (Map.Entry<Long, BigDecimal> entrySet : transferSrcEntryIdToNeedWBAmt.entrySet()) {
            Long srcEntryId = entrySet.getKey();
            BigDecimal needWBAmt = entrySet.getValue();
            BigDecimal unLockAmt = srcEntryIdToUnLockAmt.get(srcEntryId);
            // Compares absolute values, so negative bills are checked the same way. With the 110
            // above and an unlocked 100, this throws. Source entries missing from the loaded bills
            // are not checked.
            if (unLockAmt != null && needWBAmt.abs().compareTo(unLockAmt.abs()) > 0) {
                throw new KDBizException(ResManager.loadKDString("转付单的应付金额超过了源单的未锁定金额，请检查。",
                        "FinApTransferServiceImpl_13", "fi-ap-mservice", new Object[0]));
            }
        }
    }

    /**
     * 计划结算消耗源单未锁定金额
     */
    private void setSrcIdAndEntryIdForPlanSettle(List<Long> transferFromIds, List<DynamicObject> transferBills) {

        // Loads only the fields the plan allotment needs: unlocked plan amounts, plan due dates,
        // split dimensions and the settle version.
        DynamicObject[] srcFinBills = BusinessDataServiceHelper.load(
                this.finBillKey,
                String.join(",", "id,org,unplanlockamt,planduedate,e_splitdimensionid,p_splitdimensionid,settleversion"),
                new QFilter[]{new QFilter("id", "in", new HashSet<>(transferFromIds))});
        // Keyed by source bill ID; setSrcIdAndEntryId reads each source's plan rows through this
        // map.
        Map<Long, DynamicObject> srcFinBillMap = new HashMap<>(srcFinBills.length);
        // 源单明细分录ID → 拆分维度ID
        Map<Long, Integer> srcEntryIdToDimensionId = new HashMap<>(8);
        for (DynamicObject srcFinBill : srcFinBills) {
            srcFinBillMap.put(srcFinBill.getLong("id"), srcFinBill);
            DynamicObjectCollection detailEntries = srcFinBill.getDynamicObjectCollection(this.finDetailEntryKey);
            for (DynamicObject detailEntry : detailEntries) {
                srcEntryIdToDimensionId.put(detailEntry.getLong("id"), detailEntry.getInt("e_splitdimensionid"));
            }
            // 记录源单是老版本还是新版本
            srcBillIdToSettleVersion.put(srcFinBill.getLong("id"), SettleVersionServiceHelper.isOldVersion(srcFinBill));
        }
        // 给转付单的明细维度ID字段赋值
        for (DynamicObject transferBill : transferBills) {
            DynamicObjectCollection detailEntries = transferBill.getDynamicObjectCollection(this.finDetailEntryKey);
            for (DynamicObject detailEntry : detailEntries) {
                long srcEntryId = detailEntry.getLong("e_sourcebillentryid");
                // Copies the source line's split dimension onto the transfer line so the plan
                // split can group by it. It is null when the source entry was not loaded.
                detailEntry.set("e_splitdimensionid", srcEntryIdToDimensionId.get(srcEntryId));
            }
        }

        // 按源单ID和拆分维度ID重建付款计划行
        splitPlanEntryBySrcIdAndDimensionId(transferBills);

        // 按源单ID和未锁定金额创建付款计划行，同时设置源单ID和源单分录ID
        setSrcIdAndEntryId(transferBills, srcFinBillMap);

        // 重新编排计划行和明细的拆分维度ID，使两者对应
        reSetSplitDimensionId(transferBills);

        // 设置单据头到期日
        for (DynamicObject transferBill : transferBills) {
            // Recomputes the head due date from the new plan rows.
            setHeadDueDate(transferBill);
        }
    }

    /**
     * 按源单ID和拆分维度ID重建付款计划行
     */
    private void splitPlanEntryBySrcIdAndDimensionId(List<DynamicObject> transferBills) {
        // Maps each detail grouping field to the plan field that receives its value.
        Map<String, String> dimensionMappings = new HashMap<>(2);
        List<String> dimensions = new ArrayList<>(2);
        dimensionMappings.put("e_sourcebillid", "p_sourcebillid");
        dimensionMappings.put("e_splitdimensionid", "p_splitdimensionid");
        dimensionMappings.put("corebillid", "plancorebillid");
        dimensionMappings.put("corebillno", "plancorebillno");
        // The four detail fields whose combined values define one plan group.
        dimensions.add("e_sourcebillid");
        dimensions.add("e_splitdimensionid");
        dimensions.add("corebillid");
        dimensions.add("corebillno");
        for (DynamicObject transferBill : transferBills) {
            // Groups this bill's detail entries by the listed dimensions. Each PlanRowData returns
            // a group's totals, its due date and its rate.
            PlanSplitService splitService = new PlanSplitService(transferBill, dimensions);
            List<PlanRowData> planRowDatas = splitService.execute();

            DynamicObjectCollection planEntries = transferBill.getDynamicObjectCollection(finPlanEntryKey);
            // Existing plan rows are dropped, and one row per group is added with seq numbered
            // from 1.
            planEntries.clear();
            DynamicObject settlementType = transferBill.getDynamicObject("settlementtype");
            for (int i = 0; i < planRowDatas.size(); i++) {
                PlanRowData planRowData = planRowDatas.get(i);
                DetailGroupData groupData = planRowData.getGroupData();
                Map<String, Object> dimensionMap = groupData.getDimensionMap();
                DynamicObject planEntry = new DynamicObject(planEntries.getDynamicObjectType());
                planEntry.set("seq", i + 1);
                for (Map.Entry<String, String> dimensionMapping : dimensionMappings.entrySet()) {
                    String detailKey = dimensionMapping.getKey();
                    String planKey = dimensionMapping.getValue();
                    Object dimensionValue = dimensionMap.get(detailKey);
                    // Each group's dimension value is written under the plan-side key, e.g.
                    // e_sourcebillid into p_sourcebillid.
                    planEntry.set(planKey, dimensionValue);
                }
                BigDecimal priceTaxTotal = groupData.getPriceTaxTotal();
                planEntry.set("planpricetax", priceTaxTotal);
                // The unlocked and unsettled amounts of a fresh row equal its group total.
                planEntry.set("unplanlockamt", priceTaxTotal);
                planEntry.set("unplansettleamt", priceTaxTotal);
                BigDecimal priceTaxTotalLocal = groupData.getPriceTaxTotalLocal();
                planEntry.set("planpricetaxloc", priceTaxTotalLocal);
                planEntry.set("unplansettlelocamt", priceTaxTotalLocal);
                planEntry.set("planduedate", planRowData.getDueDate());
                planEntry.set("plansettletype", settlementType);
                planEntry.set("e_freezestate", "unfreeze");
                planEntry.set("p_payrate", planRowData.getRate());
                planEntries.add(planEntry);
            }
        }
    }




    /**
     * 根据源单的未锁定金额填充付款计划行
     */
    private void setSrcIdAndEntryId(List<DynamicObject> transferBills, Map<Long, DynamicObject> srcFinBillMap) {
        for (DynamicObject transferBill : transferBills) {

            // New rows from every plan row of the bill are gathered in one list, with seqCount
            // running across them, and then replace the old rows.
            DynamicObjectCollection transferPlanEntries = transferBill.getDynamicObjectCollection("planentity");
            List<DynamicObject> newPlanEntries = new ArrayList<>(transferPlanEntries.size());
            int seqCount = 0;
            // Each split row starts as a copy of the transfer plan row, so fields not set below
            // are kept.
            CloneUtils clone = new CloneUtils(true, true);
            for (DynamicObject transferPlanEntry : transferPlanEntries) {
                BigDecimal planEntryPriceTaxTotal = transferPlanEntry.getBigDecimal("planpricetax");
                // Zero-amount plan rows are dropped and produce no split rows.
                if (planEntryPriceTaxTotal.compareTo(BigDecimal.ZERO) == 0) {
                    continue;
                }
                BigDecimal planEntryPriceTaxLocalTotal = transferPlanEntry.getBigDecimal("planpricetaxloc");  // 计划本位币
                BigDecimal planPayRate = transferPlanEntry.getBigDecimal("p_payrate");
                BigDecimal remainAmt = planEntryPriceTaxTotal; // 剩余金额
                BigDecimal remainLocalAmt = BigDecimal.ZERO;
                BigDecimal remainRate = BigDecimal.ZERO;
                long srcBillId = transferPlanEntry.getLong("p_sourcebillid");
                // Source plan rows of the bill named by p_sourcebillid are consumed in their
                // stored order.
                DynamicObject sourceBill = srcFinBillMap.get(srcBillId);
                DynamicObjectCollection sourcePlanEntries = sourceBill.getDynamicObjectCollection("planentity");
                for (DynamicObject sourcePlanEntry : sourcePlanEntries) {

                    // 若源单为新版本结算，则只处理相同维度的计划
                    Boolean isOldVersion = srcBillIdToSettleVersion.get(srcBillId);
                    // For new-version sources, only source plan rows with the same split dimension
                    // are used; old-version sources allow any plan row of the bill.
                    if (!isOldVersion) {
                        int srcPlanSplitDimensionId = sourcePlanEntry.getInt("p_splitdimensionid");
                        int transferPlanSplitDimensionId = transferPlanEntry.getInt("p_splitdimensionid");
                        if (srcPlanSplitDimensionId != transferPlanSplitDimensionId) {
                            continue;
                        }
                    }

                    BigDecimal planUnLockAmt = sourcePlanEntry.getBigDecimal("unplanlockamt");
                    if (planUnLockAmt.compareTo(BigDecimal.ZERO) == 0) {
                        continue;
                    }
                    DynamicObject planEntry = (DynamicObject) clone.clone(transferPlanEntry);
                    // Takes the smaller of the remaining amount and the source row's unlocked
                    // amount, compared by absolute value.
                    BigDecimal curEntryAmt = remainAmt.abs().compareTo(planUnLockAmt.abs()) > 0 ? planUnLockAmt : remainAmt;
                    BigDecimal curEntryLocalAmt = getLocalAmt(curEntryAmt, exchange, localCurrencyPrecison);
                    seqCount++;
                    planEntry.set("seq", seqCount);
                    planEntry.set("planpricetax", curEntryAmt);
                    planEntry.set("planpricetaxloc", curEntryLocalAmt);
                    planEntry.set("unplansettleamt", curEntryAmt);
                    planEntry.set("unplansettlelocamt", curEntryLocalAmt);
                    planEntry.set("unplanlockamt", curEntryAmt);
                    planEntry.set("planduedate", transferInfo.getDate("duedate") == null ? sourcePlanEntry.get("planduedate") : transferInfo.getDate("duedate"));
                    planEntry.set("plansettletype", transferBill.get("settlementtype"));
                    planEntry.set("e_freezestate", "unfreeze");
                    // The pay rate is proportional to the share of the plan row, rounded to 2
                    // decimals. For a 100 row at rate 100, a 60 portion gets 60.00.
                    BigDecimal payRate = curEntryAmt.multiply(planPayRate).divide(planEntryPriceTaxTotal, 2, RoundingMode.HALF_UP); //付款比例
                    planEntry.set("p_payrate", payRate);
                    planEntry.set("p_sourcebillid", srcBillId);
                    planEntry.set("p_sourcebillentryid", sourcePlanEntry.getLong("id"));
                    if (curEntryAmt.signum() != 0) {
                        newPlanEntries.add(planEntry);
                    }
                    remainAmt = remainAmt.subtract(curEntryAmt);
                    // 设置源单未锁定金额
                    sourcePlanEntry.set("unplanlockamt", planUnLockAmt.subtract(curEntryAmt));
                    // Once the plan row is fully covered, the last split row takes the remaining
                    // base amount and rate, so the split rows sum exactly to the originals. For
                    // plan 100, base 700 and rate 100, with source rows of 60 and 80 unlocked, the
                    // rows are 60/420/60 and 40/280/40.
                    if (remainAmt.compareTo(BigDecimal.ZERO) == 0) {
                        // 最后一行用差额调整本位币金额和付款比例
                        curEntryLocalAmt = planEntryPriceTaxLocalTotal.subtract(remainLocalAmt);
                        planEntry.set("planpricetaxloc", curEntryLocalAmt);
                        planEntry.set("unplansettlelocamt", curEntryLocalAmt);
                        planEntry.set("p_payrate", planPayRate.subtract(remainRate));
                        break;
                    }
                    // Running totals of base amount and rate used by the final adjustment above.
                    remainLocalAmt = remainLocalAmt.add(curEntryLocalAmt);
                    remainRate = remainRate.add(payRate);
                }
            }
            transferPlanEntries.clear();
            transferPlanEntries.addAll(newPlanEntries);
        }
    }

    /**
     * 重新计算和填充明细和计划行的拆分维度ID
     */
    private void reSetSplitDimensionId(List<DynamicObject> transferBills) {
        for (DynamicObject transferBill : transferBills) {
            DynamicObjectCollection detailEntries = transferBill.getDynamicObjectCollection("detailentry");
            DynamicObjectCollection planEntries = transferBill.getDynamicObjectCollection("planentity");
            // New dimension IDs are numbered per bill from 0, in order of first appearance among
            // the plan rows.
            int splitDimensionIdIndex = 0;
            // 源单ID_拆分维度ID → 新拆分维度ID
            Map<String, Integer> planSrcIdToSplitDimensionId = new HashMap<>(8);
            for (DynamicObject planEntry : planEntries) {

                long srcBillId = planEntry.getLong("p_sourcebillid");
                // 判断源单是否为老版本结算,若源单为老版本则按源单ID合并拆分维度
                Boolean isOldVersion = srcBillIdToSettleVersion.get(srcBillId);
                String key;
                // For old-version sources, all rows of one source bill share one key and so one
                // dimension ID.
                if (isOldVersion) {
                    key = String.valueOf(srcBillId);
                } else {
                    int planSplitDimensionId = planEntry.getInt("p_splitdimensionid");
                    key = srcBillId + "_" + planSplitDimensionId;
                }
                Integer newSplitDimensionId = planSrcIdToSplitDimensionId.get(key);
                if (newSplitDimensionId == null) {
                    // For example, plan keys 11_3, 11_3 and 12_0 become 0, 0 and 1.
                    planSrcIdToSplitDimensionId.put(key, splitDimensionIdIndex);
                    planEntry.set("p_splitdimensionid", splitDimensionIdIndex);
                    splitDimensionIdIndex++;
                } else {
                    planEntry.set("p_splitdimensionid", newSplitDimensionId);
                }

            }

            for (DynamicObject detailEntry : detailEntries) {

                long srcBillId = detailEntry.getLong("e_sourcebillid");
                // 判断源单是否为老版本结算,若源单为老版本则按源单ID合并拆分维度
                Boolean isOldVersion = srcBillIdToSettleVersion.get(srcBillId);
                String key;
                if (isOldVersion) {
                    key = String.valueOf(srcBillId);
                } else {
                    int detailOldSplitDimensionId = detailEntry.getInt("e_splitdimensionid");
                    key = srcBillId + "_" + detailOldSplitDimensionId;
                }
                // Detail lines are looked up by the same key, so each gets the ID of its matching
                // plan rows. A line whose key no plan row produced gets null.
                detailEntry.set("e_splitdimensionid", planSrcIdToSplitDimensionId.get(key));
            }
        }

    }

    /**
     * 设置单据头的最大到期日
     */
    private void setHeadDueDate(DynamicObject finApBill) {
        // 单据头到期日为付款计划行的最大到期日
        Date planMaxDuedate = finApBill.getDate("duedate");
        DynamicObjectCollection planEntries = finApBill.getDynamicObjectCollection("planentity");

        for (DynamicObject planEntry : planEntries) {
            Date planEntryDueDate = planEntry.getDate("planduedate");
            // With no head date yet, the first plan row's date is taken as it is, even if that
            // date is null.
            if (planMaxDuedate == null) {
                planMaxDuedate = planEntryDueDate;
                continue;
            }
            if (planEntryDueDate != null) {
                // Null plan dates are ignored; a later plan date replaces the current maximum.
                planMaxDuedate = planEntryDueDate.after(planMaxDuedate) ? planEntryDueDate : planMaxDuedate;
            }
        }
        finApBill.set("duedate", planMaxDuedate);
    }
}
