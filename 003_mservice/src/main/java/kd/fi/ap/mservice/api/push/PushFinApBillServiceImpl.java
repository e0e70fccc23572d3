/*
 * Customizes the generic push flow for bills of entity "ap_finapbill". The calculator and
 * amount-reset hooks add the adjustment amount to the calculation input, copy the adjustment
 * results back, and seed the outstanding unverified, uninvoiced, unlocked and unsettled amounts
 * from the computed totals on each entry and on the head. After the base push, afterPush marks
 * entries as fully invoiced when the source is "ap_invoice", recomputes base-unit quantities when
 * a quantity was passed in, and rebuilds payment plan entries. It then adds invoice entries
 * fetched by serial number for "invcloud" invoice rows. Every field key comes from the shared
 * finApBillModel instance.
 */
package kd.fi.ap.mservice.api.push;

import java.math.BigDecimal;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.property.EntryProp;
import kd.fi.arapcommon.convert.InitConvertHelper;
import kd.bos.script.annotations.KSObject;
import kd.fi.ap.enums.InvoiceSrcTypeEnum;
import kd.fi.ap.piaozone.InvoiceCollectHelper;
import kd.fi.ap.piaozone.InvoiceHelper;
import kd.fi.arapcommon.api.param.AssignBillPushParam;
import kd.fi.arapcommon.api.param.BillHeadAmtParam;
import kd.fi.arapcommon.api.param.CalculatorParam;
import kd.fi.arapcommon.api.param.ServiceNameEnum;
import kd.fi.arapcommon.api.push.AbstractPushBillService;
import kd.fi.arapcommon.business.piaozone.info.InvoiceItemVO;
import kd.fi.arapcommon.business.piaozone.info.InvoiceVO;
import kd.fi.arapcommon.business.piaozone.info.QueryInvoiceDetailInfo;
import kd.fi.arapcommon.business.piaozone.kingdee.APIHelper;
import kd.fi.arapcommon.business.price.PriceLocalCalculator;
import kd.fi.arapcommon.enums.InvoiceType;
import kd.fi.arapcommon.helper.InvoiceTypeHelper;
import kd.fi.arapcommon.model.FinApBillModel;
import kd.fi.arapcommon.service.plan.split.PlanSplitAndBuilder;
import kd.fi.arapcommon.util.StringUtils;

@KSObject
public class PushFinApBillServiceImpl extends AbstractPushBillService {

    /**
     * Holds the entry and head field keys used by every hook below; one instance is shared by all
     * calls on this service object.
     */
    protected FinApBillModel finApBillModel = new FinApBillModel();


    @Override
    protected CalculatorParam genCalculatorParam(DynamicObject targetBill, DynamicObject targetBillEntry) {
        // Keeps everything the base class builds and adds only the entry's adjustment amount, so
        // the adjustment is part of the calculation input.
        CalculatorParam calculatorParam = super.genCalculatorParam(targetBill, targetBillEntry);
        calculatorParam.setAdjustAmt(targetBillEntry.getBigDecimal(finApBillModel.E_ADJUSTAMOUNT));
        return calculatorParam;
    }



    @Override
    protected void resetEntryAmtField(PriceLocalCalculator localCalculator, DynamicObject targetBillEntry, List<AssignBillPushParam> paramList) {
        super.resetEntryAmtField(localCalculator, targetBillEntry, paramList);
        // Writes the calculator's adjustment results back to the entry before the base class's
        // values are used to seed the outstanding amounts below.
        targetBillEntry.set(finApBillModel.E_ADJUSTAMOUNT, localCalculator.getAdjustamt());
        targetBillEntry.set(finApBillModel.E_ADJUSTLOCALAMT, localCalculator.getAdjustamtlocal());

        // The unverified amount starts from the computed amount, while the uninvoiced, unlocked
        // and unsettled amounts start from the price-tax total, with the local unsettled amount
        // taken from the local-currency total.
        targetBillEntry.set(finApBillModel.E_UNVERIFYAMT, localCalculator.getAmount());
        targetBillEntry.set(finApBillModel.E_UNINVOICEDAMT, localCalculator.getPricetaxtotal());
        targetBillEntry.set(finApBillModel.E_UNLOCKAMT, localCalculator.getPricetaxtotal());
        targetBillEntry.set(finApBillModel.E_UNSETTLEAMT, localCalculator.getPricetaxtotal());
        targetBillEntry.set(finApBillModel.E_UNSETTLELOCALAMT, localCalculator.getPricetaxtotallocal());
    }

    @Override
    protected void resetHeadAmtField(DynamicObject targetBill, BillHeadAmtParam billHeadAmtParam) {
        super.resetHeadAmtField(targetBill, billHeadAmtParam);
        targetBill.set(finApBillModel.HEAD_ADJUSTAMOUNT, billHeadAmtParam.getAdjustAmt());
        targetBill.set(finApBillModel.HEAD_ADJUSTLOCALAMT, billHeadAmtParam.getAdjustAmtLocal());

        // The head mirrors the entry rule: unverified amount from the head amount, uninvoiced and
        // unsettled amounts from the price-tax total, and the local unsettled amount from its
        // local-currency total.
        targetBill.set(finApBillModel.HEAD_UNVERIFYAMOUNT, billHeadAmtParam.getAmount());
        targetBill.set(finApBillModel.HEAD_UNINVOICEDAMT, billHeadAmtParam.getPriceTaxTotal());
        targetBill.set(finApBillModel.HEAD_UNSETTLEAMOUNT, billHeadAmtParam.getPriceTaxTotal());
        targetBill.set(finApBillModel.HEAD_UNSETTLELOCALAMT, billHeadAmtParam.getPriceTaxTotalLocal());
    }

    @Override
    protected void afterPush(String sourEntity, String sourEntryEntity,
                             List<AssignBillPushParam> paramList, String ruleId,
                             List<DynamicObject> targetBills) {
        super.afterPush(sourEntity, sourEntryEntity, paramList, ruleId, targetBills);
        //由发票下推时，分录视为已全部收票
        if("ap_invoice".equals(sourEntity)){
            // Runs after the base push, so it replaces the uninvoiced amount that
            // resetEntryAmtField set on each entry.
            reSetEntryInvoicedAmt(targetBills);
        }
        // Base-unit and unverified quantities are recomputed only if at least one push parameter
        // carries a target value for "quantity". Otherwise the converted quantities stay as they
        // are.
        Optional<AssignBillPushParam> entryPushParamOptional = paramList.stream().
                filter(entryPushParam -> entryPushParam.getTarFieldValueMap().get("quantity") != null).findAny();
        if (entryPushParamOptional.isPresent()) {
            reSetEntryQty(targetBills);
        }
        // Runs for every push, whatever the source, after the entry amount and quantity changes
        // above.
        reSetPlanEntry(targetBills);

        // Invoice entries are added last, after amounts, quantities and plan entries are final.
        setInvoiceEntry(paramList, targetBills);
    }


    /**
     * Also used in setInvoiceEntry to look up the metadata of the "inventry" collection.
     */
    protected String getTargetEntity() {
        return "ap_finapbill";
    }

    /**
     * For each entry, the uninvoiced amount becomes zero and the invoiced amount becomes the
     * entry's price-tax total. For example, a total of 1130 gives invoiced 1130 and uninvoiced 0.
     */
    private void reSetEntryInvoicedAmt(List<DynamicObject> targetBills) {
        for (DynamicObject targetBill : targetBills) {
            DynamicObjectCollection entries = targetBill.getDynamicObjectCollection(getTargetEntryEntity());
            for (DynamicObject entry : entries) {
                entry.set(finApBillModel.E_UNINVOICEDAMT, BigDecimal.ZERO);
                entry.set(finApBillModel.E_INVOICEDAMT, entry.getBigDecimal(finApBillModel.E_PRICETAXTOTAL));
            }
        }
    }

    /**
     * 根据基本单位换算关系重新设置基本单位数量及未核销数量
     */
    private void reSetEntryQty(List<DynamicObject> targetBills) {
        for (DynamicObject targetBill : targetBills) {
            DynamicObjectCollection entries = targetBill.getDynamicObjectCollection(getTargetEntryEntity());
            for (DynamicObject entry : entries) {
                DynamicObject baseunit = entry.getDynamicObject(finApBillModel.E_BASEUNIT);
                BigDecimal quantity = entry.getBigDecimal(finApBillModel.E_QUANTITY);
                BigDecimal covertRate = entry.getBigDecimal(finApBillModel.E_UNITCOEFFICIENT);
                // The base-unit quantity is derived by the helper from the bill-unit quantity, the
                // unit coefficient and the base unit.
                BigDecimal baseQty = InitConvertHelper.getBaseunitqty(quantity, covertRate, baseunit);
                entry.set(finApBillModel.E_BASEUNITQTY, baseQty);
                // The unverified quantity takes the bill-unit quantity, not the base-unit quantity
                // computed above.
                entry.set(finApBillModel.E_UNVERIFYQTY, quantity);
            }
        }
    }

    /**
     * 更新付款计划分录的关联金额字段
     */
    private void reSetPlanEntry(List<DynamicObject> targetBills){
        // The whole batch of target bills is handed to the plan builder in one call.
        PlanSplitAndBuilder.splitAndBuild(targetBills.toArray(new DynamicObject[0]));
    }


    private void setInvoiceEntry(List<AssignBillPushParam> paramList, List<DynamicObject> targetBills) {
        // Only push parameters that carry invoice rows matter here. If none do, the method returns
        // before the invoice-type lookup, the remote query and the deduction update.
        List<AssignBillPushParam> invoiceParamList = paramList.stream().filter(pushParam -> !pushParam.getTarInvEntrys().isEmpty())
                .collect(Collectors.toList());
        if (ObjectUtils.isEmpty(invoiceParamList)) {
            return;
        }

        Map<String, Long> invoiceTypePKMap = InvoiceTypeHelper.getInvoiceTypePKMap();

        for (DynamicObject targetBill : targetBills) {
            DynamicObjectCollection targetBillEntries = targetBill.getDynamicObjectCollection(getTargetEntryEntity());
            // Gathers the source bill ids of this target bill's entries. Each entry's source id is
            // read as an object and parsed as a long from its string form.
            Set<Long> srcBillIds = new HashSet<>(4);
            for (DynamicObject targetBillEntry : targetBillEntries) {
                Object sourIdObj = targetBillEntry.get(getTargetSourIdKey());
                srcBillIds.add(Long.parseLong(sourIdObj.toString()));
            }
            // 根据源单分录取发票
            // 从发票模块获取发票信息
            Set<String> invSerial = new HashSet<>(8);
            for (AssignBillPushParam pushParam : invoiceParamList) {
                // A parameter contributes serial numbers only if its source bill fed this target
                // bill, so invoices are attached only to the bills built from their source.
                if (!srcBillIds.contains(pushParam.getSourBillId())) {
                    continue;
                }
                List<Map<String, Object>> invEntryValues = pushParam.getTarInvEntrys();
                for (Map<String, Object> invRowValue : invEntryValues) {
                    // Only rows whose source type is "invcloud" are queried. The set collapses
                    // repeated serial numbers, so an invoice named by several source rows is
                    // fetched and added once.
                    if ("invcloud".equals(invRowValue.get("i_srctype"))) {
                        invSerial.add((String) invRowValue.get("i_serialno"));
                    }
                }
            }
            if (invSerial.isEmpty()) {
                continue;
            }
            DynamicObject org = targetBill.getDynamicObject("org");
            // All serial numbers of one target bill go into a single comma-joined query, scoped to
            // that bill's organization. This means one remote call per target bill that has
            // serials.
            QueryInvoiceDetailInfo queryInvoiceDetail = InvoiceCollectHelper.buildQueryInvoiceDetail(org, String.join(",", invSerial));
            List<InvoiceVO> invoiceVOs = APIHelper.queryInvoiceDetailBySerialNo(queryInvoiceDetail);
            // When no invoices come back, the bill gets no invoice entries and processing moves on
            // to the next bill.
            if(ObjectUtils.isEmpty(invoiceVOs)){
                continue;
            }
            // 发票分录
            EntryProp prop = (EntryProp) EntityMetadataCache.getDataEntityType(getTargetEntity()).findProperty("inventry");
            DynamicObjectType dt = prop.getDynamicCollectionItemPropertyType();
            for (InvoiceVO invoiceVO : invoiceVOs) {
                DynamicObject invoiceEntry = new DynamicObject(dt);

                String invoiceType = invoiceVO.getInvoiceType();
                invoiceEntry.set("i_invoicetype", InvoiceType.getValue(invoiceType));
                // An invoice type missing from the map gets 0L. computeIfAbsent also stores that
                // 0L in the map for later lookups.
                invoiceEntry.set("i_invoicetypef7", invoiceTypePKMap.computeIfAbsent(invoiceType, v -> 0L));

                invoiceEntry.set("i_invoicecode", invoiceVO.getInvoiceCode());
                invoiceEntry.set("i_invoiceno", invoiceVO.getInvoiceNo());
                invoiceEntry.set("i_invoicedate", invoiceVO.getInvoiceDate());
                invoiceEntry.set("i_pricetaxtotal", invoiceVO.getTotalAmount());
                // The usable amount starts equal to the invoice total.
                invoiceEntry.set("i_canuseamt", invoiceVO.getTotalAmount());
                invoiceEntry.set("i_currency", 1L);
                invoiceEntry.set("i_tax", invoiceVO.getTaxAmount());
                invoiceEntry.set("i_amount", invoiceVO.getInvoiceAmount());
                invoiceEntry.set("i_serialno", invoiceVO.getSerialNo());
                invoiceEntry.set("i_asstactname", invoiceVO.getSalerName());
                invoiceEntry.set("i_buyername", invoiceVO.getBuyerName());
                // The invoice counts as deductible only when the deduction flag is exactly "1".
                // Any other value, including null, gives false.
                invoiceEntry.set("i_istaxdeduction", "1".equals(invoiceVO.getCanBeDeduction()) ? Boolean.TRUE : Boolean.FALSE);
                invoiceEntry.set("i_remark", StringUtils.trim(invoiceVO.getRemark()));
                // New rows get the supplier-coordinate source type, not the "invcloud" type that
                // was used to select their serial numbers.
                invoiceEntry.set("i_srctype", InvoiceSrcTypeEnum.SUPPLIERCOORDINATE.getValue());
                invoiceEntry.set("i_issupplement", "0");
                List<InvoiceItemVO> items = invoiceVO.getItems();
                if (!ObjectUtils.isEmpty(items)) {
                    // A tax rate is set only when all items share one rate. For example, items at
                    // 13% and 9% give two set members, so the rate is left unset. A null rate also
                    // counts as one distinct value.
                    Set<BigDecimal> taxRateSet = items.stream().map(InvoiceItemVO::getTaxRate).collect(Collectors.toSet());
                    if (taxRateSet.size() == 1) {
                        invoiceEntry.set("i_taxrate", items.get(0).getTaxRate());
                    }
                }
                targetBill.getDynamicObjectCollection("inventry").add(invoiceEntry);
            }
        }
        // Runs once over all target bills after the loop, even if no bill received new invoice
        // entries, provided some parameter carried invoice rows.
        InvoiceHelper.updateFinTaxDeductionLogic(targetBills.toArray(new DynamicObject[0]), false);
    }

    public String getServiceName() {
        // Identifies this push service by the PUSHFINAP enum value.
        return ServiceNameEnum.PUSHFINAP.getValue();
    }
}
