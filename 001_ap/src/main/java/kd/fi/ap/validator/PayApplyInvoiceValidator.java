/*
 * Runs extra checks on pay-apply bills that have "isprepayinvoice" switched on, adding one message
 * to the bill for each broken rule. validate keeps the flagged bills and loads their invoices
 * once: stored ones by invid, then collected ones from the invoice cloud by serial number. It
 * skips any serial already held by a stored invoice, so the stored map must be built first. Each
 * bill is checked for payment business type, invoice presence, source bill type, a single
 * counterparty, amount sign, payable association and invoice matching. Bills with only prepay rows
 * and at least one invoice row then go to doToleranceValidator, which compares approved amounts
 * with invoice totals through the tolerance service and the configured tolerance scheme.
 */
package kd.fi.ap.validator;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.ap.enums.ApplyInvSrcTypeEnum;
import kd.fi.ap.mservice.ToleranceMatchService;
import kd.fi.arapcommon.business.piaozone.info.InvoiceVO;
import kd.fi.arapcommon.invcloud.CallCloudHelper;

/**
 * 付款申请单-到票预付校验
 */
public class PayApplyInvoiceValidator extends AbstractValidator {

    /**
     * Used only to log the tolerance parameters and the service result.
     */
    private static final Log logger = LogFactory.getLog(PayApplyInvoiceValidator.class);

    @Override
    public void validate() {

        // 过滤到票预付的单据
        ExtendedDataEntity[] datas = this.dataEntities;
        // Only bills with the flag switched on are checked; other bills get no message from this
        // validator.
        datas = Arrays.stream(datas).filter(entity ->  {
            DynamicObject bill = entity.getDataEntity();
            return bill.getBoolean("isprepayinvoice");
        }).toArray(ExtendedDataEntity[]::new);
        // Returns before any query when no bill has the flag on.
        if (ObjectUtils.isEmpty(datas)) {
            return;
        }

        // One query covers the invoices of every flagged bill; the map is shared by the checks
        // below and by doToleranceValidator.
        Map<Long, DynamicObject> inDbInvoiceMap = getInDbInvoiceMap(datas);
        // Keyed by serial number and filled only for collected invoices that are not yet stored.
        Map<String, InvoiceVO> InvoiceVOMap = getCloudInvoiceMap(datas, inDbInvoiceMap);

        // 需要进行容差校验的单据
        List<ExtendedDataEntity> needToleranceBills = new ArrayList<>(16);

        for (ExtendedDataEntity dataEntity : datas) {

            DynamicObject applyBill = dataEntity.getDataEntity();
            DynamicObjectCollection entry = applyBill.getDynamicObjectCollection("entry");
            DynamicObjectCollection invEntry = applyBill.getDynamicObjectCollection("inventry");

            // Set when any entry row has a payment business type other than "202". Such a bill
            // gets a message and is also kept out of the tolerance check.
            boolean isExistNoPrePay = false;

            Set<String> asstactTypes = new HashSet<>(4);
            Set<Long> asstactIds = new HashSet<>(4);
            BigDecimal e_approvedseleamt = BigDecimal.ZERO;

            // Each row adds its counterparty type and master id to the sets, so duplicates
            // collapse. With an empty entry both sets stay empty and the consistency rule below
            // fails.
            for (DynamicObject applyRow : entry) {
                if ("202".equals(applyRow.getString("e_paymenttype.biztype"))) {
                    e_approvedseleamt = e_approvedseleamt.add(applyRow.getBigDecimal("e_approvedseleamt"));
                }else {
                    isExistNoPrePay = true;
                }

                asstactTypes.add(applyRow.getString("e_asstacttype"));
                asstactIds.add(applyRow.getLong("e_asstact.masterid"));
            }

            // 到票预付单据“业务类别”都为“预付款”
            if (isExistNoPrePay) {
                // Messages build up instead of stopping, so one bill can report several broken
                // rules in a single run.
                this.addMessage(dataEntity, ResManager.loadKDString("“到票预付”打开时，付款类型的业务类型必须都为预付款，请修改。",
                        "PayApplyInvoiceValidator_0", "fi-ap-opplugin", new Object[]{}));
            }

            if (invEntry.isEmpty()){
                this.addMessage(dataEntity, ResManager.loadKDString("“到票预付”打开时，发票明细不可为空，请采集或指定发票后重试。",
                        "PayApplyInvoiceValidator_1", "fi-ap-opplugin", new Object[]{}));
            }

            // 由财务应付单或财务应收单下推的单据不允许到票预付
            String sourceBillType = applyBill.getString("sourcebilltype");
            // Two source bill types are refused, and the message names whichever one the bill came
            // from.
            if ("ar_finarbill".equals(sourceBillType) || "ap_finapbill".equals(sourceBillType)) {
                String sourceBillName =  "ap_finapbill".equals(sourceBillType)
                        ? ResManager.loadKDString("财务应付单", "PayApplyInvoiceValidator_13", "fi-ap-opplugin", new Object[]{})
                        : ResManager.loadKDString("财务应收单", "PayApplyInvoiceValidator_14", "fi-ap-opplugin", new Object[]{});
                this.addMessage(dataEntity, String.format(ResManager.loadKDString(
                        "通过%1$s下推的付款申请单，不允许打开“到票预付”，请关闭后重试。",
                        "PayApplyInvoiceValidator_2", "fi-ap-opplugin", new Object[]{}), sourceBillName));
            }

            // 分录行的往来一致
            if (asstactTypes.size() != 1 || asstactIds.size() != 1) {
                // Fires when rows hold more than one counterparty type or id, or none at all. The
                // caption changes only for the bill type numbered "ap_payapply_BT_S".
                String asstacCaption =  "ap_payapply_BT_S".equals(applyBill.getString("billtype.number"))
                        ? ResManager.loadKDString("收款供应商", "PayApplyInvoiceValidator_11", "fi-ap-opplugin", new Object[]{})
                        : ResManager.loadKDString("往来户", "PayApplyInvoiceValidator_12", "fi-ap-opplugin", new Object[]{});
                this.addMessage(dataEntity, String.format(ResManager.loadKDString(
                        "“到票预付”打开时，明细行的往来类型与%1$s必须一致，请修改。",
                        "PayApplyInvoiceValidator_3", "fi-ap-opplugin", new Object[]{}), asstacCaption));
            }

            // 到票预付-发票明细
            BigDecimal aprseleAmount = applyBill.getBigDecimal("aprseleamount");
            // Labels of invoices whose price-tax total has the opposite sign to the bill's
            // approved amount; at most three are kept.
            Set<String> amtDirectionStrs = new HashSet<>(4);

            // Bill numbers of stored invoices already tied to a payable, capped at three so the
            // message stays short.
            Set<String> otherOccupyInvBillNos = new HashSet<>(4);
            // Bill numbers of stored invoices already matched, capped at three.
            Set<String> hasMatchInvBillNos = new HashSet<>(4);

            for (DynamicObject invRow : invEntry) {

                // A row can resolve to a stored invoice (by invid), a cloud invoice (by serial),
                // both or neither. Number, code and amount come from the stored invoice whenever
                // it exists, and rows that resolve to neither are skipped silently.
                DynamicObject invoice = inDbInvoiceMap.get(invRow.getLong("invid"));
                InvoiceVO invoiceVO = InvoiceVOMap.get(invRow.getString("i_serialno"));
                if (invoice == null && invoiceVO== null) {
                    continue;
                }

                String invoiceNo = invoice == null ? invoiceVO.getInvoiceNo() : invoice.getString("invoiceno");
                String invoiceCode = invoice == null ? invoiceVO.getInvoiceCode() : invoice.getString("invoicecode");
                BigDecimal priceTaxTotal = invoice == null ? invoiceVO.getTotalAmount() : invoice.getBigDecimal("pricetaxtotal");
                // Opposite signs give a negative product: a total of -100 with an approved amount
                // of 50 gives -5000 and is flagged. If either side is zero the product is zero, so
                // the row passes.
                if (priceTaxTotal.multiply(aprseleAmount).compareTo(BigDecimal.ZERO) < 0) {
                    String message = null;
                    // A stored invoice with no number and no code is named by its bill number. A
                    // cloud-only invoice with neither gets a null label from spiltCodeAndNoStr and
                    // is left out of the message.
                    if (ObjectUtils.isEmpty(invoiceNo) && ObjectUtils.isEmpty(invoiceCode) && invoice != null) {
                        message = String.format(
                                ResManager.loadKDString("收票单%1$s", "PayApplyInvoiceValidator_16", "fi-ap-opplugin", new Object[]{}),
                                invoice.getString("billno")
                        );
                    }else {
                        message = spiltCodeAndNoStr(invoiceNo, invoiceCode);
                    }
                    // The set and the cap together mean identical labels count once, and at most
                    // three invoices are named.
                    if (message != null && amtDirectionStrs.size() < 3) {
                        amtDirectionStrs.add(message);
                    }
                    // An invoice flagged for sign is not also checked for association or matching.
                    continue;
                }

                // 到票预付-已关联发票不可打开(次数限制)
                if (invoice != null && priceTaxTotal.compareTo(invoice.getBigDecimal("unrelatedamt")) != 0) {
                    if (otherOccupyInvBillNos.size() < 3) {
                        otherOccupyInvBillNos.add(invoice.getString("billno"));
                    }
                    continue;
                }

                // 到票预付-已发票匹配的收票单不可打开(次数限制)
                if (invoice != null && invoice.getBoolean("ismatched") && hasMatchInvBillNos.size() < 3) {
                    // The cap sits in the condition, so once three bill numbers are held, further
                    // matched invoices are ignored.
                    hasMatchInvBillNos.add(invoice.getString("billno"));
                }

            }
            // Labels are joined with a full-width semicolon.
            if (!amtDirectionStrs.isEmpty()) {
                String message = String.join("；", amtDirectionStrs);
                // 到票预付-付款申请单核准金额与发票金额方向一致性(次数限制)
                if (amtDirectionStrs.size() == 3) {
                    // The variant PayApplyInvoiceValidator_4 is used whenever the cap of three was
                    // reached, even if exactly three invoices were wrong.
                    this.addMessage(dataEntity, String.format(ResManager.loadKDString(
                            "付款申请单核准金额与%1$s等价税合计的金额方向不一致，请修改。",
                            "PayApplyInvoiceValidator_4", "fi-ap-opplugin", new Object[]{}), message));
                } else {
                    this.addMessage(dataEntity, String.format(ResManager.loadKDString(
                            "付款申请单核准金额与%1$s价税合计的金额方向不一致，请修改。",
                            "PayApplyInvoiceValidator_5", "fi-ap-opplugin", new Object[]{}), message));
                }
            }

            if (!otherOccupyInvBillNos.isEmpty()) {
                // Bill numbers are joined with the enumeration comma.
                this.addMessage(dataEntity, String.format(ResManager.loadKDString(
                        "收票单%1$s已与财务应付单关联，不能作为预付款发票，请删除发票或取消与应付的关联后重试。",
                        "PayApplyInvoiceValidator_6", "fi-ap-opplugin", new Object[]{}), String.join("、", otherOccupyInvBillNos)));
            }

            if (!hasMatchInvBillNos.isEmpty()) {
                this.addMessage(dataEntity, String.format(ResManager.loadKDString(
                        "收票单%1$s已进行发票匹配，不能作为预付款发票，请取消匹配后重试。",
                        "PayApplyInvoiceValidator_15", "fi-ap-opplugin", new Object[]{}), String.join("、", hasMatchInvBillNos)));
            }

            // Bills that failed the source or sign rules still go to the tolerance check; only a
            // non-prepay row or an empty invoice entry keeps a bill out.
            if (!isExistNoPrePay && !invEntry.isEmpty()) {
                needToleranceBills.add(dataEntity);
            }

        }

        // Runs once after the loop so all bills go to the tolerance service in one batch.
        doToleranceValidator(needToleranceBills, inDbInvoiceMap, InvoiceVOMap);

    }

    /**
     * 调用容差匹配校验-到票预付待付款申请单打开时
     */
    private void doToleranceValidator(List<ExtendedDataEntity> needToleranceBills, Map<Long, DynamicObject> inDbInvoiceMap, Map<String, InvoiceVO> InvoiceVOMap) {

        // No service or scheme lookup happens when no bill qualified.
        if (needToleranceBills.isEmpty()) {
            return;
        }

        List<Map<String, Object>> params = new ArrayList<>(32);

        for (ExtendedDataEntity dataEntity : needToleranceBills) {

            DynamicObject applyBill = dataEntity.getDataEntity();
            // Sums invoice price-tax totals for the bill, preferring the stored total over the
            // cloud total. Invoices flagged for sign above are still summed, and rows that resolve
            // to nothing add zero.
            BigDecimal invoiceTotalAmount = BigDecimal.ZERO;
            DynamicObjectCollection invEntry = applyBill.getDynamicObjectCollection("inventry");
            DynamicObjectCollection entry = applyBill.getDynamicObjectCollection("entry");
            for (DynamicObject invRow : invEntry) {
                DynamicObject invoice = inDbInvoiceMap.get(invRow.getLong("invid"));
                InvoiceVO invoiceVO = InvoiceVOMap.get(invRow.getString("i_serialno"));
                if (invoice != null) {
                    invoiceTotalAmount = invoiceTotalAmount.add(invoice.getBigDecimal("pricetaxtotal"));
                } else if (invoiceVO != null) {
                    invoiceTotalAmount = invoiceTotalAmount.add(invoiceVO.getTotalAmount());
                }
            }

            // Only bills whose rows all have business type "202" reach this point, so this sums
            // the approved amount of every row.
            BigDecimal e_approvedseleamt = BigDecimal.ZERO;
            for (DynamicObject applyRow : entry) {
                if ("202".equals(applyRow.getString("e_paymenttype.biztype"))) {
                    e_approvedseleamt = e_approvedseleamt.add(applyRow.getBigDecimal("e_approvedseleamt"));
                }

            }

            // The first row's counterparty stands for the whole bill; the consistency rule in
            // validate expects every row to share it.
            String eAsstactType = entry.get(0).getString("e_asstacttype");
            Long asstactMasterId = entry.get(0).getLong("e_asstact.masterid");

            // One map per bill. The service reads the control and contrast values, precision, pk
            // and organization, and match groups bills by the dimension keys set below.
            Map<String, Object> toleranceParamMap = new HashMap<>(8);
            toleranceParamMap.put("controlvalue", e_approvedseleamt);
            toleranceParamMap.put("contrastvalue", invoiceTotalAmount);
            toleranceParamMap.put("precision", applyBill.getInt("settlecurrency.amtprecision"));
            toleranceParamMap.put("pk", applyBill.getLong("id"));
            toleranceParamMap.put("bos_org", applyBill.getLong("settleorg.id"));

            // Only one of the supplier and customer slots carries the master id. For example, type
            // bd_customer with id 88 gives supplier 0 and customer 88; any other type leaves both
            // at 0. Material and material group are always 0.
            if ("bd_supplier".equals(eAsstactType)) {
                toleranceParamMap.put("bd_supplier", asstactMasterId);
                toleranceParamMap.put("bd_customer", 0L);
                toleranceParamMap.put("bd_material", 0L);
            } else if ("bd_customer".equals(eAsstactType)) {
                toleranceParamMap.put("bd_supplier", 0L);
                toleranceParamMap.put("bd_customer", asstactMasterId);
                toleranceParamMap.put("bd_material", 0L);
            } else  {
                toleranceParamMap.put("bd_supplier", 0L);
                toleranceParamMap.put("bd_customer", 0L);
                toleranceParamMap.put("bd_material", 0L);
            }

            toleranceParamMap.put("bd_currency", applyBill.getLong("settlecurrency.id"));

            toleranceParamMap.put("bd_materialgroup", 0L);

            params.add(toleranceParamMap);
        }

        if (params.isEmpty()) {
            return;
        }

        // 根据参数过滤可能匹配的维度
        Set<String> canMatchDim = canMatchDim(params);
        logger.info("PayApplyInvoiceValidator validate params is :" + params);
        // The service is told the control bill, the contrast bill and the two compared fields,
        // matching the filters used in canMatchDim; the "pk" values in its result mark bills found
        // over tolerance.
        ToleranceMatchService toleranceMatchService = new ToleranceMatchService();
        List<Map<String, Object>> resultByToleranceType = toleranceMatchService.getResultByToleranceType("ap_payapply", "ap_invoice", "e_approvedseleamt",
                "pricetaxtotal", params);
        logger.info("PayApplyInvoiceValidator validate resultByToleranceType is :" + resultByToleranceType);
        // Stays empty when the service returns nothing, so no bill is treated as over tolerance.
        Set<Object> overBillIds = new HashSet<>(8);
        if (!ObjectUtils.isEmpty(resultByToleranceType)) {
            // Pks are kept as the objects the service returns. The later lookup with a boxed long
            // only succeeds when they are Long values, whereas canMatchDim compares pks as
            // strings.
            overBillIds = resultByToleranceType.stream().map(m -> m.get("pk")).collect(Collectors.toSet());
        }

        //根据容差匹配结果校验
        for (ExtendedDataEntity dataEntity : needToleranceBills) {

            DynamicObject applyBill = dataEntity.getDataEntity();
            // Recomputes the same invoice total as the parameter loop, using the same
            // stored-before-cloud rule.
            BigDecimal invoiceTotalAmount = BigDecimal.ZERO;
            DynamicObjectCollection invEntry = applyBill.getDynamicObjectCollection("inventry");
            DynamicObjectCollection entry = applyBill.getDynamicObjectCollection("entry");
            for (DynamicObject invRow : invEntry) {
                DynamicObject invoice = inDbInvoiceMap.get(invRow.getLong("invid"));
                InvoiceVO invoiceVO = InvoiceVOMap.get(invRow.getString("i_serialno"));
                if (invoice != null) {
                    invoiceTotalAmount = invoiceTotalAmount.add(invoice.getBigDecimal("pricetaxtotal"));
                } else if (invoiceVO != null) {
                    invoiceTotalAmount = invoiceTotalAmount.add(invoiceVO.getTotalAmount());
                }
            }

            // 预付款核准金额合计
            BigDecimal e_approvedseleamt = BigDecimal.ZERO;
            for (DynamicObject applyRow : entry) {
                if ("202".equals(applyRow.getString("e_paymenttype.biztype"))) {
                    e_approvedseleamt = e_approvedseleamt.add(applyRow.getBigDecimal("e_approvedseleamt"));
                }
            }


            // Used in string form against canMatchDim and in boxed form against overBillIds.
            long billId = applyBill.getLong("id");
            // 匹配到容差维度的单据，按容差匹配结果校验
            if (canMatchDim.contains(String.valueOf(billId)) && overBillIds.contains(billId)) {
                // A bill covered by a scheme row fails only when the service lists it. Bills the
                // service accepts pass even if their amounts differ.
                this.addMessage(dataEntity, ResManager.loadKDString(
                        "预付金额与预付发票的差异超过容差范围，请检查。",
                        "PayApplyInvoiceValidator_8", "fi-ap-opplugin", new Object[]{}));
            }

            // 未匹配到容差维度的单据，核准金额须与发票价税合计一致
            if (!canMatchDim.contains(String.valueOf(billId)) && e_approvedseleamt.compareTo(invoiceTotalAmount) != 0) {
                // A bill outside every scheme row must match exactly. Approved 100.00 against
                // invoices 100.01 fails, while 100.0 against 100.00 passes because compareTo
                // ignores scale. Both branches show the same text under different keys.
                this.addMessage(dataEntity, ResManager.loadKDString(
                        "预付金额与预付发票的差异超过容差范围，请检查。",
                        "PayApplyInvoiceValidator_7", "fi-ap-opplugin", new Object[]{}));
            }
        }




    }

    /**
     * Builds a label from number and code, such as the number part alone when the code is empty,
     * or both joined by "、". It returns null when both are empty.
     */
    private String spiltCodeAndNoStr(String invoiceNo, String invoiceCode) {
        StringBuilder message = new StringBuilder();
        if (!ObjectUtils.isEmpty(invoiceNo)) {
            message.append(String.format(
                    ResManager.loadKDString("发票号码%1$s", "PayApplyInvoiceValidator_9", "fi-ap-opplugin", new Object[]{}),
                    invoiceNo));
        }
        if (!ObjectUtils.isEmpty(invoiceCode)) {
            // The separator is added only when a number part already stands before the code.
            if (message.length() != 0) {
                message.append("、");
            }
            message.append(String.format(
                    ResManager.loadKDString("发票代码%1$s", "PayApplyInvoiceValidator_10", "fi-ap-opplugin", new Object[]{}),
                    invoiceCode));
        }

        return message.length() == 0 ? null : message.toString();
    }

    /**
     * Collects invid from every invoice row of every bill into a set, so repeated invoices are
     * queried once. It then maps the query rows by id.
     */
    private Map<Long, DynamicObject> getInDbInvoiceMap(ExtendedDataEntity[] datas) {
        Set<Long> invoiceIds = new HashSet<>(8);
        for (ExtendedDataEntity dataEntity : datas) {
            DynamicObject applyBill = dataEntity.getDataEntity();
            DynamicObjectCollection invEntry = applyBill.getDynamicObjectCollection("inventry");
            for (DynamicObject invRow : invEntry) {
                invoiceIds.add(invRow.getLong("invid"));
            }
        }

        // Only the fields read by validate and getCloudInvoiceMap are selected.
        DynamicObjectCollection invoices = QueryServiceHelper.query("ap_invoice",
                "id,pricetaxtotal,unrelatedamt,serialno,invoiceno,invoicecode,billno,ismatched", new QFilter[]{
                        new QFilter("id", "in", invoiceIds)
                });
        Map<Long, DynamicObject> inDbInvoiceMap = new HashMap<>(8);
        for (DynamicObject invoice : invoices) {
            inDbInvoiceMap.put(invoice.getLong("id"), invoice);
        }

        return inDbInvoiceMap;
    }

    /**
     * 获取发票云中未入库的发票，按流水号索引
     */
    private Map<String, InvoiceVO> getCloudInvoiceMap(ExtendedDataEntity[] datas, Map<Long, DynamicObject> inDbInvoiceMap) {

        // 已在库中的发票流水号
        Set<String> hasInDbSerials = new HashSet<>(8);
        // Serials of invoices already stored, so those invoices are not fetched again from the
        // cloud.
        for (Map.Entry<Long, DynamicObject> entrySet : inDbInvoiceMap.entrySet()) {
            DynamicObject invoice = entrySet.getValue();
            String serialNo = invoice.getString("serialno");
            if (!ObjectUtils.isEmpty(serialNo)) {
                hasInDbSerials.add(serialNo);
            }
        }

        Map<Long, Set<String>> orgForSerialNosMap = new HashMap<>(8);
        for (ExtendedDataEntity dataEntity : datas) {
            DynamicObject applyBill = dataEntity.getDataEntity();
            long orgId = applyBill.getLong("settleorg.id");
            DynamicObjectCollection invEntry = applyBill.getDynamicObjectCollection("inventry");
            for (DynamicObject invRow : invEntry) {
                String serialNo = invRow.getString("i_serialno");
                // Only rows whose source type is the collect value and whose serial is not stored
                // are requested, grouped by the bill's settlement organization.
                if (ApplyInvSrcTypeEnum.INVOICECOLLECT.getValue().equals(invRow.getString("i_srctype"))
                        && !hasInDbSerials.contains(serialNo)) {
                    // getOrDefault returns a fresh set for a new organization, and the put stores
                    // it so later rows add to the same set.
                    Set<String> serialNos = orgForSerialNosMap.getOrDefault(orgId, new HashSet<>(8));
                    serialNos.add(serialNo);
                    orgForSerialNosMap.put(orgId, serialNos);
                }
            }
        }

        Map<String, InvoiceVO> InvoiceVOMap = new HashMap<>(8);

        // 按照结算组织查询云端发票
        if (!orgForSerialNosMap.isEmpty()) {
            // Each organization's serials are joined with commas, and one cloud call covers all
            // organizations.
            Map<Long, String> orgForSerialMap = new HashMap<>(64);
            for (Map.Entry<Long, Set<String>> entrySet : orgForSerialNosMap.entrySet()) {
                orgForSerialMap.put(entrySet.getKey(), String.join(",", entrySet.getValue()));
            }
            List<InvoiceVO> invoiceVOS = CallCloudHelper.queryCloudInvoice(orgForSerialMap);

            for (InvoiceVO invoiceVO : invoiceVOS) {
                // Results are keyed by serial, so a serial returned twice keeps the later invoice.
                InvoiceVOMap.put(invoiceVO.getSerialNo(), invoiceVO);
            }
        }

        return InvoiceVOMap;

    }

    /**
     * 获取可以匹配的维度集合的传入参数，使用这些传入参数匹配其余的维度
     *
     * @param params 所有控制单据的传入的参数
     * @return 所有可能匹配的控制单据pk集合
     */
    private Set<String> canMatchDim(List<Map<String, Object>> params) {
        // Returns the pks, as strings, of bills covered by a row of the enabled tolerance scheme.
        // The set is empty when no enabled tolerance type exists for this bill pair and these
        // fields, no enabled scheme exists, or no scheme row uses the type.
        Set<String> result = new HashSet<>(16);
        if (params.size() == 0) {
            return result;
        }
        // The type must match the same controller, contraster and compared fields that
        // doToleranceValidator passes to the service.
        DynamicObject toleranceType = BusinessDataServiceHelper.loadSingle("ap_tolerancetype", "id",
                new QFilter[]{
                        new QFilter("controller", "=", "ap_payapply"),
                        new QFilter("contraster", "=", "ap_invoice"),
                        new QFilter("controlitem", "=", "e_approvedseleamt"),
                        new QFilter("contrastitem", "=", "pricetaxtotal"),
                        new QFilter("enable", "=", Boolean.TRUE)
                });
        if (toleranceType == null) {
            return result;
        }
        Long toleranceTypeId = toleranceType.getLong("id");
        // The scheme is filtered only by bill pair and enable state, and it is read through the
        // cache.
        DynamicObject toleranceScheme = BusinessDataServiceHelper.loadSingleFromCache("ap_tolerancescheme", new QFilter[]{
                new QFilter("controller", "=", "ap_payapply"),
                new QFilter("contraster", "=", "ap_invoice"),
                new QFilter("enable", "=", Boolean.TRUE)
        });
        if (toleranceScheme == null) {
            return result;
        }
        DynamicObjectCollection entry = toleranceScheme.getDynamicObjectCollection("entry");
        // Only the first scheme row using this tolerance type is evaluated; later rows with the
        // same type are ignored.
        for (DynamicObject row : entry) {
            Long rowToleranceTypeId = row.getDynamicObject("e_tolerancetypeid").getLong("id");
            if (toleranceTypeId.equals(rowToleranceTypeId)) {
                match(row, params, result);
                break;
            }
        }
        return result;
    }

    private void match(DynamicObject row, List<Map<String, Object>> params, Set<String> result) {
        // e_tolerancedim holds dimension names after a leading character. substring(1) drops that
        // character before the split, so ",bd_supplier,bd_currency" gives bd_supplier and
        // bd_currency.
        String toleranceDim = row.getString("e_tolerancedim");
        String dimensionMap = row.getString("e_dimensionmap");
        String[] toleranceDims = new String[0];
        DynamicObjectCollection subEntry = row.getDynamicObjectCollection("subentry");
        // With no dimensions configured, the else branch below counts every bill as covered.
        if (toleranceDim != null && !"".equals(toleranceDim)) {
            toleranceDims = toleranceDim.substring(1).split(",");
            Map<String, List<Map<String, Object>>> paramGroupByDim = new HashMap<>(16);
            // Bills are grouped by a key made from their values for each dimension, joined with
            // "_": supplier 5 and currency 1 give "5_1", and an empty value gives "null". A bill
            // missing a dimension key gets no key and is never covered.
            for (Map<String, Object> param : params) {
                StringBuilder matchKey = null;
                for (String dim : toleranceDims) {
                    if (!param.containsKey(dim)) {
                        matchKey = null;
                        break;
                    }
                    Object dimValues = param.get(dim);
                    if (dimValues != null && !"".equals(dimValues)) {
                        // A list value is joined with "_" when it comes first in the key.
                        if (dimValues instanceof List) {
                            List<Long> dimList = (List<Long>) dimValues;
                            List<String> dimStrList = dimList.stream().map(v -> String.valueOf(v)).collect(Collectors.toList());
                            if (matchKey == null) {
                                matchKey = new StringBuilder(String.join("_", dimStrList));
                            } else {
                                matchKey.append('_').append(String.valueOf(dimValues));
                            }
                        } else {
                            if (matchKey == null) {
                                matchKey = new StringBuilder(String.valueOf(param.get(dim)));
                            } else {
                                matchKey.append('_').append(String.valueOf(param.get(dim)));
                            }
                        }
                    } else {
                        if (matchKey == null) {
                            matchKey = new StringBuilder("null");
                        } else {
                            matchKey.append('_').append("null");
                        }
                    }
                }
                // Bills with equal keys share one list, so each group is tested only once against
                // the scheme.
                if (matchKey != null) {
                    List<Map<String, Object>> paramList = paramGroupByDim.get(matchKey.toString());
                    if (paramList == null) {
                        paramList = new ArrayList<>(16);
                        paramList.add(param);
                        paramGroupByDim.put(matchKey.toString(), paramList);
                    } else {
                        paramList.add(param);
                    }
                }
            }
            List<Map<String, Object>> tolerances = new ArrayList<>(16);
            // The JSON maps subentry field names to dimension names. Only names ending in "_pk"
            // are used, with the suffix cut off, so "bd_supplier_pk" becomes "bd_supplier".
            Map<String, String> toleranceDimMap = SerializationUtils.fromJsonString(dimensionMap, Map.class);
            for (DynamicObject entry : subEntry) {
                Map<String, Object> rowTolerance = new HashMap<>(16);
                for (Map.Entry<String, String> entrySet : toleranceDimMap.entrySet()) {
                    if (!entrySet.getValue().endsWith("_pk")) {
                        continue;
                    }
                    String dimensionKey = entrySet.getValue().substring(0, entrySet.getValue().length() - 3);
                    String dimensionValues = entry.getString(entrySet.getKey());
                    // The field's comma list becomes a set of ids with empty pieces skipped. An
                    // empty field therefore gives an empty set, which the test below treats as
                    // accepting any value.
                    List<String> dimensionPkList = Stream.of(dimensionValues.split(",")).collect(Collectors.toList());
                    Map<Long, Object> dimensionPkLongList = new HashMap<>(8);
                    for (String pk : dimensionPkList) {
                        if (!"".equals(pk)) {
                            dimensionPkLongList.put(Long.valueOf(pk), pk);
                        }
                    }
                    rowTolerance.put(dimensionKey, dimensionPkLongList);
                }
                tolerances.add(rowTolerance);
            }
            // The first bill stands for its whole group. The first subentry row it satisfies adds
            // every pk in the group and ends the search for that group.
            for (Map.Entry<String, List<Map<String, Object>>> entrySet : paramGroupByDim.entrySet()) {
                List<Map<String, Object>> value = entrySet.getValue();
                Map<String, Object> firstParam = value.get(0);
                for (Map<String, Object> map : tolerances) {
                    boolean isMatch = true;
                    for (String dim : toleranceDims) {
                        Object dimValues = firstParam.get(dim);
                        // A dimension with no id set, or an empty one, accepts any value.
                        Map<Long, Long> dimPks = (Map<Long, Long>) map.get(dim);
                        if (dimValues != null && !"".equals(dimValues)) {
                            if (dimValues instanceof List) {
                                List<Long> values = (List<Long>) dimValues;
                                boolean isContainsOne = false;
                                if (dimPks.size() != 0) {
                                    for (Long dataId : values) {
                                        if (dimPks.get(dataId) != null) {
                                            isContainsOne = true;
                                            break;
                                        }
                                    }
                                    if (!isContainsOne) {
                                        isMatch = false;
                                    }
                                }
                            } else {
                                // A single value must be in a non-empty set: with {5, 7}, supplier
                                // 5 matches and 9 fails. The 0 stored for an unused supplier slot
                                // also fails a non-empty set.
                                if (dimPks != null && dimPks.size() != 0 && dimPks.get((Long) firstParam.get(dim)) == null) {
                                    isMatch = false;
                                    break;
                                }
                            }
                        } else {
                            // A null or empty value fails whenever the row restricts that
                            // dimension.
                            if (dimPks != null && dimPks.size() != 0) {
                                isMatch = false;
                                break;
                            }
                        }
                    }
                    if (isMatch) {
                        for (Map<String, Object> param : value) {
                            result.add(String.valueOf(param.get("pk")));
                        }
                        break;
                    }
                }
            }
        } else {
            // Every bill is covered when the scheme row has no dimension string.
            for (Map<String, Object> param : params) {
                result.add(String.valueOf(param.get("pk")));
            }
        }
    }

}
