/*
 * Adjusts accounts-payable bills so their amounts match invoice totals, or rolls back an earlier
 * adjustment, depending on the InvoiceAdjustEnum in the supplied parameters. executeAdjustDiff
 * drives the flow. preAdjustDiff loads per-organisation system parameters into a cache, sorts
 * bills that must not be adjusted into reason sets keyed by bill number, and builds one
 * InvoiceAdjustDiffVO per remaining bill. calculateFinApBill then writes those values into one
 * chosen detail row, shifts the header totals by the same deltas, re-splits payment plans and
 * recomputes dependent fields. The parameter object and the organisation cache are instance state,
 * so init must run before the computing methods, and an instance keeps cached parameters across
 * calls. All changes are made in memory on the passed DynamicObjects; nothing here saves them.
 */
package kd.fi.ap.business.invoice;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.fi.ap.enums.InvoiceAdjustEnum;
import kd.fi.ap.enums.InvoiceAdjustFilterEnum;
import kd.fi.ap.enums.InvoiceSrcTypeEnum;
import kd.fi.ap.piaozone.InvoiceHelper;
import kd.fi.ap.vo.InvoiceAdjustDiffVO;
import kd.fi.ap.vo.InvoiceAdjustParam;
import kd.fi.arapcommon.helper.ApFarmTaxAmtHelper;
import kd.fi.arapcommon.helper.ArApHelper;
import kd.fi.arapcommon.helper.SystemParameterHelper;
import kd.fi.arapcommon.service.log.ServiceInvokeLog;
import kd.fi.arapcommon.service.plan.split.PlanSplitAndBuilder;
import kd.fi.arapcommon.util.AllocationUtils;

/**
 * 发票差异调整服务类
 */
public class InvoiceAdjustDiffService {

    private static final Log logger = LogFactory.getLog(InvoiceAdjustDiffService.class);

    /**
     * Set by init only when a non-null parameter is passed; the later steps read the adjust mode,
     * selected invoices and operation key from here.
     */
    private InvoiceAdjustParam invoiceAdjustParam;

    /**
     * key=应付单组织,value=系统参数
     */
    private final Map<Long, Map<String, Object>> appParameters = new HashMap<>(64);

    /**
     * The VO list from preAdjustDiff is applied in place to the same array, so callers see the
     * updated bills afterwards. A null or empty array returns at once with no change.
     */
    @ServiceInvokeLog
    public void executeAdjustDiff(DynamicObject[] finApBills, InvoiceAdjustParam invoiceAdjustParam) {
        if (ObjectUtils.isEmpty(finApBills)) {
            return;
        }

        logger.info("InvoiceAdjustDiffService_executeAdjustDiff finApBills.size = " + finApBills.length);

        // 前置获取差异调整VO对象
        List<InvoiceAdjustDiffVO> adjustDiffVOS = preAdjustDiff(finApBills, invoiceAdjustParam);

        // 计算应付单
        calculateFinApBill(finApBills, adjustDiffVOS);
    }

    /**
     * Can be called alone to preview diff values without changing any bill. Validation must run
     * first because it calls init, which fills the parameter field and the organisation cache that
     * processAdjustDiffAmount relies on.
     */
    public List<InvoiceAdjustDiffVO> preAdjustDiff(DynamicObject[] finApBills, InvoiceAdjustParam invoiceAdjustParam) {
        if (ObjectUtils.isEmpty(finApBills)) {
            return new ArrayList<>(2);
        }

        // 校验应付单
        Map<InvoiceAdjustFilterEnum, Set<String>> notAdjustApBillMap = this.preValidateFinApBills(finApBills, invoiceAdjustParam);

        // 过滤应付单
        DynamicObject[] canAdjustDiffBills = filterFinApBills(finApBills, notAdjustApBillMap);
        // When every bill was filtered out, an empty list is returned and calculateFinApBill later
        // does nothing.
        if (ObjectUtils.isEmpty(canAdjustDiffBills)) {
            logger.info("InvoiceAdjustDiffService_preAdjustDiff filtered is null.");
            return new ArrayList<>(2);
        }

        // 处理发票差异
        List<InvoiceAdjustDiffVO> adjustDiffVOS = processAdjustDiffAmount(canAdjustDiffBills);
        logger.info("InvoiceAdjustDiffService_preAdjustDiff adjustDiffVOS : " + adjustDiffVOS);

        return adjustDiffVOS;
    }

    /**
     * 校验应付单
     */
    public Map<InvoiceAdjustFilterEnum, Set<String>> preValidateFinApBills(DynamicObject[] finApBills, InvoiceAdjustParam invoiceAdjustParam) {
        if (ObjectUtils.isEmpty(finApBills)) {
            return new HashMap<>(8);
        }

        // isSecond is false on this pass, so in ROLLBACKTHENADJUST mode the ap_024 switch is not
        // checked yet.
        init(finApBills, invoiceAdjustParam);
        return getNotAdjustFinApBillMap(finApBills, false);
    }


    /**
     * 参数准备
     */
    private void init(DynamicObject[] finApBills, InvoiceAdjustParam invoiceAdjustParam) {
        if (invoiceAdjustParam == null) {
            return;
        }

        // Only organisations with no cached map, or an empty one, are queried, so repeated calls
        // on one instance reuse earlier results. Several bills of one organisation can add the
        // same id more than once.
        List<Long> needQueryOrgIds = new ArrayList<>(64);
        for (DynamicObject finApBill : finApBills) {
            long orgId = finApBill.getLong("org.id");
            if (ObjectUtils.isEmpty(appParameters.get(orgId))) {
                needQueryOrgIds.add(orgId);
            }
        }

        if (!needQueryOrgIds.isEmpty()) {
            // One batch call fetches, per organisation, the adjust switch, the range-check switch
            // and its tolerance.
            Map<Long, Map<String, Object>> tempAppParameters = SystemParameterHelper.batchGetAppParameters(Boolean.FALSE, needQueryOrgIds, new String[]{"ap_024", "ap_022", "ap022_condition"});
            appParameters.putAll(tempAppParameters);
        }

        // Assigned after the cache is filled; a null parameter returns early and leaves any
        // earlier value in place.
        this.invoiceAdjustParam = invoiceAdjustParam;
    }

    /**
     * 计算应付单金额：更新应付单表头/计划关联表/分录明细对应的金额字段
     */
    private void calculateFinApBill(DynamicObject[] finApBills, List<InvoiceAdjustDiffVO> adjustDiffVOS) {
        if (ObjectUtils.isEmpty(finApBills) || ObjectUtils.isEmpty(adjustDiffVOS)) {
            return;
        }
        // Collectors.toMap throws IllegalStateException if two VOs share a bill id, so each bill
        // must appear at most once in the list.
        Map<Long, InvoiceAdjustDiffVO> adjustDiffVOMap = adjustDiffVOS.stream().collect(Collectors.toMap(InvoiceAdjustDiffVO::getBillId, Function.identity()));

        //达成了差异调整的应付单
        List<DynamicObject> hasAdjustBills = new ArrayList<>(64);
        // 遍历更新应付单表头，汇总更新分录字段
        for (DynamicObject finApBill : finApBills) {
            InvoiceAdjustDiffVO adjustDiffVO = adjustDiffVOMap.get(finApBill.getLong("id"));
            if (adjustDiffVO != null) {
                // Only the one detail row chosen in processAdjustDiffAmount is rewritten; the
                // bill's other rows keep their values.
                DynamicObject detailRow = adjustDiffVO.getDetailRow();
                if (detailRow != null) {
                    // 更新分录对应的金额字段
                    detailRow.set("e_amount", adjustDiffVO.getNewAmount());
                    detailRow.set("e_tax", adjustDiffVO.getNewTax());
                    detailRow.set("e_pricetaxtotal", adjustDiffVO.getNewPriceTax());

                    // The diff fields record what was added to the row, which a later rollback
                    // subtracts again.
                    detailRow.set("e_taxdiffamt", adjustDiffVO.getTaxDiffAmt());
                    detailRow.set("e_amountdiffamt", adjustDiffVO.getAmountDiffAmt());
                    detailRow.set("e_pricetaxdiffamt", adjustDiffVO.getPriceTaxDiffAmt());

                    detailRow.set("e_amountbase", adjustDiffVO.getNewLocalAmount());
                    detailRow.set("e_taxlocalamt", adjustDiffVO.getNewLocalTax());
                    detailRow.set("e_pricetaxtotalbase", adjustDiffVO.getNewLocalPriceTax());

                    // Remaining amounts are recomputed as new total minus what is already
                    // consumed, e.g. new price-tax 1130 with settledamt 200 gives unsettleamt 930.
                    // The unverified amount uses the pre-tax amount, the others the price-tax
                    // total.
                    detailRow.set("e_unverifyamount", adjustDiffVO.getNewAmount().subtract(detailRow.getBigDecimal("verifyamount")));
                    detailRow.set("unlockamt", adjustDiffVO.getNewPriceTax().subtract(detailRow.getBigDecimal("lockedamt")));
                    detailRow.set("unsettleamt", adjustDiffVO.getNewPriceTax().subtract(detailRow.getBigDecimal("settledamt")));
                    detailRow.set("unsettleamtbase", adjustDiffVO.getNewLocalPriceTax().subtract(detailRow.getBigDecimal("settledamtbase")));
                    detailRow.set("e_uninvoicedamt", adjustDiffVO.getNewPriceTax().subtract(detailRow.getBigDecimal("e_invoicedamt")));

                    // Bills whose VO has no detail row are left out and get no header or plan
                    // update.
                    hasAdjustBills.add(finApBill);
                }
            }
        }

        logger.info("InvoiceAdjustDiffService_calculateFinApBill hasAdjustBills.size = " + hasAdjustBills.size());
        // Header and plan updates must run before afterAdjustDiff, which reads the updated header
        // totals.
        if (hasAdjustBills.isEmpty()) {
            return;
        }

        // 更新表头计划关联表，即更新实体字段，拆分计划，对表单无影响
        calculateHeadAndPlanEntry(hasAdjustBills, adjustDiffVOMap);

        // 表单动态字段控制
        afterAdjustDiff(hasAdjustBills);
    }

    /**
     * 处理发票差异
     */
    private List<InvoiceAdjustDiffVO> processAdjustDiffAmount(DynamicObject[] finApBills) {
        List<InvoiceAdjustDiffVO> adjustDiffVOS = new ArrayList<>(64);
        // The mode is read once and decides whether stored diffs are rolled back, new diffs
        // applied, or both.
        InvoiceAdjustEnum invoiceAdjustEnum = invoiceAdjustParam.getInvoiceAdjustEnum();

        for (DynamicObject finApBill : finApBills) {
            // 是否可逆向不超范围的调整
            boolean isCanForwardAdjust = false;
            // In ROLLBACKTHENADJUST mode each bill is validated again on its own with isSecond
            // true, so the ap_024 switch now applies; only a bill that passes every filter may be
            // adjusted after the rollback. This cannot recurse back here, because
            // getNotAdjustFinApBillMap calls this method only in ADJUST mode.
            if (InvoiceAdjustEnum.ROLLBACKTHENADJUST == invoiceAdjustEnum) {
                Map<InvoiceAdjustFilterEnum, Set<String>> notAdjustApBillMap = getNotAdjustFinApBillMap(new DynamicObject[]{finApBill}, true);
                DynamicObject[] canForwardAdjust = filterFinApBills(new DynamicObject[]{finApBill}, notAdjustApBillMap);
                isCanForwardAdjust = !ObjectUtils.isEmpty(canForwardAdjust);
            }

            // 查找待调整的分录,如有可调整的分录则，需要调差
            DynamicObject needAdjustDetail = getHasAdjustDetailRow(finApBill);
            // Rollback modes reuse the row that already carries diffs, so the rollback subtracts
            // from the row that received them. In ADJUST mode, or when no row carries diffs, a row
            // is picked by direction and size.
            if (needAdjustDetail == null) {
                needAdjustDetail = findNeedAdjustDetail(finApBill);
            }

            // A bill with no suitable row, e.g. every detail row has the opposite sign to the
            // header, produces no VO.
            if (needAdjustDetail != null) {
                // 获取分录有发票的金额,如果一个发票对应多个不同应付,则这里的发票金额信息是所有发票合计信息，请注意
                InvoiceAdjustDiffVO adjustDiffVO = getInvoiceAmount(finApBill);
                String quotation = finApBill.getString("quotation");
                BigDecimal exchangeRate = finApBill.getBigDecimal("exchangerate");
                // A zero base-currency precision falls back to 2 decimal places for the local
                // amounts.
                int basePrecision = finApBill.getInt("basecurrency.amtprecision");
                if (basePrecision == 0) {
                    basePrecision = 2;
                }

                adjustDiffVO.setBillId(finApBill.getLong("id"));
                adjustDiffVO.setDetailRow(needAdjustDetail);

                // 表头金额（调整前）
                BigDecimal newHeadAmount = finApBill.getBigDecimal("amount");
                BigDecimal newHeadTax = finApBill.getBigDecimal("tax");
                BigDecimal newHeadPriceTax = finApBill.getBigDecimal("pricetaxtotal");

                // 分录原币（调整前）
                BigDecimal newEAmount = needAdjustDetail.getBigDecimal("e_amount");
                BigDecimal newETax = needAdjustDetail.getBigDecimal("e_tax");
                BigDecimal newEPriceTax = needAdjustDetail.getBigDecimal("e_pricetaxtotal");

                // 差异金额
                BigDecimal taxDiffAmt = BigDecimal.ZERO;
                BigDecimal amountDiffAmt = BigDecimal.ZERO;
                BigDecimal priceTaxDiffAmt = BigDecimal.ZERO;

                // Rollback subtracts the stored diffs from both the row and the header copies,
                // e.g. e_amount 100 and header amount 1000 with e_amountdiffamt 2 give 98 and 998.
                if (InvoiceAdjustEnum.ROLLBACK == invoiceAdjustEnum || InvoiceAdjustEnum.ROLLBACKTHENADJUST == invoiceAdjustEnum) {
                    newEAmount = newEAmount.subtract(needAdjustDetail.getBigDecimal("e_amountdiffamt"));
                    newETax = newETax.subtract(needAdjustDetail.getBigDecimal("e_taxdiffamt"));
                    newEPriceTax = newEPriceTax.subtract(needAdjustDetail.getBigDecimal("e_pricetaxdiffamt"));

                    newHeadAmount = newHeadAmount.subtract(needAdjustDetail.getBigDecimal("e_amountdiffamt"));
                    newHeadTax = newHeadTax.subtract(needAdjustDetail.getBigDecimal("e_taxdiffamt"));
                    newHeadPriceTax = newHeadPriceTax.subtract(needAdjustDetail.getBigDecimal("e_pricetaxdiffamt"));
                }
                // 是否可逆向不超范围的调整
                if (isCanForwardAdjust) {
                    // The range check uses the header totals after rollback, so the bill is judged
                    // against its unadjusted amounts. Failing it cancels only the new adjustment;
                    // the rollback still applies.
                    if (!isInAdjustDiffRange(finApBill.getLong("org.id"), adjustDiffVO, newHeadAmount, newHeadTax, newHeadPriceTax)) {
                        isCanForwardAdjust = false;
                    }
                }

                // Diffs are applied only when at least one invoice total is non-zero; otherwise
                // the row keeps its rolled-back or current values. Each diff is invoice total
                // minus header total, added to the row, e.g. invoice amount 1005 against header
                // 1000 gives a diff of 5, and row amount 100 becomes 105.
                if ((InvoiceAdjustEnum.ADJUST == invoiceAdjustEnum || isCanForwardAdjust) && (adjustDiffVO.getInvTax().signum() != 0 || adjustDiffVO.getInvAmount().signum() != 0 || adjustDiffVO.getInvPriceTax().signum() != 0)) {
                    taxDiffAmt = adjustDiffVO.getInvTax().subtract(newHeadTax);
                    amountDiffAmt = adjustDiffVO.getInvAmount().subtract(newHeadAmount);
                    priceTaxDiffAmt = adjustDiffVO.getInvPriceTax().subtract(newHeadPriceTax);

                    newETax = newETax.add(taxDiffAmt);
                    newEAmount = newEAmount.add(amountDiffAmt);
                    newEPriceTax = newEPriceTax.add(priceTaxDiffAmt);
                }

                // In plain ROLLBACK mode these stay zero, so writing them back clears the row's
                // stored diffs.
                adjustDiffVO.setTaxDiffAmt(taxDiffAmt);
                adjustDiffVO.setAmountDiffAmt(amountDiffAmt);
                adjustDiffVO.setPriceTaxDiffAmt(priceTaxDiffAmt);

                // 调整后原币(可能是原来的金额，也可能是发票上的合计的金额,具体参看上面逻辑处理判断)
                // 调整前原币
                adjustDiffVO.setOldAmount(needAdjustDetail.getBigDecimal("e_amount"));
                adjustDiffVO.setOldTax(needAdjustDetail.getBigDecimal("e_tax"));
                adjustDiffVO.setOldPriceTax(needAdjustDetail.getBigDecimal("e_pricetaxtotal"));

                // The header is later moved by new minus old, so these are the row's final
                // amounts, not deltas.
                adjustDiffVO.setNewAmount(newEAmount);
                adjustDiffVO.setNewTax(newETax);
                adjustDiffVO.setNewPriceTax(newEPriceTax);

                // 本位币
                BigDecimal eLocalAmount = BigDecimal.ZERO;
                BigDecimal eLocalTax = BigDecimal.ZERO;
                BigDecimal eLocalPriceTax = BigDecimal.ZERO;
                // 调整后原币金额换算为本位币
                if ("0".equals(quotation)) {
                    // 直接标价法
                    eLocalAmount = adjustDiffVO.getNewAmount().multiply(exchangeRate).setScale(basePrecision, RoundingMode.HALF_UP);
                    eLocalTax = adjustDiffVO.getNewTax().multiply(exchangeRate).setScale(basePrecision, RoundingMode.HALF_UP);
                    eLocalPriceTax = adjustDiffVO.getNewPriceTax().multiply(exchangeRate).setScale(basePrecision, RoundingMode.HALF_UP);
                } else {
                    // 间接标价法
                    eLocalAmount = adjustDiffVO.getNewAmount().divide(exchangeRate, basePrecision, RoundingMode.HALF_UP);
                    eLocalTax = adjustDiffVO.getNewTax().divide(exchangeRate, basePrecision, RoundingMode.HALF_UP);
                    eLocalPriceTax = adjustDiffVO.getNewPriceTax().divide(exchangeRate, basePrecision, RoundingMode.HALF_UP);
                }
                // 调整前本位币
                adjustDiffVO.setOldLocalAmount(needAdjustDetail.getBigDecimal("e_amountbase"));
                adjustDiffVO.setOldLocalTax(needAdjustDetail.getBigDecimal("e_taxlocalamt"));
                adjustDiffVO.setOldLocalPriceTax(needAdjustDetail.getBigDecimal("e_pricetaxtotalbase"));

                // 调整后本位币
                adjustDiffVO.setNewLocalAmount(eLocalAmount);
                adjustDiffVO.setNewLocalTax(eLocalTax);
                adjustDiffVO.setNewLocalPriceTax(eLocalPriceTax);
                adjustDiffVOS.add(adjustDiffVO);
            }
        }

        // Drops VOs whose amount, tax and price-tax are all unchanged; compareTo ignores scale, so
        // 100 and 100.00 count as equal. Such bills then get no update.
        adjustDiffVOS.removeIf(diffVO -> diffVO.getOldPriceTax().compareTo(diffVO.getNewPriceTax()) == 0
                && diffVO.getOldTax().compareTo(diffVO.getNewTax()) == 0
                && diffVO.getOldAmount().compareTo(diffVO.getNewAmount()) == 0);

        return adjustDiffVOS;
    }


    /**
     * Each rule below ends with continue, so a bill lands in at most one reason set, under the
     * first rule it fails. A null parameter field returns an empty map, which filterFinApBills
     * treats as keeping every bill.
     */
    private Map<InvoiceAdjustFilterEnum, Set<String>> getNotAdjustFinApBillMap(DynamicObject[] finApBills, boolean isSecond) {
        Map<InvoiceAdjustFilterEnum, Set<String>> notAdjustApBillMap = new HashMap<>(8);
        if (invoiceAdjustParam == null) {
            return notAdjustApBillMap;
        }

        // 数据不在范围内
        Set<String> dataNotInRangeBillNos = notAdjustApBillMap.getOrDefault(InvoiceAdjustFilterEnum.DATANOTINRANGE, new HashSet<>(8));
        // 其它应付单占用
        Set<String> otherApOccupyBillNos = notAdjustApBillMap.getOrDefault(InvoiceAdjustFilterEnum.OTHERBILLOCCUPY, new HashSet<>(8));
        // 其它原因过滤
        Set<String> otherFilterBillNos = notAdjustApBillMap.getOrDefault(InvoiceAdjustFilterEnum.OTHERS, new HashSet<>(8));

        InvoiceAdjustEnum invoiceAdjustEnum = invoiceAdjustParam.getInvoiceAdjustEnum();

        // 选择发票时的发票信息
        DynamicObject[] invoices = invoiceAdjustParam.getInvoices();

        // 发票被其他应付单占用的应付单
        Set<String> invHasMoreFinBillNos = getInvoiceAssignOthers(finApBills);

        // Rule order decides which reason is reported: system switch, status, detail rows,
        // invoices, settled amount, flags, no-diff check, tolerance, then invoice occupancy.
        for (DynamicObject finApBill : finApBills) {
            String billNo = finApBill.getString("billno");
            long orgId = finApBill.getLong("org.id");
            String billStatus = finApBill.getString("billstatus");
            String sourceBillType = finApBill.getString("sourcebilltype");
            // parameterMap is null for an organisation that was not loaded, which the next rule
            // treats as adjustment not allowed. In that rule && binds tighter than ||, so the
            // switch applies in every ADJUST run and in ROLLBACKTHENADJUST only on the second
            // pass; plain ROLLBACK is never blocked by it.
            Map<String, Object> parameterMap = appParameters.get(orgId);

            // 未忽略系统参数且参数ap_024不允许发票差异调整时过滤
            if (!invoiceAdjustParam.isIgnoreSysParam() && (InvoiceAdjustEnum.ADJUST == invoiceAdjustEnum || InvoiceAdjustEnum.ROLLBACKTHENADJUST == invoiceAdjustEnum && isSecond)
                    && (parameterMap == null || !(Boolean) parameterMap.get("ap_024"))) {
                otherFilterBillNos.add(billNo);
                continue;
            }

            // 应付单状态
            if ("C".equals(billStatus)) {
                otherFilterBillNos.add(billNo);
                continue;
            }

            // 应付单没有明细分录,不允许发票差异调整
            DynamicObjectCollection detailentry = finApBill.getDynamicObjectCollection("detailentry");
            if (detailentry.isEmpty()) {
                otherFilterBillNos.add(billNo);
                continue;
            }

            // 发票差异调整时,没有选择发票且应付单没有发票分录,不允许执行发票差异调整
            if (InvoiceAdjustEnum.ADJUST == invoiceAdjustEnum && (invoices == null || invoices.length == 0)
                    && finApBill.getDynamicObjectCollection("inventry").isEmpty()) {
                otherFilterBillNos.add(billNo);
                continue;
            }

            // 已结算金额不为0时不允许发票差异调整（反分配、删除发票分录操作除外）
            if (!"antiassign".equals(invoiceAdjustParam.getOperateKey()) && !"deleteinventry".equals(invoiceAdjustParam.getOperateKey()) && finApBill.getBigDecimal("settleamount").signum() != 0) {
                otherFilterBillNos.add(billNo);
                continue;
            }

            // 如果应付单勾选了转付标志、核销标志、溢缴款标志或暂估标志，不允许执行发票差异调整
            if (finApBill.getBoolean("istanspay") || finApBill.getBoolean("iswrittenoff") || finApBill.getBoolean("ispremium") || finApBill.getBoolean("isvoucher")) {
                otherFilterBillNos.add(billNo);
                continue;
            }

            // 如果应付单勾选了关联付款，在源单类型为应收单的情况下，不允许执行发票差异调整
            if (finApBill.getBoolean("relationpay") && "ar_finarbill".equals(sourceBillType)) {
                otherFilterBillNos.add(billNo);
                continue;
            }

            // 无需调整的应付单（回滚时无差异分录，调整时发票金额与应付单一致）
            if (isNormalFinApBill(finApBill)) {
                otherFilterBillNos.add(billNo);
                continue;
            }

            // 发票差异调整时,差异超出指定范围的应付单不允许调整
            if (InvoiceAdjustEnum.ADJUST == invoiceAdjustEnum) {
                // Runs the full diff computation for this bill alone; an empty result means no row
                // could be chosen or the row values would not change. The range check here uses
                // the current header totals, e.g. tolerance 1 with invoice amount 1000.80 against
                // 1000 passes.
                List<InvoiceAdjustDiffVO> invoiceAdjustDiffVOS = processAdjustDiffAmount(new DynamicObject[]{finApBill});
                if (invoiceAdjustDiffVOS.isEmpty()) {
                    otherFilterBillNos.add(billNo);
                    continue;
                }

                InvoiceAdjustDiffVO adjustDiffVO = invoiceAdjustDiffVOS.get(0);
                BigDecimal amount = finApBill.getBigDecimal("amount");
                BigDecimal tax = finApBill.getBigDecimal("tax");
                BigDecimal priceTaxTotal = finApBill.getBigDecimal("pricetaxtotal");

                // 发票差异超出指定范围
                if (!isInAdjustDiffRange(orgId, adjustDiffVO, amount, tax, priceTaxTotal)) {
                    dataNotInRangeBillNos.add(billNo);
                    continue;
                }
            }

            // 应付单发票被多个应付单占用,不允许发票差异调整
            if (invHasMoreFinBillNos.contains(finApBill.getString("billno"))) {
                otherApOccupyBillNos.add(billNo);
                continue;
            }
        }

        // Every key is present in the returned map, possibly with an empty set.
        notAdjustApBillMap.put(InvoiceAdjustFilterEnum.DATANOTINRANGE, dataNotInRangeBillNos);
        notAdjustApBillMap.put(InvoiceAdjustFilterEnum.OTHERBILLOCCUPY, otherApOccupyBillNos);
        notAdjustApBillMap.put(InvoiceAdjustFilterEnum.OTHERS, otherFilterBillNos);

        return notAdjustApBillMap;
    }

    /**
     * 获取发票金额信息：有选择的发票时取所选发票合计，否则取应付单发票分录合计
     */
    private InvoiceAdjustDiffVO getInvoiceAmount(DynamicObject finApBill) {
        // Only the three invoice totals are filled here; callers set the id, row and diff values.
        InvoiceAdjustDiffVO adjustDiffVO = new InvoiceAdjustDiffVO();

        // 获取分录发票的合计金额信息
        BigDecimal totalInvAmount = BigDecimal.ZERO;
        BigDecimal totalInvTax = BigDecimal.ZERO;
        BigDecimal totalInvPriceTaxAmt = BigDecimal.ZERO;

        DynamicObject[] invoices = invoiceAdjustParam.getInvoices();
        // A non-null selection, even an empty array, replaces the bill's invoice rows entirely; an
        // empty array yields all-zero totals.
        if (invoices != null) {
            for (DynamicObject invoice : invoices) {
                totalInvAmount = totalInvAmount.add(invoice.getBigDecimal("amount"));
                totalInvTax = totalInvTax.add(invoice.getBigDecimal("tax"));
                totalInvPriceTaxAmt = totalInvPriceTaxAmt.add(invoice.getBigDecimal("pricetaxtotal"));
            }
        } else {
            DynamicObjectCollection invEntry = finApBill.getDynamicObjectCollection("inventry");
            if (!invEntry.isEmpty()) {
                // Rows whose i_srctype matches no InvoiceSrcTypeEnum value are skipped, including
                // rows with a null source type.
                Set<String> srcTypeEnums = Arrays.stream(InvoiceSrcTypeEnum.values()).map(InvoiceSrcTypeEnum::getValue).collect(Collectors.toSet());
                for (DynamicObject invRow : invEntry) {
                    // 只汇总已知来源类型的发票分录
                    if (!srcTypeEnums.contains(invRow.getString("i_srctype"))) {
                        continue;
                    }

                    totalInvAmount = totalInvAmount.add(invRow.getBigDecimal("i_amount"));
                    totalInvTax = totalInvTax.add(invRow.getBigDecimal("i_tax"));
                    totalInvPriceTaxAmt = totalInvPriceTaxAmt.add(invRow.getBigDecimal("i_pricetaxtotal"));
                }
            }
        }

        adjustDiffVO.setInvAmount(totalInvAmount);
        adjustDiffVO.setInvTax(totalInvTax);
        adjustDiffVO.setInvPriceTax(totalInvPriceTaxAmt);

        return adjustDiffVO;
    }

    /**
     * 已调整的分录
     */
    private DynamicObject getHasAdjustDetailRow(DynamicObject finApBill) {
        // 如果单据操作为发票差异调整，则不需要查找调整过的分录行。
        if (InvoiceAdjustEnum.ADJUST == invoiceAdjustParam.getInvoiceAdjustEnum()) {
            // In ADJUST mode the row is always chosen by findNeedAdjustDetail, even when one
            // already carries diffs.
            return null;
        }

        // 查找已有差异金额的分录行（防止调整多次）
        DynamicObjectCollection detailEntry = finApBill.getDynamicObjectCollection("detailentry");
        for (DynamicObject detailRow : detailEntry) {
            // The first row with any non-zero diff wins; later rows are not examined.
            if (detailRow.getBigDecimal("e_taxdiffamt").signum() != 0 || detailRow.getBigDecimal("e_amountdiffamt").signum() != 0 || detailRow.getBigDecimal("e_pricetaxdiffamt").signum() != 0) {
                return detailRow;
            }
        }
        return null;
    }

    /**
     * 更新表头和计划关联表
     */
    private void calculateHeadAndPlanEntry(List<DynamicObject> finApBills, Map<Long, InvoiceAdjustDiffVO> adjustDiffVOMap) {
        if (ObjectUtils.isEmpty(finApBills)) {
            return;
        }

        // Plans are split once for all bills, after every header is updated, so the split sees the
        // new totals.
        for (DynamicObject finApBill : finApBills) {
            InvoiceAdjustDiffVO adjustDiffVO = adjustDiffVOMap.get(finApBill.getLong("id"));
            if (adjustDiffVO == null) {
                continue;
            }

            // 调整后减去调整前的差额
            BigDecimal amountDiff = adjustDiffVO.getNewAmount().subtract(adjustDiffVO.getOldAmount());
            BigDecimal amountLocalDiff = adjustDiffVO.getNewLocalAmount().subtract(adjustDiffVO.getOldLocalAmount());
            BigDecimal taxDiff = adjustDiffVO.getNewTax().subtract(adjustDiffVO.getOldTax());
            BigDecimal taxLocalDiff = adjustDiffVO.getNewLocalTax().subtract(adjustDiffVO.getOldLocalTax());
            BigDecimal priceTaxDiff = adjustDiffVO.getNewPriceTax().subtract(adjustDiffVO.getOldPriceTax());
            BigDecimal priceTaxLocalDiff = adjustDiffVO.getNewLocalPriceTax().subtract(adjustDiffVO.getOldLocalPriceTax());

            // 更新应付单表头
            finApBill.set("amount", finApBill.getBigDecimal("amount").add(amountDiff));
            finApBill.set("amountbase", finApBill.getBigDecimal("amountbase").add(amountLocalDiff));
            finApBill.set("tax", finApBill.getBigDecimal("tax").add(taxDiff));
            finApBill.set("taxlocamt", finApBill.getBigDecimal("taxlocamt").add(taxLocalDiff));
            finApBill.set("pricetaxtotal", finApBill.getBigDecimal("pricetaxtotal").add(priceTaxDiff));
            finApBill.set("pricetaxtotalbase", finApBill.getBigDecimal("pricetaxtotalbase").add(priceTaxLocalDiff));

            finApBill.set("unsettleamount", finApBill.getBigDecimal("unsettleamount").add(priceTaxDiff));
            finApBill.set("unsettleamountbase", finApBill.getBigDecimal("unsettleamountbase").add(priceTaxLocalDiff));
            // The unverified amount moves with the pre-tax delta; the unsettled and uninvoiced
            // amounts move with the price-tax delta.
            finApBill.set("unverifyamount", finApBill.getBigDecimal("unverifyamount").add(amountDiff));
            finApBill.set("uninvoicedamt", finApBill.getBigDecimal("uninvoicedamt").add(priceTaxDiff));
        }

        // 拆分计划并重新填充
        PlanSplitAndBuilder.splitAndBuild(finApBills.toArray(new DynamicObject[0]));
    }

    /**
     * 字段计算
     */
    private void afterAdjustDiff(List<DynamicObject> finApBills) {

        if (ObjectUtils.isEmpty(finApBills)) {
            return;
        }

        for (DynamicObject finApBill : finApBills) {
            // These header totals already include the adjustment written by
            // calculateHeadAndPlanEntry.
            BigDecimal priceTaxTotal = finApBill.getBigDecimal("pricetaxtotal");
            BigDecimal amount = finApBill.getBigDecimal("amount");
            BigDecimal premiumRate = finApBill.getBigDecimal("premiumrate");
            // Precision 0 falls back to 2. The premium amount is price-tax times rate/100, e.g.
            // 1130 at rate 5 gives 56.50; dividing by 100 always terminates, so the unscaled
            // divide cannot throw.
            int precision = finApBill.getInt("currency.amtprecision");
            if (precision == 0) {
                precision = 2;
            }

            // 重新计算溢缴款金额
            finApBill.set("premiumamt", priceTaxTotal.multiply(premiumRate.divide(new BigDecimal(100))).setScale(precision, RoundingMode.HALF_UP));

            // 按是否含税取价税合计或金额，判断是否需要重新分摊
            boolean isInTax = finApBill.getBoolean("isintax");
            // Tax-inclusive bills are reallocated against the price-tax total and others against
            // the pre-tax amount; AllocationUtils decides whether any work is needed.
            BigDecimal billAmt = isInTax ? priceTaxTotal : amount;
            boolean needRecalculate = AllocationUtils.isNeedRecalculate(billAmt, finApBill);

            if (needRecalculate) {
                // 执行分摊计算
                AllocationUtils.executeCalculation(billAmt, finApBill);
            }
        }

        // 重算财务扣除金额
        ApFarmTaxAmtHelper.setFinDecuAmt(finApBills.toArray(new DynamicObject[]{}));

        // 重算未分摊金额
        putUnallocatedAmt(finApBills.toArray(new DynamicObject[]{}));
    }


    /**
     * 过滤不可处理的数据
     */
    private DynamicObject[] filterFinApBills(DynamicObject[] finApBills, Map<InvoiceAdjustFilterEnum, Set<String>> notAdjustApBillMap) {
        // A null or empty map returns the same array instance unfiltered.
        if (ObjectUtils.isEmpty(notAdjustApBillMap)) {
            return finApBills;
        }

        Set<String> notAdjustApBillIds = new HashSet<>(8);
        for (Map.Entry<InvoiceAdjustFilterEnum, Set<String>> entrySet : notAdjustApBillMap.entrySet()) {
            notAdjustApBillIds.addAll(entrySet.getValue());
        }

        List<DynamicObject> canAdjustDiffBills = new ArrayList<>(64);
        for (DynamicObject finApBill : finApBills) {
            // Bills are excluded by bill number, so bills sharing a number are kept or dropped
            // together, whichever set the number came from.
            if (!notAdjustApBillIds.contains(finApBill.getString("billno"))) {
                canAdjustDiffBills.add(finApBill);
            }
        }

        return canAdjustDiffBills.toArray(new DynamicObject[0]);
    }

    /**
     * 获取发票被其他应付单占用的应付单单号
     */
    private Set<String> getInvoiceAssignOthers(DynamicObject[] finApBills) {
        Set<Long> invoiceIds = new HashSet<>(64);
        DynamicObject[] invoices = invoiceAdjustParam.getInvoices();
        // 没有选择发票时,只能校验整个发票被占用情况
        if (invoices != null) {
            // Selected invoice ids narrow the occupancy check to those invoices; without a
            // selection an empty set is passed.
            invoiceIds = Arrays.stream(invoices).map(inv -> inv.getLong("id")).collect(Collectors.toSet());
        }

        // Only the keys of the helper's map are used; getNotAdjustFinApBillMap compares them with
        // each bill's billno.
        return InvoiceHelper.getInvoiceOtherOccupyMap(finApBills, invoiceIds).keySet();
    }

    /**
     * One tolerance applies to all three differences, and each absolute difference must be at most
     * the tolerance, e.g. tolerance 0.5 with a tax difference of 0.6 fails even when the other two
     * are zero. When ap_022 is false the check passes without comparing.
     */
    private boolean isInAdjustDiffRange(long orgId, InvoiceAdjustDiffVO adjustDiffVO, BigDecimal eAmount, BigDecimal eTax, BigDecimal ePriceTaxAmt) {
        Map<String, Object> parameterMap = appParameters.getOrDefault(orgId, new HashMap<>(2));
        // 发票差异容差范围
        BigDecimal diffRang = ArApHelper.getBigDecimal(parameterMap.get("ap022_condition"));
        BigDecimal invAmount = adjustDiffVO.getInvAmount();
        BigDecimal invTax = adjustDiffVO.getInvTax();
        BigDecimal invPriceTaxAmt = adjustDiffVO.getInvPriceTax();

        // 未启用参数ap_022时不校验差异范围
        return !(Boolean) parameterMap.get("ap_022") || (invAmount.subtract(eAmount).abs().compareTo(diffRang) <= 0 && invTax.subtract(eTax).abs().compareTo((diffRang)) <= 0 && invPriceTaxAmt.subtract(ePriceTaxAmt).abs().compareTo(diffRang) <= 0);
    }

    /**
     * 查找需要发票差异调整的行: 规则1.查找金额方向与表头一致的行,规则2.在规则1基础上找税额的绝对值最大的分录行
     */
    private DynamicObject findNeedAdjustDetail(DynamicObject finApBill) {
        // Rows are kept only when their price-tax sign equals the header's; a zero header keeps
        // only zero rows. The largest absolute tax wins, ties go to the largest absolute
        // price-tax, and remaining ties to the earliest row. E.g. positive header, rows with tax
        // 13, 13 and -20 where the -20 row has negative price-tax: the two 13 rows tie and the one
        // with the larger absolute price-tax is chosen.
        BigDecimal priceTaxTotal = finApBill.getBigDecimal("pricetaxtotal");
        DynamicObjectCollection detailEntry = finApBill.getDynamicObjectCollection("detailentry");
        List<DynamicObject> sameDirectionDetailRows = detailEntry.stream().filter(row -> row.getBigDecimal("e_pricetaxtotal").signum() == priceTaxTotal.signum()).collect(Collectors.toList());

        List<DynamicObject> maxTaxRows = new ArrayList<>(64);
        for (DynamicObject sameDirectionDetailRow : sameDirectionDetailRows) {
            if (maxTaxRows.isEmpty()) {
                maxTaxRows.add(sameDirectionDetailRow);
                continue;
            }

            BigDecimal maxTax = maxTaxRows.get(0).getBigDecimal("e_tax").abs();
            BigDecimal eTax = sameDirectionDetailRow.getBigDecimal("e_tax").abs();

            // 比较大小
            if (eTax.compareTo(maxTax) > 0) {
                maxTaxRows.clear();
                maxTaxRows.add(sameDirectionDetailRow);
                continue;
            }

            if (eTax.compareTo(maxTax) == 0) {
                maxTaxRows.add(sameDirectionDetailRow);
            }
        }

        // A single winner skips the second comparison; an empty list falls through to return null.
        if (maxTaxRows.size() == 1) {
            return maxTaxRows.get(0);
        }

        List<DynamicObject> maxPriceTaxRows = new ArrayList<>(64);
        for (DynamicObject maxTaxRow : maxTaxRows) {
            if (maxPriceTaxRows.isEmpty()) {
                maxPriceTaxRows.add(maxTaxRow);
                continue;
            }

            BigDecimal maxPriceTax = maxPriceTaxRows.get(0).getBigDecimal("e_pricetaxtotal").abs();
            BigDecimal ePriceTax = maxTaxRow.getBigDecimal("e_pricetaxtotal").abs();

            // 比较大小
            if (ePriceTax.compareTo(maxPriceTax) > 0) {
                maxPriceTaxRows.clear();
                maxPriceTaxRows.add(maxTaxRow);
                continue;
            }

            if (ePriceTax.compareTo(maxPriceTax) == 0) {
                maxPriceTaxRows.add(maxTaxRow);
            }
        }

        if (!maxPriceTaxRows.isEmpty()) {
            return maxPriceTaxRows.get(0);
        }
        return null;
    }

    /**
     * 判断应付单是否无需调整（回滚调整&发票差异调整）
     */
    private boolean isNormalFinApBill(DynamicObject finApBill) {
        // 如果单据操作为回滚调整,则去掉没有调整分录行的数据
        if (InvoiceAdjustEnum.ROLLBACK == invoiceAdjustParam.getInvoiceAdjustEnum()) {
            // In ROLLBACK mode a bill needs no work when no row carries a diff.
            boolean isDiffAmtAllZero = true;
            DynamicObjectCollection detailEntry = finApBill.getDynamicObjectCollection("detailentry");
            for (DynamicObject detailRow : detailEntry) {
                if (detailRow.getBigDecimal("e_taxdiffamt").signum() != 0 || detailRow.getBigDecimal("e_amountdiffamt").signum() != 0 || detailRow.getBigDecimal("e_pricetaxdiffamt").signum() != 0) {
                    isDiffAmtAllZero = false;
                    break;
                }
            }
            return isDiffAmtAllZero;
        }

        // 如果单据操作为发票差异调整,则去掉发票金额与应付单金额一致的数据
        if (InvoiceAdjustEnum.ADJUST == invoiceAdjustParam.getInvoiceAdjustEnum()) {
            // In ADJUST mode a bill needs no work when all three invoice totals already equal the
            // header totals. In ROLLBACKTHENADJUST mode this check never excludes a bill.
            InvoiceAdjustDiffVO adjustDiffVO = getInvoiceAmount(finApBill);

            BigDecimal invAmount = adjustDiffVO.getInvAmount();
            BigDecimal invTax = adjustDiffVO.getInvTax();
            BigDecimal invPriceTaxAmt = adjustDiffVO.getInvPriceTax();
            return invAmount.compareTo(finApBill.getBigDecimal("amount")) == 0
                    && invTax.compareTo(finApBill.getBigDecimal("tax")) == 0
                    && invPriceTaxAmt.compareTo(finApBill.getBigDecimal("pricetaxtotal")) == 0;
        }
        return false;
    }

    /**
     * 重算分录未分摊金额：intercostamt为0时取分录本位币金额，否则取intercostamt
     */
    private void putUnallocatedAmt(DynamicObject[] dataEntities) {
        for (DynamicObject dataEntity : dataEntities) {
            DynamicObjectCollection detailentries = dataEntity.getDynamicObjectCollection("detailentry");
            for (DynamicObject entry : detailentries) {
                BigDecimal interCostAmt = entry.getBigDecimal("intercostamt");
                // compareTo ignores scale, so 0.00 counts as zero here.
                if (BigDecimal.ZERO.compareTo(interCostAmt) == 0) {
                    // 未分摊金额取分录金额本位币
                    entry.set("e_unallocatedamt", entry.getBigDecimal("e_amountbase"));
                } else {
                    // 未分摊金额取intercostamt
                    entry.set("e_unallocatedamt", interCostAmt);
                }
            }
        }
    }
}
