/*
 * Undoes invoice assignment on payable bills once the operation's transaction ends. It collects
 * the ids of invoices on invoice rows whose source type is assigned or collected, and loads those
 * invoices once. It then drops the document links for assigned invoices and removes the
 * assigned-invoice rows, returning their used amounts to both bills and invoices. For each bill
 * that released an amount, it resets the paper-ticket flag and term dates, rolls back the
 * adjust-diff, and re-deducts collected invoices. Finally it saves the bills with write-back and
 * saves the invoices. The single invoices array is passed to and changed by each step before that
 * final save.
 */
package kd.fi.ap.opplugin;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.ap.business.invoice.InvoiceAdjustDiffService;
import kd.fi.ap.enums.InvoiceAdjustEnum;
import kd.fi.ap.enums.InvoiceSrcTypeEnum;
import kd.fi.ap.mservice.assign.AbstractAssignService;
import kd.fi.ap.mservice.assign.AutoAssignService;
import kd.fi.ap.mservice.helper.UpdateTermsdateHelper;
import kd.fi.ap.piaozone.InvoiceCollectHelper;
import kd.fi.ap.piaozone.InvoiceHelper;
import kd.fi.ap.validator.AdjustDiffValidator;
import kd.fi.ap.validator.FinApAntiAssignValidator;
import kd.fi.ap.vo.InvoiceAdjustParam;
import kd.fi.arapcommon.enums.ApInvoiceServiceEnum;
import kd.fi.arapcommon.factory.ArApServiceAPIFactory;
import kd.fi.arapcommon.helper.BOTPHelper;
import kd.fi.arapcommon.service.plan.split.helper.PlanSplitSchemeServiceHelper;
import kd.fi.arapcommon.util.EmptyUtils;

public class FinApBillAntiAssignOp extends AbstractOperationServicePlugIn  {


    public FinApBillAntiAssignOp() {
        super();
    }

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        super.onAddValidators(e);
        // Both validators are registered in this order and run before endOperationTransaction, so
        // the code below assumes bills that passed them.
        e.addValidator(new AdjustDiffValidator());
        e.addValidator(new FinApAntiAssignValidator());
    }

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        super.onPreparePropertys(e);
        // Every key added here is loaded on the data entities. Fields read later, such as
        // inventry.i_srctype, invid, i_usedamt, i_billno and i_invoicetypef7, must be listed or
        // they are absent from the bills.
        List<String> lst = e.getFieldKeys();
        lst.add("e_baseunitqty");
        lst.add("corebilltype");
        lst.add("billtypeid");
        lst.add("linetype");
        lst.add("uninvoicedamt");
        lst.add("e_pricetaxtotal");
        lst.add("e_uninvoicedamt");
        lst.add("e_invoicedamt");
        lst.add("inventry.invid");
        lst.add("inventry.i_usedamt");
        lst.add("inventry.i_canuseamt");
        lst.add("inventry.i_billno");
        lst.add("inventry.i_srctype");
        lst.add("paycond");
        lst.add("termsdate");
        lst.add("currency");
        lst.add("pricetaxtotal");
        lst.add("planentity");
        lst.add("planduedate");
        lst.add("duedate");
        lst.add("bizdate");
        lst.add("billstatus");
        lst.add("istaxdeduction");
        lst.add("org");
        lst.add("e_pricetaxdiffamt");
        lst.add("isinvoicematch");
        lst.add("e_taxdiffamt");
        lst.add("e_amountdiffamt");
        lst.add("e_tax");
        lst.add("tax");
        lst.add("amount");
        lst.add("e_amount");
        lst.add("quantity");
        lst.add("isvoucher");
        lst.add("e_adjustamount");
        lst.add("e_unverifyamount");
        lst.add("e_uninvoicedamt");
        lst.add("unsettleamt");
        lst.add("unverifyamount");
        lst.add("unsettleamount");
        lst.add("uninvoicedamt");
        lst.add("unlockamt");
        lst.add("unplanlockamt");
        lst.add("i_tax");
        lst.add("i_amount");
        lst.add("i_pricetaxtotal");
        lst.add("e_taxlocalamt");
        lst.add("e_amountbase");
        lst.add("e_pricetaxtotalbase");
        lst.add("splitscheme");
        lst.add("planpricetax");
        lst.add("unplansettleamt");
        lst.add("taxlocamt");
        lst.add("amountbase");
        lst.add("pricetaxtotalbase");
        lst.add("planpricetaxloc");
        lst.add("unplansettlelocamt");
        lst.add("basecurrency");
        lst.add("quotation");
        lst.add("exchangerate");
        lst.add("settlementtype");
        lst.add("unsettleamtbase");
        lst.add("material");
        lst.add("planmaterial");
        lst.add("iswrittenoff");
        lst.add("ispremium");
        lst.add("istanspay");
        lst.add("settleamount");
        lst.add("detailentry.seq");
        lst.add("planentity.seq");
        lst.add("planentity.plansettletype");
        lst.add("planentity.e_freezestate");
        lst.add("unsettleamountbase");
        lst.add("lockedamt");

        lst.add("sourcebilltype");
        lst.add("e_farmproducts");
        lst.add("deductiblerate");
        lst.add("taxrate");
        lst.add("invoicebiztype");
        lst.add("curdeductibleamt");


        lst.add("intercostamt");
        lst.add("e_unallocatedamt");
        lst.add("isexpensealloc");
        lst.add("allocatebyper");
        lst.add("isintax");
        lst.add("a_allocationamt");
        lst.add("a_localamt");
        lst.add("a_allocationper");

        lst.add("relationpay");
        lst.add("planentity.seq");

        // 预付字段
        lst.add("preentry");
        lst.add("preentry.y_settleamt");
        lst.add("preentry.y_unsettleamt");
        lst.add("preentry.y_amount");
        lst.add("preentry.y_billtype");
        lst.add("preentry.y_billid");

        // 折扣相关字段
        lst.add("isincludetax");
        lst.add("ispricetotal");
        lst.add("discountmode");
        lst.add("discountrate");
        lst.add("discountamount");
        lst.add("price");

        lst.add("premiumamt");
        lst.add("premiumrate");

        lst.add("billno");
        lst.add("verifyamount");
        lst.add("settledamt");
        lst.add("settledamtbase");
        lst.add("corebillno");
        lst.add("corebillid");
        lst.add("plancorebillno");
        lst.add("plancorebillid");

        // 电子/纸质凭证
        lst.add("haspaperticket");

        // Needed so the paper-ticket check can read i_invoicetypef7.is_ele_invoice on the
        // remaining invoice rows.
        lst.add("i_invoicetypef7");
        // add 拆分
        Set<String> properties = PlanSplitSchemeServiceHelper.getNeedProperties(false);
        lst.addAll(properties);

        // add 调差单
        Set<String> invoiceAdjustSelectors = InvoiceHelper.getInvoiceAdjustSelectors();
        lst.addAll(invoiceAdjustSelectors);
    }



    @Override
    public void endOperationTransaction(EndOperationTransactionArgs e) {
        super.endOperationTransaction(e);
        DynamicObject[] entities = e.getDataEntities();
        // A set, so an invoice referenced by several rows or bills is loaded only once.
        Set<Long> invoiceIds = new HashSet<>(64);
        // 收集指派或归集来源的发票id
        for (DynamicObject finApBill : entities) {
            DynamicObjectCollection invEntry = finApBill.getDynamicObjectCollection("inventry");
            for (DynamicObject invRow : invEntry) {
                // Only rows of source type ASSIGNINVOICE or INVOICECOLLECT contribute ids; rows of
                // any other source type are skipped.
                String iSrcType = invRow.getString("i_srctype");
                if (!(InvoiceSrcTypeEnum.ASSIGNINVOICE.getValue().equals(iSrcType) || InvoiceSrcTypeEnum.INVOICECOLLECT.getValue().equals(iSrcType)))
                    continue;

                invoiceIds.add(invRow.getLong("invid"));
            }
        }
        // Only the fields from getInvoiceSelectors are loaded on these invoices.
        DynamicObject[] invoices = BusinessDataServiceHelper.load("ap_invoice",getInvoiceSelectors(), new QFilter[]{new QFilter("id", "in", invoiceIds)});
        // Called while the assigned-invoice rows are still on the bills, because executeAntiAssign
        // removes them on the next line; only the ASSIGNINVOICE source type is passed.
        List<Map<String, Long>> paramList = InvoiceHelper.deleteBOTPRelation(entities, Collections.singletonList(InvoiceSrcTypeEnum.ASSIGNINVOICE.getValue()));
        List<DynamicObject> antiAssignApBills = executeAntiAssign(entities, invoices);

        // The follow-up steps and all saving run only when at least one bill released a non-zero
        // amount.
        if (!antiAssignApBills.isEmpty()) {
            otherThingForAntiAssign(antiAssignApBills,invoices);
        }

        // Each map yields srcBillId and tarBillId, and the relation is removed with ap_finapbill
        // as the target entity; a missing key would throw NullPointerException when the Long is
        // unboxed.
        for (Map<String, Long> paramMap : paramList) {
            long srcBillId = paramMap.get("srcBillId");
            long tarBillId = paramMap.get("tarBillId");
            BOTPHelper.deleteRelation("ap_finapbill", tarBillId, srcBillId);
        }
    }

    /**
     * 1.释放指派发票在应付单上的使用金额
     * 2.还原指派发票的金额
     * 3.应付单中对应发票分录去除
     * @param entities
     * @param invoices
     * @return 有释放金额的应付单，无则返回空列表
     */
    private List<DynamicObject> executeAntiAssign(DynamicObject[] entities, DynamicObject[] invoices) {
        // Totals, per invoice id, the used amount released across all bills, e.g. invoice 7 used
        // 100 on bill A and 50 on bill B gives 150.
        Map<Long,BigDecimal> invoiceUseAmtMap = new HashMap<>(64);
        List<DynamicObject> antiAssignApBills = new ArrayList<>(64);
        for (DynamicObject finApBill : entities) {
            BigDecimal needReleaseAmt = BigDecimal.ZERO;
            DynamicObjectCollection invEntry = finApBill.getDynamicObjectCollection("inventry");
            // 倒序移除指派发票分录
            for (int i = invEntry.size()-1;i>=0;i--) {
                DynamicObject invRow = invEntry.get(i);
                if (InvoiceSrcTypeEnum.ASSIGNINVOICE.getValue().equals(invRow.getString("i_srctype"))) {
                    long invId = invRow.getLong("invid");
                    BigDecimal usedAmt = invRow.getBigDecimal("i_usedamt");
                    BigDecimal totalUseAmt = invoiceUseAmtMap.getOrDefault(invId, BigDecimal.ZERO);
                    totalUseAmt = totalUseAmt.add(usedAmt);
                    invoiceUseAmtMap.put(invId, totalUseAmt);
                    needReleaseAmt = needReleaseAmt.add(usedAmt);
                    invEntry.remove(invRow);
                }
            }
            // A bill is repaired and returned only when its released sum is non-zero, so rows of
            // +30 and -30 on the same bill leave it untouched.
            if (needReleaseAmt.signum() != 0) {
                InvoiceCollectHelper.repairFinBill(needReleaseAmt,finApBill);
                antiAssignApBills.add(finApBill);
            }
        }
        // Invoices are repaired only when some bill was also repaired; otherwise an empty list
        // comes back and the caller skips every later step.
        if (!invoiceUseAmtMap.isEmpty() && !antiAssignApBills.isEmpty()) {
            InvoiceCollectHelper.repairInvoice(invoiceUseAmtMap,invoices);
        } else {
            return new ArrayList<>(2);
        }
        return antiAssignApBills;
    }

    /**
     * Changes the invoices and the bills in memory, then persists both at the end, so every step
     * before the saves works on unsaved state.
     */
    private void otherThingForAntiAssign(List<DynamicObject> antiAssignApBills, DynamicObject[] invoices) {
        for(DynamicObject invoice:invoices){
            // Invoices with a non-empty serial number are marked waitsynchro and stamped with the
            // current time so they are synchronised again.
            String serialNo = invoice.getString("serialno");
            if(EmptyUtils.isNotEmpty(serialNo)){
                invoice.set("synstatus","waitsynchro");
                invoice.set("changesynstatustime",new Date());
            }
        }

        for (DynamicObject finApBill : antiAssignApBills) {
            DynamicObjectCollection invEntry = finApBill.getDynamicObjectCollection("inventry");
            // With no rows left the flag is false; otherwise it is true if any remaining row's
            // invoice type has is_ele_invoice "0", e.g. rows typed "1" and "0" give true.
            if (invEntry == null || invEntry.size() <= 0) {
                finApBill.set("haspaperticket",Boolean.FALSE);
            } else {
                Set<DynamicObject> hasPaperSet = invEntry.stream().filter(t -> "0".equals(t.getString("i_invoicetypef7.is_ele_invoice"))).collect(Collectors.toSet());
                if (hasPaperSet.size() > 0) {
                    finApBill.set("haspaperticket",Boolean.TRUE);
                } else {
                    finApBill.set("haspaperticket",Boolean.FALSE);
                }
            }
        }

        //处理账期
        UpdateTermsdateHelper.antiAssign(Arrays.asList(invoices),antiAssignApBills);

        /*
         * 取消核销调差
         */
        InvoiceAdjustDiffService adjustDiffService = (InvoiceAdjustDiffService)ArApServiceAPIFactory.getService(ApInvoiceServiceEnum.INVOCIEADJUST.getValue());
        // ROLLBACKTHENADJUST is run with the current operation key; if operateMeta has no key,
        // String.valueOf yields "null".
        InvoiceAdjustParam invoiceAdjustParam = new InvoiceAdjustParam(InvoiceAdjustEnum.ROLLBACKTHENADJUST);
        invoiceAdjustParam.setOperateKey(String.valueOf((Object) this.operateMeta.get("key")));
        adjustDiffService.executeAdjustDiff(antiAssignApBills.toArray(new DynamicObject[0]), invoiceAdjustParam);

        // 归集发票撤销核销
        collInvResetAssign(antiAssignApBills,invoices);

        // 保存应付单并反写
        if (!antiAssignApBills.isEmpty()) {
            InvoiceHelper.saveFinAndWriteBack(antiAssignApBills.toArray(new DynamicObject[0]));
        }

        //save invoices
        if(!ObjectUtils.isEmpty(invoices)) SaveServiceHelper.save(invoices);
    }

    /**
     * 处理归集发票反写应付单
     * 1、归集发票使用金额回退
     * 2、取消核销时，重新核销归集发票
     * @param finApBills
     * @param invoices
     */
    private void collInvResetAssign(List<DynamicObject> finApBills, DynamicObject[] invoices){

        // One service instance is reused for every bill.
        AbstractAssignService assignService = new AutoAssignService();

        for (DynamicObject finApBill : finApBills) {
            DynamicObjectCollection invEntries = finApBill.getDynamicObjectCollection("inventry");

            // Bills whose assigned rows were all removed and that have no rows left are skipped.
            if(invEntries.isEmpty()){
                continue;
            }

            // Both maps are rebuilt per bill; a second row for the same invoice id replaces the
            // first row's amount and bill number.
            Map<Long,BigDecimal> invUseAmtMap = new HashMap<>(8);
            Map<Long,String> invoiceBillNoMap = new HashMap<>(8);

            for (DynamicObject invEntry : invEntries) {

                long invId = invEntry.getLong("invid");
                if (!InvoiceSrcTypeEnum.INVOICECOLLECT.getValue().equals(invEntry.getString("i_srctype")))
                    continue;
                //归集发票款，释放原发票
                InvoiceCollectHelper.repairFinBill(invEntry.getBigDecimal("i_usedamt") , finApBill);
                invUseAmtMap.put(invId, invEntry.getBigDecimal("i_usedamt"));
                invoiceBillNoMap.put(invId, invEntry.getString("i_billno"));
                invEntry.set("i_usedamt",BigDecimal.ZERO);
            }
            // 更新归集发票中的金额
            if(!invoiceBillNoMap.isEmpty()) {
                // A non-empty message aborts the whole operation with KDBizException, which is
                // thrown inside endOperationTransaction.
                String errorMessage = InvoiceHelper.validatorInvoiceExist(invoiceBillNoMap, invoices);
                if (!ObjectUtils.isEmpty(errorMessage)) {
                    throw new KDBizException(errorMessage);
                }
                //只处理本单使用过的归集发票
                DynamicObject[] remainCollectInvs = Arrays.stream(invoices).filter(e ->invUseAmtMap.containsKey(e.getLong("id"))).toArray(DynamicObject[]::new);
                if (!ObjectUtils.isEmpty(remainCollectInvs)) {
                    // Restores the invoices' amounts first, then deductAmt assigns them against
                    // this bill again.
                    InvoiceCollectHelper.repairInvoice(invUseAmtMap, remainCollectInvs);
                    // 重新核销归集发票
                    assignService.deductAmt(new DynamicObject[]{finApBill},remainCollectInvs);
                }
            }
        }
    }

    /**
     * These are the only invoice fields loaded, so any invoice field read or set downstream must
     * be listed; serialno, synstatus and changesynstatustime serve the sync flagging.
     */
    private String getInvoiceSelectors() {
        return "unrelatedamt,e_pricetaxtotal,e_unrelatedamt,e_relatedamt,synstatus,changesynstatustime,serialno";
    }
}
