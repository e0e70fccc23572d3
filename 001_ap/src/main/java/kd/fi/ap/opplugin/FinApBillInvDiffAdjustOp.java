/*
 * Redoes the invoice difference adjustment for payable bills at the end of the operation
 * transaction. All invoices referenced by the bills' inventry rows are loaded once. Then, for each
 * bill in turn, its recorded used amounts are captured and reset to zero, the bill and its
 * invoices are repaired, the adjustment service runs in ROLLBACKTHENADJUST mode and the amounts
 * are deducted again. Invoice objects are shared across bills through one map, so later bills see
 * changes made by earlier ones. The invoices are saved once after the loop, followed by the bills
 * and the invoice-to-bill relations gathered along the way.
 */
package kd.fi.ap.opplugin;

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
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.ap.business.invoice.InvoiceAdjustDiffService;
import kd.fi.ap.enums.InvoiceAdjustEnum;
import kd.fi.ap.mservice.assign.AbstractAssignService;
import kd.fi.ap.mservice.assign.AutoAssignService;
import kd.fi.ap.piaozone.InvoiceCollectHelper;
import kd.fi.ap.piaozone.InvoiceHelper;
import kd.fi.ap.validator.AdjustDiffValidator;
import kd.fi.ap.validator.FinApBillInvDiffAdjustValidator;
import kd.fi.ap.vo.InvoiceAdjustParam;
import kd.fi.arapcommon.enums.ApInvoiceServiceEnum;
import kd.fi.arapcommon.factory.ArApServiceAPIFactory;
import kd.fi.arapcommon.helper.BillRelationBuilder;
import kd.fi.arapcommon.opplugin.ArapBaseOp;
import kd.fi.arapcommon.service.plan.split.helper.PlanSplitSchemeServiceHelper;

/**
 * 应付单发票差异调整
 * 1、还原应付单已占用的发票金额
 * 2、调用InvoiceAdjustDiffService（差异调整服务）重新进行差异调整
 * 3、已占用金额为0的发票行，重新建立发票与应付单的关联关系
 */
public class FinApBillInvDiffAdjustOp extends ArapBaseOp {

    /**
     * Keeps the base validators first, then adds the difference adjust check and an
     * AdjustDiffValidator set to ignore the system parameter, matching the adjustment parameter
     * built in endOperationTransaction.
     */
    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        super.onAddValidators(e);
        e.addValidator(new FinApBillInvDiffAdjustValidator());
        AdjustDiffValidator adjustDiffValidator = new AdjustDiffValidator();
        adjustDiffValidator.setIgnoreSysParam(true);
        e.addValidator(adjustDiffValidator);
    }

    @Override
    public void endOperationTransaction(EndOperationTransactionArgs e) {
        DynamicObject[] dataEntities = e.getDataEntities();
        InvoiceAdjustDiffService adjustDiffService = (InvoiceAdjustDiffService) ArApServiceAPIFactory.getService(ApInvoiceServiceEnum.INVOCIEADJUST.getValue());
        // The mode here is ROLLBACKTHENADJUST, where the collection operation uses ADJUST;
        // ignoreSysParam is set on the parameter just as on the validator.
        InvoiceAdjustParam invoiceAdjustParam = new InvoiceAdjustParam(InvoiceAdjustEnum.ROLLBACKTHENADJUST);
        invoiceAdjustParam.setIgnoreSysParam(true);
        // 先查询所有发票
        Map<Long, DynamicObject> invoiceMap = queryInvoices(dataEntities);
        // A single assignment service instance deducts amounts for every bill in the loop.
        AbstractAssignService assignService = new AutoAssignService();
        // 需要建立关联关系的应付单及发票
        Map<Long, List<Long>> needConstructBOTPMap = new HashMap<>(64);
        for (DynamicObject finApBill : dataEntities) {
            List<DynamicObject> invoices = new ArrayList<>(64);
            // Holds the original used amount per invoice id for this bill only. If two rows share
            // an invid, the later row's amount replaces the earlier one, and that invoice is also
            // added to the invoice list twice.
            Map<Long, BigDecimal> invoiceUseAmtMap = new HashMap<>(8);
            long finApBillId = finApBill.getLong("id");
            DynamicObjectCollection invEntry = finApBill.getDynamicObjectCollection("inventry");
            for (DynamicObject invRow : invEntry) {
                // The used amount is read before the row is reset; for rows of 100 and 50, the
                // total passed to repairFinBill is 150, and a bill with no invoice rows gives
                // zero.
                BigDecimal iUsedAmt = invRow.getBigDecimal("i_usedamt");
                long invId = invRow.getLong("invid");
                // 记录原已占用金额
                invoiceUseAmtMap.put(invId, iUsedAmt);
                // An invid with no loaded invoice is left out of the list passed to repair and
                // deduct, though its amount still counts in the map and in the total.
                DynamicObject invoice = invoiceMap.get(invId);
                if (invoice != null) {
                    invoices.add(invoice);
                }
                // 已占用金额为0的需要建立关联关系
                if (invRow.getBigDecimal("i_usedamt").signum() == 0) {
                    // getOrDefault followed by put creates the list on the bill's first zero row
                    // and reuses it for later ones.
                    List<Long> invIds = needConstructBOTPMap.getOrDefault(finApBillId, new ArrayList<>(64));
                    invIds.add(invId);
                    needConstructBOTPMap.put(finApBillId, invIds);
                }
                // 重置已占用金额为0
                invRow.set("i_usedamt", BigDecimal.ZERO);
            }
            // 算出应付单被占用的总金额
            BigDecimal totalUsedAmt = invoiceUseAmtMap.values().stream().reduce(BigDecimal::add).orElse(BigDecimal.ZERO);
            // 恢复应付单和对应明细的状态
            InvoiceCollectHelper.repairFinBill(totalUsedAmt, finApBill);
            // 恢复已占用的发票的占用的金额和状态
            InvoiceCollectHelper.repairInvoice(invoiceUseAmtMap, invoices.toArray(new DynamicObject[0]));
            // 进行差异调整
            adjustDiffService.executeAdjustDiff(new DynamicObject[]{finApBill}, invoiceAdjustParam);
            // Deduction runs on the bill that was just adjusted and on the same invoice objects
            // repaired above, one bill per call.
            assignService.deductAmt(new DynamicObject[]{finApBill}, invoices.toArray(new DynamicObject[0]));
        }
        // Invoices are saved once, after every bill has been processed, so an invoice shared by
        // several bills is written with all their changes; the bills are saved after the invoices,
        // through saveFinAndWriteBack.
        SaveServiceHelper.save(invoiceMap.values().toArray(new DynamicObject[0]));
        // 保存应付单并回写
        InvoiceHelper.saveFinAndWriteBack(dataEntities);

        // Relation building is skipped when no row had a zero used amount; otherwise each bill
        // gets one saveRelation call that links its queued invoice ids to the bill id, with
        // ap_invoice and ap_finapbill as the two entity types.
        if (!needConstructBOTPMap.isEmpty()) {
            BillRelationBuilder billRelationBuilder = new BillRelationBuilder("ap_invoice", "ap_finapbill");
            for (Map.Entry<Long, List<Long>> entrySet : needConstructBOTPMap.entrySet()) {
                billRelationBuilder.saveRelation(entrySet.getValue(), entrySet.getKey());
            }
        }
    }

    /**
     * Gathers the distinct invid values over all bills' inventry rows, loads those ap_invoice
     * records in one query and indexes them by id; an id with no record has no entry in the map,
     * which the loop checks for.
     */
    private Map<Long, DynamicObject> queryInvoices(DynamicObject[] dataEntities) {
        Set<Long> invoiceIds = new HashSet<>(64);
        for (DynamicObject finApBill : dataEntities) {
            DynamicObjectCollection invEntry = finApBill.getDynamicObjectCollection("inventry");
            for (DynamicObject invRow : invEntry) {
                invoiceIds.add(invRow.getLong("invid"));
            }
        }
        DynamicObject[] invoices = BusinessDataServiceHelper.load("ap_invoice", String.join(",", getQueryInvoiceSelectors()), new QFilter[]{new QFilter("id", "in", invoiceIds)});
        return Arrays.stream(invoices).collect(Collectors.toMap(inv -> inv.getLong("id"), Function.identity()));
    }

    /**
     * Invoice fields loaded by queryInvoices: header amounts, identity and status fields, and the
     * entry collection with its amounts and tax rate.
     */
    private String[] getQueryInvoiceSelectors() {
        return new String[]{
                "unrelatedamt",
                "e_pricetaxtotal",
                "entry",
                "e_unrelatedamt",
                "e_relatedamt",
                "invoicetype",
                "invoicecode",
                "invoiceno",
                "issuedate",
                "pricetaxtotal",
                "amount",
                "asstactname",
                "buyername",
                "istaxdeduction",
                "e_invname",
                "e_taxclass",
                "synstatus",
                "changesynstatustime",
                "serialno",
                "pricetaxtotal",
                "tax",
                "remark",
                "entry.taxrate",
                "billno",
                "billstatus",
                "serialno",
                "currency"
        };
    }

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        // Keeps the base plug-in's field keys, then adds header, inventry, detail, planentity and
        // preentry fields; endOperationTransaction reads inventry.invid and inventry.i_usedamt
        // directly.
        super.onPreparePropertys(e);
        List<String> fieldKeys = e.getFieldKeys();
        fieldKeys.add("inventry.i_srctype");
        fieldKeys.add("uninvoicedamt");
        fieldKeys.add("e_pricetaxtotal");
        fieldKeys.add("e_uninvoicedamt");
        fieldKeys.add("e_invoicedamt");

        //发票关联的明细字段
        fieldKeys.add("inventry.invid");
        // 记录原来发票的已占用金额
        fieldKeys.add("inventry.i_usedamt");
        fieldKeys.add("inventry.i_invoiceno");
        fieldKeys.add("inventry.i_invoicecode");
        fieldKeys.add("inventry.i_canuseamt");
        fieldKeys.add("inventry.i_billno");

        fieldKeys.add("paycond");
        fieldKeys.add("termsdate");
        fieldKeys.add("currency");
        fieldKeys.add("pricetaxtotal");
        fieldKeys.add("planentity");
        fieldKeys.add("planduedate");
        fieldKeys.add("duedate");
        fieldKeys.add("bizdate");
        fieldKeys.add("iswrittenoff");
        fieldKeys.add("sourcebilltype");
        fieldKeys.add("detailentry.seq");
        fieldKeys.add("e_pricetaxdiffamt");
        fieldKeys.add("e_taxdiffamt");
        fieldKeys.add("e_amountdiffamt");
        fieldKeys.add("e_tax");
        fieldKeys.add("tax");
        fieldKeys.add("amount");
        fieldKeys.add("quantity");
        fieldKeys.add("isvoucher");
        fieldKeys.add("e_adjustamount");
        fieldKeys.add("e_unverifyamount");
        fieldKeys.add("e_uninvoicedamt");
        fieldKeys.add("unsettleamt");
        fieldKeys.add("unverifyamount");
        fieldKeys.add("unsettleamount");
        fieldKeys.add("uninvoicedamt");
        fieldKeys.add("unlockamt");
        fieldKeys.add("unplanlockamt");
        fieldKeys.add("i_tax");
        fieldKeys.add("i_amount");
        fieldKeys.add("i_pricetaxtotal");
        fieldKeys.add("e_taxlocalamt");
        fieldKeys.add("e_amountbase");
        fieldKeys.add("e_pricetaxtotal");
        fieldKeys.add("e_pricetaxtotalbase");
        fieldKeys.add("splitscheme");
        fieldKeys.add("planpricetax");
        fieldKeys.add("unplansettleamt");
        fieldKeys.add("taxlocamt");
        fieldKeys.add("amountbase");
        fieldKeys.add("pricetaxtotalbase");
        fieldKeys.add("planpricetaxloc");
        fieldKeys.add("unplansettlelocamt");
        fieldKeys.add("basecurrency");
        fieldKeys.add("quotation");
        fieldKeys.add("exchangerate");
        fieldKeys.add("settlementtype");
        fieldKeys.add("unsettleamtbase");
        fieldKeys.add("planentity.seq");
        fieldKeys.add("planentity.plansettletype");
        fieldKeys.add("planentity.e_freezestate");
        fieldKeys.add("unsettleamountbase");
        fieldKeys.add("lockedamt");
        fieldKeys.add("isinvoicematch");
        fieldKeys.add("material");
        fieldKeys.add("planmaterial");
        fieldKeys.add("iswrittenoff");
        fieldKeys.add("ispremium");
        fieldKeys.add("istanspay");
        fieldKeys.add("settleamount");
        fieldKeys.add("e_farmproducts");
        fieldKeys.add("deductiblerate");
        fieldKeys.add("taxrate");
        fieldKeys.add("invoicebiztype");
        fieldKeys.add("curdeductibleamt");
        fieldKeys.add("intercostamt");
        fieldKeys.add("e_unallocatedamt");
        fieldKeys.add("istaxdeduction");
        fieldKeys.add("isexpensealloc");
        fieldKeys.add("allocatebyper");
        fieldKeys.add("isintax");
        fieldKeys.add("a_allocationamt");
        fieldKeys.add("a_localamt");
        fieldKeys.add("a_allocationper");
        fieldKeys.add("planentity.seq");
        fieldKeys.add("billstatus");
        fieldKeys.add("org");
        fieldKeys.add("isinvoicematch");
        fieldKeys.add("relationpay");
        fieldKeys.add("preentry");
        fieldKeys.add("preentry.y_settleamt");
        fieldKeys.add("preentry.y_unsettleamt");
        fieldKeys.add("preentry.y_amount");
        fieldKeys.add("preentry.y_billtype");
        fieldKeys.add("preentry.y_billid");
        // 价格维度相关
        fieldKeys.add("isincludetax");
        fieldKeys.add("ispricetotal");
        fieldKeys.add("discountmode");
        fieldKeys.add("discountrate");
        fieldKeys.add("discountamount");
        fieldKeys.add("price");
        fieldKeys.add("premiumamt");
        fieldKeys.add("premiumrate");
        fieldKeys.add("billno");
        fieldKeys.add("verifyamount");
        fieldKeys.add("settledamt");
        fieldKeys.add("settledamtbase");
        fieldKeys.add("e_amount");
        fieldKeys.add("corebillno");
        fieldKeys.add("corebillid");
        fieldKeys.add("plancorebillno");
        fieldKeys.add("plancorebillid");

        // Plan split scheme properties are added as in the collection operation, with the same
        // false argument.
        Set<String> properties = PlanSplitSchemeServiceHelper.getNeedProperties(false);
        fieldKeys.addAll(properties);

        // 差异调整服务需要的字段
        Set<String> invoiceAdjustSelectors = InvoiceHelper.getInvoiceAdjustSelectors();
        fieldKeys.addAll(invoiceAdjustSelectors);
    }
}
