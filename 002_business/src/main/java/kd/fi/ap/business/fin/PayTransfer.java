/*
 * Builds new payable bills from a transfer request by pushing the source payable bills through a
 * conversion rule, then replacing the pushed header, detail rows and plan rows with the
 * transferred quantities and amounts. The two public entry points call initTransferArgs first,
 * because it sets isPlanSettle, ruleId, finApEntryMap and srcBillIdToSettleVersion, which
 * transfer, addDetailNewEntryRow and reSetSplitDimensionId then read. Each bill goes through
 * createFinBill, addDetailNewEntryRow per transfer row, calculate, plan rows (built from transfer
 * plan rows or regenerated), setHeadDueDate, and in plan-settle mode reSetSplitDimensionId
 * followed by reSetPlanEntryLocalAmt. A separate path, dispose, moves transferred amounts from
 * unlocked to locked on the source bills. getAsstactInfo collects bank, payment-condition and
 * settlement-type data per counterparty.
 */
package kd.fi.ap.business.fin;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.script.annotations.KSMethod;
import kd.bos.script.annotations.KSObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.arapcommon.enums.DiscountModeEnum;
import kd.fi.arapcommon.dev.beanfactory.Scope;
import kd.fi.arapcommon.dev.beanfactory.Service;
import kd.fi.arapcommon.helper.ArApHelper;
import kd.fi.arapcommon.helper.ArApTransferHelper;
import kd.fi.arapcommon.helper.BOTPHelper;
import kd.fi.arapcommon.helper.SystemParameterHelper;
import kd.fi.arapcommon.helper.UnitConvertHelper;
import kd.fi.arapcommon.service.plan.split.PlanSplitAndBuilder;
import kd.fi.arapcommon.service.settle.SettleVersionServiceHelper;
import kd.fi.arapcommon.util.EmptyUtils;

/**
 * Prototype scope gives each caller its own instance, so the per-call state held in the fields
 * below is not shared between callers.
 */
@KSObject
@Service(scope = Scope.Prototype)
public class PayTransfer {

    private final static Log logger = LogFactory.getLog(PayTransfer.class);

    // 转应付单规则ID
    private String ruleId = "707702118542230528";

    /**
     * Read once per call from the organisation's system parameter in initTransferArgs; when true,
     * detail and plan rows are built fresh from the transfer rows instead of matched against rows
     * the push produced.
     */
    private boolean isPlanSettle;

    /**
     * Source payable detail rows keyed by entry id, filled by initTransferArgs only in plan-settle
     * mode; addDetailNewEntryRow copies the carried fields from here.
     */
    private final Map<Long, DynamicObject> finApEntryMap = new HashMap<>(32);

    /**
     * Source bill id to "is old settle version"; reSetSplitDimensionId unboxes these values, so
     * every source bill id found on the plan and detail rows must have an entry or the unboxing
     * throws NullPointerException.
     */
    private final Map<Long, Boolean> srcBillIdToSettleVersion = new HashMap<>(8);

    @KSMethod
    public DynamicObject transferSummly(DynamicObject transferInfo) {

        // 初始化转换参数
        initTransferArgs(transferInfo);

        DynamicObjectCollection transferDetailEntry = transferInfo.getDynamicObjectCollection("entry");
        DynamicObjectCollection transferPlanEntry = transferInfo.getDynamicObjectCollection("planentry");

        DynamicObject transferBill = transfer(transferInfo, transferDetailEntry, transferPlanEntry, Boolean.TRUE);

        // 启用计划结算时，重设拆分维ID
        if (isPlanSettle) {
            // The split dimension ids must be renumbered before local amounts are spread, because
            // reSetPlanEntryLocalAmt groups rows by the new ids.
            reSetSplitDimensionId(transferBill);
            reSetPlanEntryLocalAmt(transferBill);
        }
        return transferBill;
    }

    @KSMethod
    public List<DynamicObject> transferDispersedly(DynamicObject transferInfo) {

        // 初始化转换参数
        initTransferArgs(transferInfo);

        DynamicObjectCollection entry = transferInfo.getDynamicObjectCollection("entry");
        DynamicObjectCollection planEntry = transferInfo.getDynamicObjectCollection("planentry");

        // 按源单ID进行分组
        Map<Long, List<DynamicObject>> groupByDetailEntry = entry.stream()
                .collect(Collectors.groupingBy(row -> Long.parseLong(row.getString("finbillid"))));
        Map<Long, List<DynamicObject>> groupByPlanEntry =
                planEntry.stream().collect(Collectors.groupingBy(row -> row.getLong("p_billid")));

        // 按源单分开执行转单
        List<DynamicObject> finBills = new ArrayList<>(32);
        // The loop is driven by detail groups only, so a plan group whose source bill has no
        // detail rows produces no bill.
        for (Map.Entry<Long, List<DynamicObject>> entrySet : groupByDetailEntry.entrySet()) {
            Long srcBillId = entrySet.getKey();
            DynamicObject transferBill =
                    transfer(transferInfo, entrySet.getValue(), groupByPlanEntry.get(srcBillId), Boolean.FALSE);

            // 启用计划结算时，重设拆分维ID
            if (isPlanSettle) {
                // Renumbering runs on each bill separately, so ids restart from 0 in every bill.
                reSetSplitDimensionId(transferBill);
                reSetPlanEntryLocalAmt(transferBill);
            }
            finBills.add(transferBill);
        }
        return finBills;
    }

    /**
     * 转生成单的核心处理逻辑
     *
     * @param transferInfo 付款单信息对象
     * @param transferDetailEntry 应付单分录信息
     * @param transferPlanEntry 应付单结算计划信息
     * @return 应付单数据对象
     */
    private DynamicObject transfer(DynamicObject transferInfo, List<DynamicObject> transferDetailEntry,
                                   List<DynamicObject> transferPlanEntry, Boolean isSummly) {

        // 获取付款单中所有的源单ID，并通过BOTP下推生成目标单
        Set<Long> srcIds = new HashSet<>();

        // In dispersed mode the group lists are non-empty by construction, so get(0) yields the
        // group's single source bill id; the plan list is used in plan-settle mode and the detail
        // list otherwise.
        if (Boolean.TRUE.equals(isSummly)) {
            DynamicObjectCollection allTransferInfoEntry = transferInfo.getDynamicObjectCollection("entry");
            if (!ObjectUtils.isEmpty(allTransferInfoEntry)) {
                for (DynamicObject transferRow : allTransferInfoEntry) {
                    long srcbillId = transferRow.getLong("finbillid");
                    srcIds.add(srcbillId);
                }
            }
        } else {
            if (isPlanSettle) {
                srcIds.add(transferPlanEntry.get(0).getLong("p_billid"));
            } else {
                srcIds.add(transferDetailEntry.get(0).getLong("finbillid"));
            }

        }

        // The push uses the instance's current ruleId, which initTransferArgs may have switched
        // for plan settlement; the message string is passed to the helper for its failure case.
        List<DynamicObject> tarBills = BOTPHelper.push("ap_finapbill", "ap_finapbill", ruleId,
                new ArrayList<>(srcIds), ResManager.loadKDString("财务应付“按行转付”失败。", "PayTransfer_1", "fi-ap-business", new Object[0]));

        // Only the first pushed bill is filled in; the remaining steps all work on it.
        DynamicObject finBill = tarBills.get(0);

        // 将付款单携带的扩展字段值，设置到应付单上
        // 扩展字段值：(单头/分录/计划)
        Map<String, Set<String>> extendFieldMap = ArApTransferHelper.getTransferExtendFields("transferpaybill");

        // 将付款单单头的部分字段值，设置到应付单的单头
        createFinBill(transferInfo, finBill, transferDetailEntry, extendFieldMap);

        // 根据付款单分录选择需要处理的应付单分录
        DynamicObjectCollection detailCollection = new DynamicObjectCollection();
        // A transfer row that finds no target row is simply not added, so the bill ends up with
        // one detail row per matched transfer row.
        for (DynamicObject transferDetailRow : transferDetailEntry) {
            addDetailNewEntryRow(finBill, transferDetailRow, detailCollection, extendFieldMap);
        }
        // Replacing the collection drops every pushed row that no transfer row picked.
        finBill.set("detailentry", detailCollection);
        // 计算分录的合计字段的值，添加到应付单的单头
        calculate(finBill);

        // 如果是计划结算则重设计划行
        if (isPlanSettle) {
            DynamicObjectCollection planCollection = new DynamicObjectCollection();
            for (DynamicObject transferPlan : transferPlanEntry) {
                // 根据“付款单结算计划分录”选择对应的应付单结算计划分录
                addPlanNewEntryRow(finBill, transferPlan, planCollection, extendFieldMap);
            }
            // Only pushed plan rows that matched a transfer plan row survive; the rest are
            // discarded with the old collection.
            finBill.set("planentity", planCollection);
        } else {
            // 向新的应付单中添加结算计划
            addPlanEntry(finBill);
        }

        // 重新计算应付单单头到期日:取结算计划中的最晚的到期日
        setHeadDueDate(finBill);

        return finBill;
    }

    /**
     * 向新的应付单中添加结算计划：负责在转生成应付单时，保留付款金额的结算计划
     *
     * @param finApBill 新应付单数据对象
     * @param transferPlan 付款单的结算计划行
     */
    private void addPlanNewEntryRow(DynamicObject finApBill, DynamicObject transferPlan,
                                    DynamicObjectCollection planCollection, Map<String, Set<String>> extendFieldMap) {

        DynamicObjectCollection newPlanEntity = finApBill.getDynamicObjectCollection("planentity");
        // 获取付款单的单据头部
        DynamicObject transferInfo = (DynamicObject) transferPlan.getParent();

        // Default of 2 decimal places applies when the bill has no base currency; otherwise the
        // currency's amount precision is used.
        int precision = 2;
        DynamicObject currency = finApBill.getDynamicObject("basecurrency");
        if (currency != null) {
            precision = currency.getInt("amtprecision");
        }
        BigDecimal exchangeRate = transferInfo.getBigDecimal("head_exchangerate");
        String quotation = transferInfo.getString("quotation");
        Date dueDate = transferInfo.getDate("duedate");

        // 汇率为0则默认为直接汇率
        if (exchangeRate.compareTo(BigDecimal.ZERO) == 0) {
            // Forcing quotation "0" sends a zero rate down the multiply branch, so local amounts
            // become 0 instead of dividing by zero.
            quotation = "0";
        }

        // 获取结算计划的扩展字段值：(付款单带出的字段)
        Set<String> planExtendFields = extendFieldMap.get("planentity");

        // Several pushed rows may share the same source plan id; each of them is filled and added.
        for (DynamicObject transPlanNewRow : newPlanEntity) {
            // 此处应该取源单计划行ID
            long pSrcBillPlanId = transPlanNewRow.getLong("p_sourcebillentryid");
            if (transferPlan.getLong("p_entryid") != pSrcBillPlanId) {
                continue;
            }
            BigDecimal pPriceTaxTotal = transferPlan.getBigDecimal("p_transpricetaxtotal");
            BigDecimal pPriceTaxTotalBase = BigDecimal.ZERO;
            // Quotation "1" divides by the rate, any other value multiplies, both rounded half-up
            // to the currency precision; for 100 at rate 7 with quotation "0" the local amount is
            // 700.00, and at rate 0.5 with quotation "1" it is 200.00.
            if ("1".equals(quotation)) {
                pPriceTaxTotalBase = pPriceTaxTotal.divide(exchangeRate, precision, RoundingMode.HALF_UP);
            } else {
                pPriceTaxTotalBase = pPriceTaxTotal.multiply(exchangeRate).setScale(precision, RoundingMode.HALF_UP);
            }
            transPlanNewRow.set("planpricetax", pPriceTaxTotal);
            transPlanNewRow.set("planpricetaxloc", pPriceTaxTotalBase);
            // Unlocked and unsettled amounts start equal to the planned amount because nothing on
            // the new plan row has been locked or settled yet.
            transPlanNewRow.set("unplanlockamt", pPriceTaxTotal);
            transPlanNewRow.set("unplansettleamt", pPriceTaxTotal);
            transPlanNewRow.set("unplansettlelocamt", pPriceTaxTotalBase);
            // This is the transfer's split dimension id; reSetSplitDimensionId later renumbers it
            // per bill.
            transPlanNewRow.set("p_splitdimensionid", transferPlan.getInt("p_splitdimensionid"));

            transPlanNewRow.set("p_payrate", transferPlan.get("p_payrate"));
            // 结算计划扩展字段赋值
            // 当付款单结转到新的应付单时，部分字段进行特殊处理
            for (String planExtendField : planExtendFields) {
                // 计划金额和未锁定金额已在上面设置，不需要从付款单结算计划转写
                if ("planpricetax".equals(planExtendField) || "unplanlockamt".equals(planExtendField)) {
                    // Skipped so the extend loop cannot overwrite the amounts just set from the
                    // transferred total.
                    continue;
                }

                Object planExtendValue = transferPlan.get(planExtendField);
                // 付款单单头到期日不为空时取单头到期日，否则取付款单结算计划的到期日
                if ("planduedate".equals(planExtendField)) {
                    // A due date on the transfer header takes priority over the per-plan due date.
                    transPlanNewRow.set("planduedate", dueDate == null ? planExtendValue : dueDate);
                    continue;
                }
                // Empty extend values leave whatever the push or the lines above put on the row.
                if (!ObjectUtils.isEmpty(planExtendValue)) {
                    transPlanNewRow.set(planExtendField, planExtendValue);
                }
            }
            planCollection.add(transPlanNewRow);
        }
    }

    /**
     * Renumbers split dimension ids from 0 in plan row order. Old-version source bills get one id
     * per bill; newer ones get one id per bill plus original id. For new-version plan rows
     * (A,5),(A,5),(A,7),(B,5) the ids become 0,0,1,2; if both bills are old version they become
     * 0,0,0,1. Detail rows then take the id mapped from the same key; a detail key with no plan
     * row gets null.
     */
    private void reSetSplitDimensionId(DynamicObject transferBill) {
        // 重设生成应付单的 计划分录&结算明细分录 拆分维字段ID
        // 拆分维ID设置规则 取源单ID(旧版本)或源单ID+原拆分维ID 为主键 映射一个递增的ID值
        DynamicObjectCollection detailEntries = transferBill.getDynamicObjectCollection("detailentry");
        DynamicObjectCollection planEntries = transferBill.getDynamicObjectCollection("planentity");

        int splitDimensionIdIndex = 0;
        Map<String, Integer> planSrcIdToSplitDimensionId = new HashMap<>(8);
        for (DynamicObject planEntry : planEntries) {

            long srcBillId = planEntry.getLong("p_sourcebillid");
            Boolean isOldVersion = srcBillIdToSettleVersion.get(srcBillId);

            String key;
            if (isOldVersion) {
                key = String.valueOf(srcBillId);
            } else {
                int planSplitDimensionId = planEntry.getInt("p_splitdimensionid");

                key = srcBillId + "_" + planSplitDimensionId;
            }

            Integer newSplitDimensionId = planSrcIdToSplitDimensionId.get(key);
            if (newSplitDimensionId == null) {
                // A key seen for the first time takes the next counter value; repeats reuse the
                // stored one, keeping rows of one dimension together.
                planSrcIdToSplitDimensionId.put(key, splitDimensionIdIndex);
                planEntry.set("p_splitdimensionid", splitDimensionIdIndex);
                splitDimensionIdIndex++;
            } else {
                planEntry.set("p_splitdimensionid", newSplitDimensionId);
            }
        }

        for (DynamicObject detailEntry : detailEntries) {

            long srcBillId = detailEntry.getLong("e_sourcebillid");
            Boolean isOldVersion = srcBillIdToSettleVersion.get(srcBillId);

            String key;
            if (isOldVersion) {
                key = String.valueOf(srcBillId);
            } else {
                int detailOldSplitDimensionId = detailEntry.getInt("e_splitdimensionid");
                key = srcBillId + "_" + detailOldSplitDimensionId;
            }

            // Uses the map built from plan rows, so detail and plan rows of the same source
            // dimension end up with the same new id.
            detailEntry.set("e_splitdimensionid", planSrcIdToSplitDimensionId.get(key));
        }
    }

    /**
     * Sums detail local amounts per split id, then makes each group of plan rows add up to that
     * sum by keeping the earlier rows' local amounts and giving the last row the remainder. For a
     * detail total of 100.00 and three plan rows of 33.33 each, the last row becomes 100.00 -
     * 66.66 = 33.34.
     */
    private void reSetPlanEntryLocalAmt(DynamicObject transferBill) {
        // 计算本币金额
        // 相同拆分维下对应多个计划时, 前n-1条计划的值按计划所带的值维持不变，
        // 第n条的计划本币含税总价=结算分录本币含税总价-前n-1条计划本币含税总计
        // 保证同源单同拆分维的计划的本位币含税总价之和=结算分录的本位币含税总价
        // 组装结算分录<拆分维,本币含税总价>
        DynamicObjectCollection detailEntries = transferBill.getDynamicObjectCollection("detailentry");
        Map<Integer, BigDecimal> detailEntrySplitDimensionIdToLocalAmt = new HashMap<>(8);
        for (DynamicObject detailEntry : detailEntries) {
            int splitdimensionId = detailEntry.getInt("e_splitdimensionid");
            BigDecimal localAmt = detailEntry.getBigDecimal("e_pricetaxtotalbase");
            // merge adds each row's local amount to the running sum for its split id, so several
            // detail rows per dimension are combined.
            detailEntrySplitDimensionIdToLocalAmt.merge(splitdimensionId, localAmt, BigDecimal::add);
        }

        // 组装结计划分录<拆分维，计划分录集合>
        DynamicObjectCollection planEntries = transferBill.getDynamicObjectCollection("planentity");
        Map<Integer, List<DynamicObject>> planEntrySplitDimensionIdToEntries = new HashMap<>(8);
        for (DynamicObject planEntry : planEntries) {
            int planSplitDimensionId = planEntry.getInt("p_splitdimensionid");
            List<DynamicObject> remainPlanEntries = planEntrySplitDimensionIdToEntries.get(planSplitDimensionId);
            if (remainPlanEntries == null) {
                remainPlanEntries = new ArrayList<>(1);
                remainPlanEntries.add(planEntry);
                planEntrySplitDimensionIdToEntries.put(planSplitDimensionId, remainPlanEntries);
            } else {
                remainPlanEntries.add(planEntry);
            }
        }

        // 将结算分录拆分维对应的本币总价按本规则分摊到对应拆分维的相关计划上
        for (Map.Entry<Integer, BigDecimal> entrySet : detailEntrySplitDimensionIdToLocalAmt.entrySet()) {
            Integer key = entrySet.getKey();
            BigDecimal value = entrySet.getValue();
            // 取当前拆分维度对应的计划集合
            List<DynamicObject> remainPlanEntries = planEntrySplitDimensionIdToEntries.get(key);
            BigDecimal remainPlanEntryLocalAmtTotal = BigDecimal.ZERO;
            int count = 0;
            for (DynamicObject remainPlanEntry : remainPlanEntries) {
                count++;
                // The last row of the group takes the remainder; with a single plan row this is
                // the whole detail total.
                if (count == remainPlanEntries.size()) {
                    BigDecimal localAmt = value.subtract(remainPlanEntryLocalAmtTotal);
                    remainPlanEntry.set("planpricetaxloc", localAmt);
                    // Unsettled local amount is set to the same value so the last row stays fully
                    // unsettled.
                    remainPlanEntry.set("unplansettlelocamt", localAmt);
                } else {
                    remainPlanEntryLocalAmtTotal = remainPlanEntryLocalAmtTotal.add(
                            remainPlanEntry.getBigDecimal("planpricetaxloc"));
                }
            }
        }
    }

    /**
     * 取应付单计划行的到期日最大的一行，取这一行的到期日为应付单的单据到期日
     *
     * @param finApBill 新应付单数据对象
     */
    private void setHeadDueDate(DynamicObject finApBill) {

        // Starts from the header due date set by createFinBill, so the result is never earlier
        // than that date when it is present.
        Date planMaxDuedate = finApBill.getDate("duedate");
        DynamicObjectCollection planEntries = finApBill.getDynamicObjectCollection("planentity");
        for (DynamicObject planEntry : planEntries) {
            Date planEntryDueDate = planEntry.getDate("planduedate");
            // Null plan dates are ignored unless the running value is itself null; with a header
            // of the 10th and plans on the 5th and 20th, the header becomes the 20th.
            if (planMaxDuedate == null) {
                planMaxDuedate = planEntryDueDate;
            } else if (planEntryDueDate != null) {
                planMaxDuedate = planEntryDueDate.after(planMaxDuedate) ? planEntryDueDate : planMaxDuedate;
            }
        }
        finApBill.set("duedate", planMaxDuedate);
    }

    /**
     * 根据付款单分录选择需要处理的应付单分录
     *
     * @param finapbill 新应付单数据对象
     * @param transferEntryRow 付款单分录行
     */
    private void addDetailNewEntryRow(DynamicObject finapbill, DynamicObject transferEntryRow,
                                      DynamicObjectCollection dynamicObjectCollection,
                                      Map<String, Set<String>> extendFieldMap) {

        // 根据“付款单应付分录”选择对应的“应付单分录”
        DynamicObject transferBillNewEntryRow = null;
        // In plan-settle mode a new row is added to this pushed collection; transfer later
        // replaces the whole collection, so only rows also added to dynamicObjectCollection
        // survive.
        DynamicObjectCollection newFinBillEntry = finapbill.getDynamicObjectCollection("detailentry");

        // 单行分录转单逻辑
        if (!isPlanSettle) {
            // Matches by the first link record's source entry id, compared as strings with
            // finentryid; pushed rows without link records are never matched.
            for (DynamicObject detailRow : newFinBillEntry) {
                DynamicObjectCollection entryLk = detailRow.getDynamicObjectCollection("detailentry_lk");
                if (!entryLk.isEmpty()) {
                    // 关联关系生成的应付分录行
                    String sBillEntryId = entryLk.get(0).getString("detailentry_lk_sid");
                    if (sBillEntryId.equals(transferEntryRow.getString("finentryid"))) {
                        transferBillNewEntryRow = detailRow;
                        break;
                    }
                }
            }
        } else {
            // 计划结算转单
            transferBillNewEntryRow = newFinBillEntry.addNew();
            Long srcEntryId = Long.valueOf(transferEntryRow.getString("finentryid"));
            DynamicObject srcDetail = finApEntryMap.get(srcEntryId);
            if (srcDetail == null) {
                // When the source detail was not loaded the new row is abandoned here and
                // disappears when transfer replaces detailentry.
                return;
            }

            // 带 “应付分录“结算字段
            Set<String> carryFieldByPlan = getCarryFieldByPlan();
            for (String fieldName : carryFieldByPlan) {
                transferBillNewEntryRow.set(fieldName, srcDetail.get(fieldName));
            }
            // Base-unit quantity is the source quantity times its conversion rate; later code
            // recomputes it from the transferred quantity.
            transferBillNewEntryRow.set("e_baseunitqty",
                    srcDetail.getBigDecimal("quantity").multiply(srcDetail.getBigDecimal("e_unitconvertrate")));
            transferBillNewEntryRow.set("e_sourcebillid", transferEntryRow.getLong("finbillid"));
            transferBillNewEntryRow.set("e_sourcebillentryid", srcEntryId);
            // Keeps the transfer's own split dimension id so reSetSplitDimensionId can pair this
            // row with its plan rows.
            transferBillNewEntryRow.set("e_splitdimensionid", transferEntryRow.getInt("e_splitdimensionid"));
        }

        // 未匹配到对应的应付分录 跳过
        if (transferBillNewEntryRow == null) {
            return;
        }

        // 获取付款单的单据头部
        DynamicObject transferInfo = (DynamicObject) transferEntryRow.getParent();

        int precision = 2;
        DynamicObject currency = finapbill.getDynamicObject("basecurrency");
        if (currency != null) {
            precision = currency.getInt("amtprecision");
        }

        Set<String> materialExtendFields = extendFieldMap.get("detailentry");

        BigDecimal priceTaxTotal = transferEntryRow.getBigDecimal("transpricetaxtotal");
        BigDecimal quantity = transferEntryRow.getBigDecimal("transqty");
        BigDecimal apAmount = transferEntryRow.getBigDecimal("transamount");
        // Tax-inclusive unit price is total over quantity to 10 places, or 0 when quantity is null
        // or zero; 113 over 2 gives 56.5.
        BigDecimal taxUnitPrice = (quantity == null || quantity.compareTo(BigDecimal.ZERO) == 0) ? BigDecimal.ZERO
                : priceTaxTotal.divide(quantity, 10, RoundingMode.HALF_UP);

        ArApHelper.setFieldValue(transferBillNewEntryRow, "e_tax", transferEntryRow.get("transtax"));
        ArApHelper.setFieldValue(transferBillNewEntryRow, "discountmode", DiscountModeEnum.NULL.getValue());
        ArApHelper.setFieldValue(transferBillNewEntryRow, "discountrate", BigDecimal.ZERO);
        ArApHelper.setFieldValue(transferBillNewEntryRow, "e_sourcebillentryid",
                transferEntryRow.get("finentryid"));
        ArApHelper.setFieldValue(transferBillNewEntryRow, "e_sourcebillid", transferEntryRow.get("finbillid"));
        ArApHelper.setFieldValue(transferBillNewEntryRow, "quantity", quantity);
        DynamicObject taxrate = transferEntryRow.getDynamicObject("taxrateid");
        if (!ObjectUtils.isEmpty(taxrate)) {
            // Reloads the tax rate from cache by its primary key to read its numeric taxrate
            // value, which the referenced object may not carry.
            taxrate = BusinessDataServiceHelper.loadSingleFromCache(taxrate.getPkValue(),
                    taxrate.getDynamicObjectType().getName(), "taxrate");
            ArApHelper.setFieldValue(transferBillNewEntryRow, "taxrate", taxrate.get("taxrate"));
            transferBillNewEntryRow.set("taxrateid", taxrate);
        }
        // The raw transferred quantity, possibly null, has already been written; from here on null
        // is treated as zero for the later calculations.
        if (quantity == null) {
            quantity = BigDecimal.ZERO;
        }
        // Conversion rate: a non-zero rate already on the row is kept; otherwise it is looked up
        // from the material's measure unit to its base unit, with the base unit standing in when
        // no measure unit is set, and 1 is used when the lookup returns null or there is no
        // material.
        BigDecimal covertRate = transferBillNewEntryRow.getBigDecimal("e_unitconvertrate");
        DynamicObject material = transferBillNewEntryRow.getDynamicObject("material");
        DynamicObject measureUnit = transferBillNewEntryRow.getDynamicObject("measureunit");
        DynamicObject baseUnit = null;
        if (!ObjectUtils.isEmpty(material)) {
            baseUnit = material.getDynamicObject("baseunit");
            ArApHelper.setFieldValue(transferBillNewEntryRow, "e_baseunit", baseUnit);
            measureUnit = measureUnit == null ? baseUnit : measureUnit;
            if (covertRate == null || covertRate.compareTo(BigDecimal.ZERO) == 0) {
                covertRate = UnitConvertHelper.getUnitRateConv(material.getLong("id"), measureUnit.getLong("id"),
                        baseUnit.getLong("id"));
                covertRate = covertRate == null ? BigDecimal.ONE : covertRate;
            }
        } else {
            if (covertRate == null || covertRate.compareTo(BigDecimal.ZERO) == 0) {
                covertRate = BigDecimal.ONE;
            }
        }

        // Writes the rate only when the field is empty, so a rate carried from the source row is
        // not replaced.
        if (EmptyUtils.isEmpty(transferBillNewEntryRow.getBigDecimal("e_unitconvertrate"))) {
            ArApHelper.setFieldValue(transferBillNewEntryRow, "e_unitconvertrate", covertRate);
        }
        ArApHelper.setFieldValue(transferBillNewEntryRow, "e_baseunitqty",
                UnitConvertHelper.getBaseunitqty(quantity, covertRate, baseUnit));
        ArApHelper.setFieldValue(transferBillNewEntryRow, "unlockamt", priceTaxTotal);
        ArApHelper.setFieldValue(transferBillNewEntryRow, "unsettleamt", priceTaxTotal);
        ArApHelper.setFieldValue(transferBillNewEntryRow, "pricetax", taxUnitPrice);
        // Net unit price is amount over quantity to 10 places, or 0 for zero quantity.
        BigDecimal price = quantity.compareTo(BigDecimal.ZERO) == 0 ? BigDecimal.ZERO
                : apAmount.divide(quantity, 10, RoundingMode.HALF_UP);
        ArApHelper.setFieldValue(transferBillNewEntryRow, "price", price);
        ArApHelper.setFieldValue(transferBillNewEntryRow, "actprice", price);
        ArApHelper.setFieldValue(transferBillNewEntryRow, "actpricetax", taxUnitPrice);
        ArApHelper.setFieldValue(transferBillNewEntryRow, "e_pricetaxtotal", priceTaxTotal);
        ArApHelper.setFieldValue(transferBillNewEntryRow, "e_uninvoicedamt", priceTaxTotal);
        ArApHelper.setFieldValue(transferBillNewEntryRow, "discountamount", BigDecimal.ZERO);
        ArApHelper.setFieldValue(transferBillNewEntryRow, "e_amount", apAmount);
        ArApHelper.setFieldValue(transferBillNewEntryRow, "discountlocalamt", BigDecimal.ZERO);

        BigDecimal exchangeRate = transferInfo.getBigDecimal("head_exchangerate");
        String quotation = transferInfo.getString("quotation");

        // 汇率为0则默认为直接汇率
        if (exchangeRate.compareTo(BigDecimal.ZERO) == 0) {
            // Same zero-rate rule as for plan rows: the multiply branch yields zeros instead of a
            // division by zero.
            quotation = "0";
        }
        BigDecimal e_pricetaxtotalbase = BigDecimal.ZERO;
        BigDecimal e_amountbase = BigDecimal.ZERO;
        BigDecimal unsettleamtbase = BigDecimal.ZERO;
        BigDecimal e_taxlocalamt = BigDecimal.ZERO;

        // All three local amounts use the same quotation rule and precision.
        if ("1".equals(quotation)) {
            e_amountbase = apAmount.divide(exchangeRate, precision, RoundingMode.HALF_UP);
            e_pricetaxtotalbase = transferBillNewEntryRow.getBigDecimal("e_pricetaxtotal").divide(exchangeRate,
                    precision, RoundingMode.HALF_UP);
            unsettleamtbase = transferBillNewEntryRow.getBigDecimal("unsettleamt").divide(exchangeRate, precision,
                    RoundingMode.HALF_UP);
        } else {
            e_amountbase = apAmount.multiply(exchangeRate).setScale(precision, RoundingMode.HALF_UP);
            e_pricetaxtotalbase = transferBillNewEntryRow.getBigDecimal("e_pricetaxtotal").multiply(exchangeRate)
                    .setScale(precision, RoundingMode.HALF_UP);
            unsettleamtbase = transferBillNewEntryRow.getBigDecimal("unsettleamt").multiply(exchangeRate)
                    .setScale(precision, RoundingMode.HALF_UP);
        }
        // Local tax is the difference of the two rounded local totals, not the converted tax, so
        // local net plus tax always equals the local total; at rate 7, 100 net and 113 total give
        // 700.00, 791.00 and tax 91.00.
        e_taxlocalamt = e_pricetaxtotalbase.subtract(e_amountbase);
        ArApHelper.setFieldValue(transferBillNewEntryRow, "e_amountbase", e_amountbase);
        ArApHelper.setFieldValue(transferBillNewEntryRow, "e_pricetaxtotalbase", e_pricetaxtotalbase);
        ArApHelper.setFieldValue(transferBillNewEntryRow, "unsettleamtbase", unsettleamtbase);
        ArApHelper.setFieldValue(transferBillNewEntryRow, "e_taxlocalamt", e_taxlocalamt);

        // Extend fields are applied last, so a non-empty value here replaces any amount or unit
        // computed above for the same field.
        for (String materialExtendField : materialExtendFields) {
            Object materialExtendValue = transferEntryRow.get(materialExtendField);
            if (!ObjectUtils.isEmpty(materialExtendValue)) {
                transferBillNewEntryRow.set(materialExtendField, materialExtendValue);
            }
        }

        // Only rows that reached this point are added to the list that becomes the bill's
        // detailentry.
        dynamicObjectCollection.add(transferBillNewEntryRow);
    }

    /**
     * 将付款单单头的部分字段值，设置到应付单的单头
     *
     * @param transpayInfo 付款单单头
     * @param finapbill 应付单单头
     */
    private void createFinBill(DynamicObject transpayInfo, DynamicObject finapbill, List<DynamicObject> transferEntry,
                               Map<String, Set<String>> extendFieldMap) {

        finapbill.set("sourcebilltype", "ap_finapbill");
        ArApHelper.setFieldValue(finapbill, "istanspay", Boolean.TRUE);
        ArApHelper.setFieldValue(finapbill, "bizdate", transpayInfo.getDate("transdate"));
        ArApHelper.setFieldValue(finapbill, "duedate", transpayInfo.getDate("duedate"));
        finapbill.set("exratetable", transpayInfo.getDynamicObject("exratetable"));
        ArApHelper.setFieldValue(finapbill, "exratedate", transpayInfo.get("exratedate"));
        ArApHelper.setFieldValue(finapbill, "quotation", transpayInfo.getString("quotation"));
        ArApHelper.setFieldValue(finapbill, "exchangerate", transpayInfo.getBigDecimal("head_exchangerate"));
        ArApHelper.setFieldValue(finapbill, "settlestatus", "unsettle");
        ArApHelper.setFieldValue(finapbill, "verifystatus", "10");
        ArApHelper.setFieldValue(finapbill, "asstacttype", transpayInfo.get("asstacttype"));
        finapbill.set("asstact", transpayInfo.getDynamicObject("asstact"));
        finapbill.set("currency", transpayInfo.getDynamicObject("fincurrency"));
        // The counterparty must be set on the transfer; its name is read without a null check.
        ArApHelper.setFieldValue(finapbill, "asstactname", transpayInfo.getDynamicObject("asstact").get("name"));
        ArApHelper.setFieldValue(finapbill, "sourcebilltype", "ap_finapbill");
        ArApHelper.setFieldValue(finapbill, "payeebanknum", transpayInfo.get("payeebanknum"));
        finapbill.set("bebank", transpayInfo.getDynamicObject("bebank"));
        // 付款条件
        if (!ObjectUtils.isEmpty(transpayInfo.get("paycond"))) {
            finapbill.set("paycond", transpayInfo.get("paycond"));
        }
        // 结算类型
        if (!ObjectUtils.isEmpty(transpayInfo.get("settlementtype"))) {
            finapbill.set("settlementtype", transpayInfo.get("settlementtype"));
        }
        // 修改人、修改日期
        Long userId = RequestContext.get().getCurrUserId();
        DynamicObject user = BusinessDataServiceHelper.loadSingleFromCache(userId, "bos_user");
        finapbill.set("modifier", user);
        finapbill.set("modifytime", new Date());

        if (transferEntry.size() > 0) {
            // In summary mode this records only the first row's source bill as the bill's source.
            finapbill.set("sourcebillid", transferEntry.get(0).get("finbillid"));
        }

        String sourcebillno = finapbill.getString("sourcebillno");
        // Values longer than 255 characters are cut to 252 plus "...", giving exactly 255
        // characters.
        if (sourcebillno.length() > 255) {
            sourcebillno = sourcebillno.substring(0, 252) + "...";
            finapbill.set("sourcebillno", sourcebillno);
        }

        if ("bd_supplier".equals(transpayInfo.get("asstacttype"))) {
            DynamicObject asstact = (DynamicObject)transpayInfo.get("asstact");
            Object asstactPk = asstact.getPkValue();
            // One supplier is loaded by its primary key, so the map lookup below uses the same
            // key.
            Map<Object, DynamicObject> asstactFieldMap = BusinessDataServiceHelper.loadFromCache("bd_supplier",
                    "paymentcurrency,invoicesupplierid,deliversupplierid,receivingsupplierid,bizfunction",
                    new QFilter[] {new QFilter("id", "=", asstactPk)});
            DynamicObject asstactFieldValue = asstactFieldMap.get(asstactPk);
            // 付款币别
            DynamicObject paymentCurrencyId = asstactFieldValue.getDynamicObject("paymentcurrency");

            if (paymentCurrencyId != null) {
                ArApHelper.setFieldValue(finapbill, "paymentcurrency", paymentCurrencyId);
            }
            // 收票方
            finapbill.set("receivingsupplierid", asstactFieldValue.get("receivingsupplierid"));
            // These are still the pushed rows, because createFinBill runs before transfer replaces
            // detailentry; rows created afterwards in plan-settle mode do not receive these
            // supplier fields.
            DynamicObjectCollection entryColls = finapbill.getDynamicObjectCollection("detailentry");
            if (entryColls != null && entryColls.size() > 0) {
                String bizFunction = asstactFieldValue.getString("bizfunction");
                for (DynamicObject entry : entryColls) {
                    // A plain substring test on the business-function string, so any value
                    // containing the character 1 matches.
                    if (bizFunction.contains("1")) {
                        // 供应商业务职能包含“1”时, 将开票方渲染到分录行
                        entry.set("e_invoicesupplierid", asstactFieldValue.get("invoicesupplierid"));
                    }
                    entry.set("e_deliversupplierid", asstactFieldValue.get("deliversupplierid"));
                }
            }
        }

        // 将所有扩展字段中存在的字段，设置到应付单的头部
        Set<String> headExtendFields = extendFieldMap.get("head");
        // Only null values are skipped here, unlike the isEmpty checks used for detail and plan
        // extend fields, so empty values do overwrite header fields.
        for (String headExtendField : headExtendFields) {
            Object headExtendValue = transpayInfo.get(headExtendField);
            if (headExtendValue != null) {
                ArApHelper.setFieldValue(finapbill, headExtendField, headExtendValue);
            }
        }
    }

    /**
     * 向新的应付单中添加结算计划
     *
     * @param transferBill 实际拆分后的应付单数据对象
     */
    private void addPlanEntry(DynamicObject transferBill) {
        // Regenerates plan rows from the final detail rows; used only when plan settlement is off.
        PlanSplitAndBuilder.splitAndBuild(transferBill);
    }

    /**
     * 计算分录的合计字段的值，添加到应付单的单头
     *
     * @param finBill 应付单数据对象
     */
    private void calculate(DynamicObject finBill) {
        // 金额合计
        BigDecimal amount = BigDecimal.ZERO;
        // 税额合计
        BigDecimal tax = BigDecimal.ZERO;
        // 本位币税额合计
        BigDecimal taxlocamt = BigDecimal.ZERO;
        // 含税合计
        BigDecimal pricetaxtotal = BigDecimal.ZERO;
        // 本位币含税合计
        BigDecimal pricetaxtotalbase = BigDecimal.ZERO;

        DynamicObjectCollection entry = finBill.getDynamicObjectCollection("detailentry");

        // Header totals are plain sums of the final detail rows; a bill with no detail rows gets
        // zeros.
        for (DynamicObject row : entry) {
            amount = amount.add(row.getBigDecimal("e_amount"));
            tax = tax.add(row.getBigDecimal("e_tax"));
            taxlocamt = taxlocamt.add(row.getBigDecimal("e_taxlocalamt"));
            BigDecimal e_pricetaxtotal = row.getBigDecimal("e_pricetaxtotal");
            pricetaxtotal = pricetaxtotal.add(e_pricetaxtotal);
            BigDecimal e_pricetaxtotalbase = row.getBigDecimal("e_pricetaxtotalbase");
            logger.info("PayTransfer calculate---e_pricetaxtotalbase:" + e_pricetaxtotalbase);

            pricetaxtotalbase = pricetaxtotalbase.add(e_pricetaxtotalbase);
        }

        finBill.set("amount", amount);
        finBill.set("tax", tax);
        finBill.set("taxlocamt", taxlocamt);
        finBill.set("pricetaxtotal", pricetaxtotal);
        // Uninvoiced and unsettled amounts start equal to the full tax-inclusive total.
        finBill.set("uninvoicedamt", pricetaxtotal);
        finBill.set("unsettleamount", pricetaxtotal);

        BigDecimal rate = finBill.getBigDecimal("exchangerate");
        String quotation = finBill.getString("quotation");
        int precision = 2;
        DynamicObject currency = finBill.getDynamicObject("basecurrency");
        if (currency != null) {
            precision = currency.getInt("amtprecision");
        }
        BigDecimal locpricetaxtotal = pricetaxtotalbase;
        logger.info("PayTransfer calculate---locpricetaxtotal:" + locpricetaxtotal);

        // 汇率为0则默认为直接汇率
        if ("1".equals(quotation) && rate.compareTo(BigDecimal.ZERO) != 0) {
            finBill.set("amountbase", amount.divide(rate, precision, RoundingMode.HALF_UP));
        } else {
            finBill.set("amountbase", amount.multiply(rate).setScale(precision, RoundingMode.HALF_UP));
        }
        // Local tax-inclusive totals come from the summed row values rather than a fresh
        // conversion, keeping the header equal to its rows.
        finBill.set("pricetaxtotalbase", locpricetaxtotal);
        finBill.set("unsettleamountbase", locpricetaxtotal);

    }

    @KSMethod
    public void dispose(DynamicObject transferInfo, DynamicObject[] sourceFinBills) {
        // 根据付款单分录的源单ID进行分组：付款单->应付单
        DynamicObjectCollection entry = transferInfo.getDynamicObjectCollection("entry");
        Map<Long, List<DynamicObject>> billGroupedEntry =
                entry.stream().collect(Collectors.groupingBy(row -> row.getLong("finbillid")));

        PlanEntryDisposer planEntryDisposer = new PlanEntryDisposer();

        for (Map.Entry<Long, List<DynamicObject>> groupedTransferEntry : billGroupedEntry.entrySet()) {

            // 通过源单ID匹配对应的源应付单数据对象
            Long billId = groupedTransferEntry.getKey();
            // 找到源应付单
            DynamicObject sourceFinBill = matchSourceFinBill(billId, sourceFinBills);
            // Groups whose bill is not among sourceFinBills are skipped entirely.
            if (sourceFinBill == null) {
                continue;
            }
            // 对源应付单的每个分录执行处置：准备迭代累加的变量
            BigDecimal totalDisposeAmount = BigDecimal.ZERO;
            // 获取所有源应付单的分录
            DynamicObjectCollection sourceEntry = sourceFinBill.getDynamicObjectCollection("detailentry");
            // 当前源应付单对应的付款单分录
            List<DynamicObject> transferEntry = groupedTransferEntry.getValue();

            for (DynamicObject transferRow : transferEntry) {
                long sourceEntryId = transferRow.getLong("finentryid");
                // 通过源应付单分录的ID，匹配源应付单的分录
                DynamicObject sourceEntryRow = matchSourceEntryRow(sourceEntryId, sourceEntry);

                // Transfer rows with no matching source row change nothing and are left out of the
                // total.
                if (sourceEntryRow != null) {
                    // 累加金额变量
                    BigDecimal rowDisposeAmount = transferRow.getBigDecimal("transpricetaxtotal");
                    // 调整源应付单分录的已锁定/未锁定金额
                    increaseAmount(sourceEntryRow, "lockedamt", rowDisposeAmount);
                    reduceAmount(sourceEntryRow, "unlockamt", rowDisposeAmount);
                    totalDisposeAmount = totalDisposeAmount.add(rowDisposeAmount);
                }
            }
            // Called even when no row matched, in which case the total is zero.
            planEntryDisposer.saveDispose(sourceFinBill, totalDisposeAmount);
        }
    }

    /**
     * 通过源单ID匹配对应的源应付单数据对象
     *
     * @param billId 源应付单ID
     * @param sourceFinBills 付款关联的源应付单
     * @return 匹配到的源应付单数据对象
     */
    private DynamicObject matchSourceFinBill(Long billId, DynamicObject[] sourceFinBills) {
        // Linear scan of the array; returns the first bill whose id equals billId.
        List<DynamicObject> matchedBills = Arrays.stream(sourceFinBills)
                .filter(finBill -> finBill.getLong("id") == billId).collect(Collectors.toList());
        if (matchedBills.isEmpty()) {
            return null;
        }
        return matchedBills.get(0);
    }

    /**
     * 通过源应付单分录的ID，匹配源应付单的分录
     *
     * @param entryId 源应付单分录ID
     * @param transferEntry 源应付单分录集合
     * @return 匹配到的源应付单分录
     */
    private DynamicObject matchSourceEntryRow(Long entryId, DynamicObjectCollection transferEntry) {
        // Linear scan returning the first row with the given id, or null.
        for (DynamicObject row : transferEntry) {
            if (row.getLong("id") == entryId) {
                return row;
            }
        }
        return null;
    }

    /**
     * 将指定分录的金额字段增加指定值
     *
     * @param row 分录数据对象
     * @param amountKey 金额字段名称
     * @param amount 变动量
     */
    private void increaseAmount(DynamicObject row, String amountKey, BigDecimal amount) {
        BigDecimal originalAmount = row.getBigDecimal(amountKey);
        // The field must be non-null, since add is called on it directly.
        BigDecimal result = originalAmount.add(amount);
        row.set(amountKey, result);
    }

    /**
     * 将指定分录的金额字段减少指定值
     *
     * @param row 分录数据对象
     * @param amountKey 金额字段名称
     * @param amount 变动量
     */
    private void reduceAmount(DynamicObject row, String amountKey, BigDecimal amount) {
        BigDecimal originalAmount = row.getBigDecimal(amountKey);
        // No lower bound is checked, so the result can go negative.
        BigDecimal result = originalAmount.subtract(amount);
        row.set(amountKey, result);
    }

    /**
     * Returns bank account, bank, payment condition and settlement type per counterparty id. All
     * counterparties are treated as the type of the first one; an empty list throws, and types
     * other than customer, supplier and user yield an empty map.
     */
    protected Map<Long, Map<String, Object>> getAsstactInfo(List<DynamicObject> asstacts) {
        if (asstacts.size() == 0) {
            throw new KDBizException("asstacts size is 0");
        }
        Map<Long, Map<String, Object>> asstactInfo = new HashMap<>(asstacts.size());
        String asstactType = asstacts.get(0).getDataEntityType().getName();
        Set<Long> asstactIds =
                asstacts.stream().map(asstact -> asstact.getLong("id")).collect(Collectors.toSet());

        if ("bd_customer".equals(asstactType) || "bd_supplier".equals(asstactType)) {
            Map<Object, DynamicObject> asstactDOs =
                    BusinessDataServiceHelper.loadFromCache(asstactIds.toArray(), asstactType);
            asstactDOs.forEach((key, asstact) -> {
                Map<String, Object> infoMap = new HashMap<>(4);

                DynamicObjectCollection bankColls = asstact.getDynamicObjectCollection("entry_bank");
                String accountOb = null;
                DynamicObject bebankOb = null;
                // A default bank row wins and stops the scan; otherwise the first row is used.
                // Rows [A, B default] give B, and [A, B] with no default give A.
                for (int i = 0; i < bankColls.size(); i++) {
                    DynamicObject bankInfo = bankColls.get(i);
                    if (bankInfo.getBoolean("isdefault_bank")) {
                        accountOb = bankInfo.getString("bankaccount");
                        bebankOb = bankInfo.getDynamicObject("bank");
                        break;
                    }
                    if (i == 0) {
                        accountOb = bankInfo.getString("bankaccount");
                        bebankOb = bankInfo.getDynamicObject("bank");
                    }
                }
                infoMap.put("accountOb", accountOb);
                infoMap.put("bebankOb", bebankOb);
                // Only suppliers carry a payment condition here; customers get null.
                if ("bd_supplier".equals(asstactType)) {
                    infoMap.put("paycond", asstact.getDynamicObject("paycond"));
                } else {
                    infoMap.put("paycond", null);
                }

                infoMap.put("settlementtypeid", asstact.getDynamicObject("settlementtypeid"));
                asstactInfo.put((Long)key, infoMap);
            });

        } else if ("bos_user".equals(asstactType)) {
            // User payee rows are read from the expense payee entity, sorted with default rows
            // first.
            Map<Object, DynamicObject> asstactDOs = BusinessDataServiceHelper.loadFromCache("er_payeer",
                    "id,payer,payerbank,payeraccount", new QFilter[] {
                            new QFilter("payer", "in", asstactIds)}, "isdefault desc");
            Map<Long, DynamicObject> asstactMap = new HashMap<>(asstactDOs.size());
            asstactDOs.forEach((key, value) -> {
                // Re-keyed by payer id, so a payer with several payee rows keeps only one of them
                // in this map.
                asstactMap.put(value.getLong("payer.id"), value);
            });

            asstactMap.forEach((key, value) -> {
                Map<String, Object> infoMap = new HashMap<>(4);
                String accountOb = value.getString("payeraccount");
                DynamicObject bebankOb = value.getDynamicObject("payerbank");
                infoMap.put("accountOb", accountOb);
                infoMap.put("bebankOb", bebankOb);
                infoMap.put("paycond", null);
                infoMap.put("settlementtypeid", null);
                asstactInfo.put(key, infoMap);
            });
        }
        return asstactInfo;
    }

    /**
     * Sets per-call state before any transfer: the plan-settle flag for the organisation and, when
     * it is on, the conversion rule, the source detail rows and each source bill's settle version.
     */
    private void initTransferArgs(DynamicObject transferInfo) {
        // 是否启用计划结算
        isPlanSettle = SystemParameterHelper.isPlanSettle(transferInfo.getLong("org.id"), false);

        if (isPlanSettle) {
            // 计划结算的转单规则ID
            ruleId = "1626919231126078464";

            // 加载应付单分录 待携带字段查询
            DynamicObjectCollection entry = transferInfo.getDynamicObjectCollection("entry");
            Set<Long> billIds = new HashSet<>(32);
            Set<Long> billEntryIds = new HashSet<>(32);
            for (DynamicObject row : entry) {
                billIds.add(Long.valueOf(row.getString("finbillid")));
                billEntryIds.add(Long.valueOf(row.getString("finentryid")));
            }
            // Loads only the source bills and detail rows named by the transfer, with just the
            // carried fields plus org and settleversion that isOldVersion reads.
            QFilter filter = new QFilter("id", "in", billIds);
            filter.and(new QFilter("detailentry.id", "in", billEntryIds));

            Set<String> selectors = new HashSet<>(32);
            // Selectors are built from the same field set that addDetailNewEntryRow copies, so
            // every copied field is loaded.
            for (String fieldName : getCarryFieldByPlan()) {
                selectors.add("detailentry" + "." + fieldName);
            }
            selectors.add("org");
            selectors.add("settleversion");

            DynamicObject[] finApBills = BusinessDataServiceHelper.load("ap_finapbill",
                    String.join(",", selectors), new QFilter[] {filter});

            for (DynamicObject finApBill : finApBills) {
                DynamicObjectCollection detailEntry = finApBill.getDynamicObjectCollection("detailentry");
                for (DynamicObject detail : detailEntry) {
                    finApEntryMap.put(detail.getLong("id"), detail);
                }

                srcBillIdToSettleVersion.put(finApBill.getLong("id"), SettleVersionServiceHelper.isOldVersion(finApBill));
            }
        }
    }

    /**
     * 转单带结算计划 带的字段
     */
    private Set<String> getCarryFieldByPlan() {
        Set<String> materialFields = new HashSet<>(32);
        materialFields.add("expenseitem");
        materialFields.add("taxrate");
        materialFields.add("corebillno");
        materialFields.add("corebillid");
        materialFields.add("corebillentryid");
        materialFields.add("corebillentryseq");
        materialFields.add("corebilltype");
        materialFields.add("measureunit");
        materialFields.add("quantity");
        materialFields.add("material");
        materialFields.add("price");
        materialFields.add("ispresent");
        materialFields.add("actprice");
        materialFields.add("actpricetax");
        materialFields.add("spectype");
        materialFields.add("e_remark");
        materialFields.add("pricetax");
        materialFields.add("e_baseunit");
        materialFields.add("e_unitconvertrate");
        materialFields.add("taxrateid");
        materialFields.add("e_premiumrate");
        materialFields.add("e_assistantattr");
        materialFields.add("e_materialversion");
        materialFields.add("linetype");
        materialFields.add("materialname");
        materialFields.add("configuredcode");
        materialFields.add("tracknumber");
        materialFields.add("e_conbillentity");
        materialFields.add("e_conbillnumber");
        materialFields.add("e_conbillrownum");
        materialFields.add("e_conbillid");
        materialFields.add("e_conbillentryid");
        materialFields.add("e_costcenter");
        materialFields.add("e_productline");
        return materialFields;
    }

    public String getRuleId() {
        return ruleId;
    }

    /**
     * A value set here is replaced by initTransferArgs whenever plan settlement is on for the
     * transfer's organisation.
     */
    public void setRuleId(String ruleId) {
        this.ruleId = ruleId;
    }
}
