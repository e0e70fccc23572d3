/*
 * Runs before submit, invoice assignment, invoice-import save, invoice diff adjustment,
 * unassignment and invoice-row deletion on payable bills, and blocks any bill whose totals would
 * become inconsistent once they are adjusted to the linked invoices. validate first picks the
 * bills that have invoice rows. It asks the adjust service to precompute the adjustment for the
 * current operation key, and fetches the bills the service rejects outright. It reads two
 * parameters per organisation and then runs the checks on each bill in a fixed order. The first
 * failing check adds one message for that bill and skips the rest of its checks.
 */
package kd.fi.ap.validator;

import com.alibaba.fastjson.JSONObject;

import java.math.BigDecimal;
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
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.ap.business.invoice.InvoiceAdjustDiffService;
import kd.fi.ap.enums.InvoiceAdjustEnum;
import kd.fi.ap.enums.InvoiceAdjustFilterEnum;
import kd.fi.ap.enums.InvoiceSrcTypeEnum;
import kd.fi.ap.piaozone.InvoiceHelper;
import kd.fi.ap.vo.InvoiceAdjustDiffVO;
import kd.fi.ap.vo.InvoiceAdjustParam;
import kd.fi.arapcommon.enums.ApInvoiceServiceEnum;
import kd.fi.arapcommon.factory.ArApServiceAPIFactory;
import kd.fi.arapcommon.helper.SystemParameterHelper;

/**
 * @Description 预提交参数判断，单据控制
 */
public class AdjustDiffValidator extends AbstractValidator {

    /**
     * 是否需要忽略系统参数判断是否进行发票调差所传的标志字段
     */
    private boolean isIgnoreSysParam = false;

    /**
     * Checks run in a fixed order for each bill: the tolerance and occupancy rejections, then the
     * invoice-total match, then the settlement guard, then the per-row amount and sign checks, and
     * last the prepayment coverage check. Each failure adds a message and moves on to the next
     * bill, so a bill gets at most one message from this validator.
     */
    @Override
    public void validate() {
        // The operation key decides which precomputation is used and which of the checks below
        // apply.
        String operateKey = this.getOperateKey();
        ExtendedDataEntity[] dataEntities = getNeedProcessApData();
        // With no bill to process, no service call is made and no message is added.
        if (ObjectUtils.isEmpty(dataEntities)) {
            return;
        }
        DynamicObject[] entities = Arrays.stream(dataEntities).map(ExtendedDataEntity::getDataEntity).toArray(DynamicObject[]::new);
        // The service comes from the factory by its enum value and is cast to the concrete adjust
        // service, whose precompute and pre-validate methods are both needed here.
        InvoiceAdjustDiffService adjustDiffService = (InvoiceAdjustDiffService) ArApServiceAPIFactory.getService(ApInvoiceServiceEnum.INVOCIEADJUST.getValue());
        List<InvoiceAdjustDiffVO> adjustDiffVOS = preAdjustDiff(adjustDiffService, entities);
        // The result groups rejected bill numbers by reason. Only the out-of-range and
        // other-bill-occupies groups are read in this class.
        Map<InvoiceAdjustFilterEnum, Set<String>> notAdjustApBillMap = adjustDiffService.preValidateFinApBills(entities, null);
        Set<String> dataNotInRangeBillNos = notAdjustApBillMap.get(InvoiceAdjustFilterEnum.DATANOTINRANGE);
        Map<String, String> invoiceOccupyErrorMessageMap = getInvoiceOccupyErrorMessage(notAdjustApBillMap, entities);

        // Distinct organisation ids let the two parameters be fetched in one batch call instead of
        // once per bill.
        List<Long> orgIds = Arrays.stream(entities).map(apBill -> apBill.getLong("org.id")).distinct().collect(Collectors.toList());

        Map<Long, Map<String, Object>> appParameters = SystemParameterHelper.batchGetAppParameters(Boolean.FALSE, orgIds, new String[]{"ap_021", "ap_016"});
        // Each precomputed result is keyed by its bill id, so a bill without an entry has no
        // pending adjustment. Collectors.toMap throws if two results share a bill id.
        Map<Long, InvoiceAdjustDiffVO> adjustDiffVOMap = adjustDiffVOS.stream().collect(Collectors.toMap(InvoiceAdjustDiffVO::getBillId, Function.identity()));

        // 联动发票开关
        for (ExtendedDataEntity dataEntity : dataEntities) {
            DynamicObject finApBill = dataEntity.getDataEntity();
            String billNo = finApBill.getString("billno");
            long orgId = finApBill.getLong("org.id");
            Map<String, Object> appParameterMap = appParameters.get(orgId);
            // A bill whose organisation returned no parameters skips every check and gets no
            // message.
            if (ObjectUtils.isEmpty(appParameterMap)) {
                continue;
            }
            InvoiceAdjustDiffVO adjustDiffVO = adjustDiffVOMap.get(finApBill.getLong("id"));
            // Head totals default to the stored values and are moved by the precomputed delta when
            // there is one. For example, a price-tax total of 1000 with an old value of 1000 and a
            // new value of 1010 becomes 1010.
            BigDecimal newHeadPriceTax = finApBill.getBigDecimal("pricetaxtotal");
            BigDecimal newHeadAmount = finApBill.getBigDecimal("amount");
            BigDecimal newHeadTax = finApBill.getBigDecimal("tax");
            if (adjustDiffVO != null) {
                newHeadPriceTax = finApBill.getBigDecimal("pricetaxtotal").add(adjustDiffVO.getNewPriceTax().subtract(adjustDiffVO.getOldPriceTax()));
                newHeadAmount = finApBill.getBigDecimal("amount").add(adjustDiffVO.getNewAmount().subtract(adjustDiffVO.getOldAmount()));
                newHeadTax = finApBill.getBigDecimal("tax").add(adjustDiffVO.getNewTax().subtract(adjustDiffVO.getOldTax()));
            }
            String operateName = getOperateName();
            // The tolerance rejection is reported only when the operation has a display name, that
            // is for submit, assign and assignsave. For other operations a bill in this set passes
            // on to the later checks.
            if (!ObjectUtils.isEmpty(dataNotInRangeBillNos) && operateName != null && dataNotInRangeBillNos.contains(billNo)) {
                addMessage(dataEntity, String.format(ResManager.loadKDString("%1$s失败。应付与发票的金额、税额、价税合计差额已超过容差范围，应付无法按发票自动调整。",
                        "AdjustDiffValidator_10", "fi-ap-opplugin", new Object[]{}), operateName));
                continue;
            } else if (invoiceOccupyErrorMessageMap.get(billNo) != null) {
                // 发票占用异常的信息
                addMessage(dataEntity, invoiceOccupyErrorMessageMap.get(billNo));
                continue;
            }
            Object ap021 = appParameterMap.get("ap_021");
            // When ap_021 is on, submit requires the post-adjustment head totals to equal the sums
            // of the invoice rows. A bill with no invoice rows skips this match.
            if (ap021 != null && (Boolean) ap021 && "submit".equals(operateKey)) {
                DynamicObjectCollection invEntry = finApBill.getDynamicObjectCollection("inventry");
                if (!invEntry.isEmpty()) {
                    // Invoice-row totals are summed row by row. Any inequality in price-tax total,
                    // tax or amount rejects the bill.
                    BigDecimal invPriceTaxTotal = BigDecimal.ZERO, invTaxToTal = BigDecimal.ZERO, invAmountTotal = BigDecimal.ZERO;
                    for (DynamicObject invRow : invEntry) {
                        invPriceTaxTotal = invPriceTaxTotal.add(invRow.getBigDecimal("i_pricetaxtotal"));
                        invTaxToTal = invTaxToTal.add(invRow.getBigDecimal("i_tax"));
                        invAmountTotal = invAmountTotal.add(invRow.getBigDecimal("i_amount"));
                    }
                    // compareTo ignores scale, so 100.0 and 100.00 count as equal here.
                    if (newHeadPriceTax.compareTo(invPriceTaxTotal) != 0 || newHeadTax.compareTo(invTaxToTal) != 0
                            || newHeadAmount.compareTo(invAmountTotal) != 0) {
                        addMessage(dataEntity, ResManager.loadKDString("本单与发票的价税合计、税额、金额存在不相等项或发票已被其他的应付单占用，不允许提交。",
                                "AdjustDiffValidator_6", "fi-ap-opplugin", new Object[]{}));
                        continue;
                    }
                }
            }

            // The remaining checks apply only to bills the service actually plans to adjust.
            if (adjustDiffVO != null) {
                // A bill with a nonzero settled amount may not lose its invoices through delete or
                // unassign. Any other operation on such a bill continues to the amount checks.
                if (finApBill.getBigDecimal("settleamount").signum() != 0) {
                    if ("deleteinventry".equals(operateKey)) {
                        addMessage(dataEntity, ResManager.loadKDString("应付单已根据发票调差且已结算，不允许删除发票。若发票错误，"
                                + "请先反结算再操作，或请撤销单据。", "AdjustDiffValidator_0", "fi-ap-opplugin", new Object[]{}));
                        continue;
                    } else if ("antiassign".equals(operateKey)) {
                        addMessage(dataEntity, ResManager.loadKDString("应付单已根据发票调差且已结算，不允许取消指定发票。若发票错误，"
                                + "请先反结算再操作，或请撤销单据。", "AdjustDiffValidator_1", "fi-ap-opplugin", new Object[]{}));
                        continue;
                    }
                }
                // 金额相关校验
                DynamicObject detailRow = adjustDiffVO.getDetailRow();
                // The row checks use the new values precomputed for the detail row, and its seq is
                // shown in the messages.
                if (detailRow != null) {
                    BigDecimal newEAmount = adjustDiffVO.getNewAmount();
                    BigDecimal newETax = adjustDiffVO.getNewTax();
                    BigDecimal newEPriceTax = adjustDiffVO.getNewPriceTax();
                    // Amount plus tax must equal the price-tax total exactly after adjustment. For
                    // example, 100 + 13 against 113 passes, while 100 + 13 against 112 fails.
                    if (newEAmount.add(newETax).compareTo(newEPriceTax) != 0) {
                        addMessage(dataEntity, String.format(ResManager.loadKDString("根据发票调整应付失败，调整后第%s行金额+税额将不等于应付金额。请检查应付单与对应收票单的数据是否满足以上恒等式。"
                                + "请按恒等式修改后再操作。", "AdjustDiffValidator_2", "fi-ap-opplugin", new Object[]{}), detailRow.get("seq")));
                        continue;
                    }
                    // A negative product means a value and the quantity have opposite signs. For
                    // example, a quantity of -2 with an amount of 100 gives -200 and fails, while
                    // -2 with -100 passes, which keeps red and negative rows consistent.
                    BigDecimal quantity = detailRow.getBigDecimal("quantity");
                    // 负数单据和红单的情况
                    if (newETax.multiply(quantity).compareTo(BigDecimal.ZERO) < 0
                            || newEAmount.multiply(quantity).compareTo(BigDecimal.ZERO) < 0
                            || newEPriceTax.multiply(quantity).compareTo(BigDecimal.ZERO) < 0) {
                        addMessage(dataEntity, String.format(ResManager.loadKDString("根据发票调整应付失败，调整后第%s行数量、税额、金额、应付金额的方向将不一致。操作失败。",
                                "AdjustDiffValidator_3", "fi-ap-opplugin", new Object[]{}), detailRow.get("seq")));
                        continue;
                    }
                }
                // ap_016 gates the prepayment check on submit.
                Object submitSettle = appParameterMap.get("ap_016");
                DynamicObjectCollection preEntrys = finApBill.getDynamicObjectCollection("preentry");
                // Only prepayment rows with a nonzero settlement amount count. With none, the
                // coverage check is skipped.
                List<DynamicObject> noZeroPreEntry = preEntrys.stream().filter(
                        entry -> entry.getBigDecimal("y_settleamt").signum() != 0).collect(Collectors.toList());
                // By Java precedence the condition holds when ap_016 is true and the key is
                // submit, or when the key is invdiffadjust regardless of ap_016. In both cases
                // there must be nonzero prepayment rows.
                if (!noZeroPreEntry.isEmpty() && (submitSettle != null && (Boolean) submitSettle
                        && "submit".equals(operateKey) || "invdiffadjust".equals(operateKey))) {
                    // 提交或者重新计算，定时调差判断可结算金额大小
                    BigDecimal settleAmtSum = BigDecimal.ZERO;
                    // The settlement amounts are summed with their signs, and the comparisons
                    // below use absolute values.
                    for (DynamicObject preEntry : noZeroPreEntry) {
                        settleAmtSum = settleAmtSum.add(preEntry.getBigDecimal("y_settleamt"));
                    }
                    BigDecimal premiumRate = finApBill.getBigDecimal("premiumrate");
                    // When a retention rate is set, the settleable amount is the new price-tax
                    // total minus the retention. A zero rate skips straight to the plain
                    // comparison.
                    if (premiumRate.signum() != 0) {
                        //判断调差金额是否小于预付款项的结算金额，提交失败
                        BigDecimal newPremiumAmt = newHeadPriceTax.multiply(premiumRate.divide(new BigDecimal(100)));
                        if (settleAmtSum.abs()
                                .compareTo(newHeadPriceTax.subtract(newPremiumAmt).abs()) > 0) {
                            addMessage(dataEntity, ResManager.loadKDString("单据将根据发票调差，调差后的可结算金额（应付金额减去质保金金额）将小于预付行的本次结算金额，提交失败。",
                                    "AdjustDiffValidator_4",
                                    "fi-ap-opplugin", new Object[]{}));
                            continue;
                        }
                    }
                    // Even without retention, the absolute new total must cover the absolute
                    // prepayment sum. For example, a total of 900 against a sum of 950 fails.
                    if (newHeadPriceTax.abs().compareTo(settleAmtSum.abs()) < 0) {
                        addMessage(dataEntity, ResManager.loadKDString("单据将根据发票调差，调差后的可结算金额（应付金额）将小于预付行的本次结算金额，提交失败。",
                                "AdjustDiffValidator_5",
                                "fi-ap-opplugin", new Object[]{}));
                        continue;
                    }

                }
            }
        }
    }

    /**
     * 按操作类型预计算调差结果
     * @param adjustDiffService 调差服务
     * @param entities 实体
     * @return 调差相关信息
     */
    private List<InvoiceAdjustDiffVO> preAdjustDiff(InvoiceAdjustDiffService adjustDiffService, DynamicObject[] entities) {
        // The operation variables carry invPks, a JSON list of invoice ids for assign, and invPk,
        // the single invoice id for deleteinventry.
        Map<String, String> variableMap = this.getOption().getVariables();
        String invPks = variableMap.get("invPks");
        String operateKey = this.getOperateKey();
        // Invoice rows whose source type is not a known enum value are ignored by every branch
        // below.
        Set<String> srcTypeEnums = Arrays.stream(InvoiceSrcTypeEnum.values()).map(InvoiceSrcTypeEnum::getValue).collect(
                Collectors.toSet());
        InvoiceAdjustParam invoiceAdjustParam = null;
        // For these keys no invoices are set on the parameter, so the service works from the bill
        // alone.
        if ("submit".equals(operateKey) || "assignsave".equals(operateKey) || "invdiffadjust".equals(operateKey)) {
            invoiceAdjustParam = new InvoiceAdjustParam(InvoiceAdjustEnum.ADJUST);
        } else if ("assign".equals(operateKey)) {
            // 仅处理一张单据
            if(entities.length > 1){
                // A multi-bill assign returns no precomputation, so the checks that depend on an
                // adjustment result are skipped for every bill.
                return new ArrayList<>(2);
            }
            invoiceAdjustParam = new InvoiceAdjustParam(InvoiceAdjustEnum.ADJUST);
            // The newly assigned invoices from invPks are merged with the invoices already on the
            // bill, and all of them are loaded with only the three amount fields the adjustment
            // needs.
            if (!ObjectUtils.isEmpty(invPks)) {
                List<Long> invPkList = JSONObject.parseObject(invPks, List.class);
                DynamicObject finApBill = entities[0];
                DynamicObjectCollection invEntry = finApBill.getDynamicObjectCollection("inventry");
                for (DynamicObject invRow : invEntry) {
                    if (!srcTypeEnums.contains(invRow.getString("i_srctype"))) {
                        continue;
                    }
                    invPkList.add(invRow.getLong("invid"));
                }

                DynamicObject[] invoices = BusinessDataServiceHelper.load("ap_invoice", "pricetaxtotal,amount,tax", new QFilter[]{new QFilter(
                        "id", "in", invPkList)});
                invoiceAdjustParam.setInvoices(invoices);
            }
        } else if ("antiassign".equals(operateKey)) {
            // Unassign rolls back the current adjustment and then adjusts again against the
            // invoices that remain.
            invoiceAdjustParam = new InvoiceAdjustParam(InvoiceAdjustEnum.ROLLBACKTHENADJUST);
            invoiceAdjustParam.setOperateKey(operateKey);
            // 这里可能出现多张单批量调差的情况
            List<InvoiceAdjustDiffVO> result = new ArrayList<>(8);
            // Invoice ids from all bills are gathered first so that one query loads every invoice.
            List<Long> invoiceIds = new ArrayList<>(8);
            for (DynamicObject finApBill : entities) {
                DynamicObjectCollection invEntry = finApBill.getDynamicObjectCollection("inventry");
                for (DynamicObject invRow : invEntry) {
                    // Rows of the assigned-invoice source type are excluded, since they are the
                    // ones being unassigned.
                    if (!srcTypeEnums.contains(invRow.getString("i_srctype")) || InvoiceSrcTypeEnum.ASSIGNINVOICE.getValue().equals(invRow.getString("i_srctype"))) {
                        continue;
                    }
                    invoiceIds.add(invRow.getLong("invid"));
                }
            }
            // With no remaining invoice ids the map stays empty, and each bill is then precomputed
            // with an empty invoice array.
            Map<Long, DynamicObject> invoiceMap = new HashMap<>(8);
            if (!invoiceIds.isEmpty()) {
                DynamicObject[] invoices = BusinessDataServiceHelper.load("ap_invoice", "pricetaxtotal,amount,tax", new QFilter[]{new QFilter(
                        "id", "in", invoiceIds)});
                invoiceMap = Arrays.stream(invoices).collect(Collectors.toMap(inv -> inv.getLong("id"), Function.identity()));
            }
            // Each bill is precomputed separately against its own invoices. The one parameter
            // object is reused, and its invoices are replaced before every call.
            for (DynamicObject finApBill : entities) {
                List<DynamicObject> needAdjustInvoices = new ArrayList<>(8);
                DynamicObjectCollection invEntry = finApBill.getDynamicObjectCollection("inventry");
                for (DynamicObject invRow : invEntry) {
                    if (!srcTypeEnums.contains(invRow.getString("i_srctype")) || InvoiceSrcTypeEnum.ASSIGNINVOICE.getValue().equals(invRow.getString("i_srctype"))) {
                        continue;
                    }
                    DynamicObject invoice = invoiceMap.get(invRow.getLong("invid"));
                    if (invoice != null) {
                        needAdjustInvoices.add(invoice);
                    }
                }
                invoiceAdjustParam.setInvoices(needAdjustInvoices.toArray(new DynamicObject[0]));
                result.addAll(adjustDiffService.preAdjustDiff(new DynamicObject[]{finApBill}, invoiceAdjustParam));
            }
            // This branch returns its accumulated list directly and does not reach the shared call
            // at the end of the method.
            return result;
        } else if ("deleteinventry".equals(operateKey)) {
            // deleteinventry expects the invPk variable, and Long.parseLong fails on a missing or
            // non-numeric value. Only the first bill is examined.
            long invPk = Long.parseLong(variableMap.get("invPk"));
            DynamicObjectCollection invEntry = entities[0].getDynamicObjectCollection("inventry");
            Set<Long> otherInvIds = new HashSet<>(64);
            for (DynamicObject invRow : invEntry) {
                if (!srcTypeEnums.contains(invRow.getString("i_srctype"))) {
                    continue;
                }
                long invId = invRow.getLong("invid");
                otherInvIds.add(invId);
            }
            // The invoice being deleted is removed from the bill's invoice set. For example, ids
            // {7, 9} with 7 deleted leave {9}, which means roll back and then adjust against 9,
            // while {7} alone leaves an empty set and means roll back only.
            otherInvIds.remove(invPk);
            if (otherInvIds.isEmpty()) {
                invoiceAdjustParam = new InvoiceAdjustParam(InvoiceAdjustEnum.ROLLBACK);
            } else {
                invoiceAdjustParam = new InvoiceAdjustParam(InvoiceAdjustEnum.ROLLBACKTHENADJUST);
                DynamicObject[] invoices = BusinessDataServiceHelper.load("ap_invoice", "pricetaxtotal,amount,tax", new QFilter[]{new QFilter(
                        "id", "in", otherInvIds)});
                invoiceAdjustParam.setInvoices(invoices);
            }
            // 单据状态为 A 时不传入单据计算调差
            if ("A".equals(entities[0].getString("billstatus"))) {
                // An empty bill array makes the service precompute nothing for a bill in status A.
                entities = new DynamicObject[0];
            }
        }

        // Any operation key not handled above leaves the parameter null and yields an empty list.
        if(adjustDiffService != null && invoiceAdjustParam != null){
            // The flag comes from setIgnoreSysParam and must be set before validation to take
            // effect.
            invoiceAdjustParam.setIgnoreSysParam(this.isIgnoreSysParam);
            invoiceAdjustParam.setOperateKey(operateKey);
            return adjustDiffService.preAdjustDiff(entities, invoiceAdjustParam);
        }
        return new ArrayList<>(2);
    }

    /**
     * 获取需要处理的数据
     * @return 需要处理的应付单，需要存在分录信息
     */
    private ExtendedDataEntity[] getNeedProcessApData() {
        String operateKey = this.getOperateKey();
        // Save runs none of these checks.
        if ("save".equals(operateKey)) {
            return new ExtendedDataEntity[0];
        }
        List<ExtendedDataEntity> needValidateApDatas = new ArrayList<>(8);
        for (ExtendedDataEntity dataEntity : dataEntities) {
            DynamicObject finApBill = dataEntity.getDataEntity();
            DynamicObjectCollection invEntry = finApBill.getDynamicObjectCollection("inventry");
            // Assign keeps a bill even without invoice rows, because its invoices arrive through
            // invPks. Every other operation skips bills that have no invoice rows.
            if ("assign".equals(operateKey) || !invEntry.isEmpty()) {
                needValidateApDatas.add(dataEntity);
            }
        }
        return needValidateApDatas.toArray(new ExtendedDataEntity[0]);
    }

    /**
     * Returns the localised operation label for submit, assign or assignsave, and null for any
     * other key. A null label turns off the tolerance and occupancy rejections in this class.
     */
    private String getOperateName() {
        String operateKey = this.getOperateKey();
        if ("submit".equals(operateKey)) {
            return ResManager.loadKDString("提交", "AdjustDiffValidator_7", "fi-ap-opplugin", new Object[]{});
        } else if ("assign".equals(operateKey)) {
            return ResManager.loadKDString("指定发票", "AdjustDiffValidator_8", "fi-ap-opplugin", new Object[]{});
        } else if ("assignsave".equals(operateKey)) {
            return ResManager.loadKDString("发票导入单据", "AdjustDiffValidator_9", "fi-ap-opplugin", new Object[]{});
        }
        return null;
    }

    /**
     * 获取发票占用的异常信息
     * @param notAdjustApBillMap 非法单据
     * @param entities 预校验的单据
     * @return 单据编号-异常信息映射
     */
    private Map<String, String> getInvoiceOccupyErrorMessage(Map<InvoiceAdjustFilterEnum, Set<String>> notAdjustApBillMap,
                                                             DynamicObject[] entities) {
        String operateKey = this.getOperateKey();
        Map<String, String> variableMap = this.getOption().getVariables();
        String invPks = variableMap.get("invPks");
        Map<String, String> invoiceOccupyErrorMessageMap = new HashMap<>(8);
        Set<String> otherApOccupyBillNos = notAdjustApBillMap.get(InvoiceAdjustFilterEnum.OTHERBILLOCCUPY);
        String operateName = getOperateName();
        // An empty result means no bill gets an occupancy message.
        if (ObjectUtils.isEmpty(otherApOccupyBillNos) || operateName == null) {
            return invoiceOccupyErrorMessageMap;
        }
        // Only bills the service flagged as occupied by other bills are examined further.
        entities = Arrays.stream(entities).filter(bill -> otherApOccupyBillNos.contains(bill.getString("billno"))).toArray(
                DynamicObject[]::new);
        if (ObjectUtils.isEmpty(entities)) {
            return new HashMap<>(8);
        }

        Set<Long> assignInvoiceIds = new HashSet<>(8);
        // For assign, the invoices being newly assigned are included in the occupancy lookup.
        if ("assign".equals(operateKey) && !ObjectUtils.isEmpty(invPks)) {
            assignInvoiceIds.addAll(JSONObject.parseObject(invPks, List.class));
        }
        // The result maps a payable bill number to the receipt bill numbers behind its invoice
        // occupancy, and the checks below read it by bill number.
        Map<String, Set<String>> moreOccupyFinMap = InvoiceHelper.getInvoiceOtherOccupyMap(entities, assignInvoiceIds);

        // 不支持一张收票单同时被多张应付单占用
        if ("submit".equals(operateKey) || "assignsave".equals(operateKey)) {
            for (DynamicObject finApBill : entities) {
                Set<String> allInvoiceBillNos = moreOccupyFinMap.get(finApBill.getString("billno"));
                if (allInvoiceBillNos != null && allInvoiceBillNos.size() > 1) {
                    String invNosStr;
                    // At most three numbers are listed. For example, five numbers become the first
                    // three in the set's iteration order joined with " ," and followed by
                    // "......".
                    if (allInvoiceBillNos.size() <= 3) {
                        invNosStr = String.join(" ,", allInvoiceBillNos);
                    } else {
                        List<String> tempInvNos = new ArrayList<>(allInvoiceBillNos).subList(0, 3);
                        invNosStr = String.join(" ,", tempInvNos) + "......";
                    }
                    invoiceOccupyErrorMessageMap.put(finApBill.getString("billno"), String.format(ResManager.loadKDString("%1$s失败。"
                            + "收票单%2$s同时被多张应付单占用，应付无法按发票自动调整。", "AdjustDiffValidator_11", "fi-ap-opplugin", new Object[]{}), operateName, invNosStr));
                }
            }
        } else if ("assign".equals(operateKey) && !ObjectUtils.isEmpty(invPks)) {
            // On assign only the first flagged bill is checked, and its numbers are joined with a
            // plain comma.
            Set<String> allInvoiceBillNos = moreOccupyFinMap.get(entities[0].getString("billno"));
            if (allInvoiceBillNos != null && allInvoiceBillNos.size() > 1) {
                String invNosStr;
                if (allInvoiceBillNos.size() <= 3) {
                    invNosStr = String.join(",", allInvoiceBillNos);
                } else {
                    List<String> tempInvNos = new ArrayList<>(allInvoiceBillNos).subList(0, 3);
                    invNosStr = String.join(",", tempInvNos) + "......";
                }
                invoiceOccupyErrorMessageMap.put(entities[0].getString("billno"), String.format(ResManager.loadKDString("%1$s失败。收票单%2$s同时被多张应付单占用，应付无法按发票自动调整。", "AdjustDiffValidator_11", "fi-ap-opplugin", new Object[]{}), operateName, invNosStr));
            }
        }
        return invoiceOccupyErrorMessageMap;
    }

    /**
     * Sets the flag that preAdjustDiff copies into the adjustment parameter. The default of false
     * leaves system parameters in effect.
     */
    public void setIgnoreSysParam(boolean ignoreSysParam) {
        isIgnoreSysParam = ignoreSysParam;
    }
}
