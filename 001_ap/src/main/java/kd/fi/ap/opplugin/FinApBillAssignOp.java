/*
 * Assigns purchase invoices (ap_invoice) to payable bills (ap_finapbill) as the last step of the
 * operation's transaction. The mode depends on the invPks option: without it, the invoices are
 * taken from the bills themselves (auto). With it, they come from the option, and an
 * adjust-difference check and adjustment run first (manual). endOperationTransaction runs the
 * steps in order: load the invoices, check for deleted ones, adjust, deduct amounts, align the
 * tax-deduction flags, save, and build the bill relations. The tuple field carries the deduction
 * result from the deduction step to the saving step, so those two must run in that order.
 */
package kd.fi.ap.opplugin;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

import kd.bos.dataentity.Tuple;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.bos.exception.KDBizException;
import kd.bos.kdtx.common.CommonParam;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.ap.business.invoice.InvoiceAdjustDiffService;
import kd.fi.ap.enums.InvoiceAdjustEnum;
import kd.fi.ap.mservice.assign.AbstractAssignService;
import kd.fi.ap.mservice.assign.AutoAssignService;
import kd.fi.ap.mservice.assign.ManauAssignService;
import kd.fi.ap.mservice.helper.UpdateTermsdateHelper;
import kd.fi.ap.piaozone.InvoiceHelper;
import kd.fi.ap.validator.AdjustDiffValidator;
import kd.fi.ap.validator.AssginInvoiceValidator;
import kd.fi.ap.vo.InvoiceAdjustParam;
import kd.fi.arapcommon.business.piaozone.kingdee.ConfigCache;
import kd.fi.arapcommon.enums.ApInvoiceServiceEnum;
import kd.fi.arapcommon.factory.ArApServiceAPIFactory;
import kd.fi.arapcommon.helper.ApFarmTaxAmtHelper;
import kd.fi.arapcommon.helper.BillRelationBuilder;
import kd.fi.arapcommon.kdtx.ec.ECServiceHelper;
import kd.fi.arapcommon.opplugin.ArapBaseOp;
import kd.fi.arapcommon.service.plan.split.helper.PlanSplitSchemeServiceHelper;
import kd.fi.arapcommon.util.EmptyUtils;

/**
 * 应付单开票
 */
public class FinApBillAssignOp extends ArapBaseOp {

    private static final Log logger = LogFactory.getLog(FinApBillAssignOp.class);
    /**
     * Result of the assign service's deductAmt: item1 holds the payable bills and item2 the
     * invoices to be saved. It is set in executeFinAssignInvoice and read in
     * afterFinAssignInvoice, so it is null until the deduction has run.
     */
    private Tuple<List<DynamicObject>, List<DynamicObject>> tuple;
    /**
     * Fields loaded for every ap_invoice in this operation, joined with " ," into a selector in
     * three places. Any invoice field that the deduction, the adjustment or the flag and sync
     * updates read or set must be listed here, or it will not be loaded.
     */
    private Object[] properties = {"unrelatedamt", "e_pricetaxtotal", "e_unrelatedamt", "e_relatedamt", "invoicetype", "invoicecode", "invoiceno", "issuedate", "pricetaxtotal", "amount",
            "asstactname", "buyername", "istaxdeduction", "e_invname", "e_taxclass", "isreffin", "synstatus", "changesynstatustime", "serialno", "pricetaxtotal",
            "tax", "remark", "entry.taxrate", "businesssource", "finentry.finid", "finentry.f_usedamt", "billno", "billstatus", "serialno",
            "currency", "invoicetypef7", "invoicestatus"};

    /**
     * AssginInvoiceValidator is added in both modes; AdjustDiffValidator is added only for manual
     * assignment, where invPks is supplied.
     */
    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        super.onAddValidators(e);
        e.addValidator(new AssginInvoiceValidator());
        if (!isAutoAssign()) {
            //手工开票时加入调差校验
            e.addValidator(new AdjustDiffValidator());
        }
    }

    /**
     * Drives the assignment. The invoice ids come from the bills in auto mode, or from the invPks
     * option in manual mode, and the matching AbstractAssignService is kept for the deduction
     * step.
     */
    @Override
    public void endOperationTransaction(EndOperationTransactionArgs e) {
        super.endOperationTransaction(e);
        logger.info("FinApBillAssignOp endOperationTransaction begin");
        DynamicObject[] entities = e.getDataEntities();
        Map<String, String> variableMap = this.operateOption.getVariables();
        String invPksJson = variableMap.get("invPks");
        Set<Long> invPks = new HashSet<>(32);
        AbstractAssignService assignService;
        if (isAutoAssign()) {
            assignService = new AutoAssignService();
            // Auto mode derives the invoice ids from the bills being processed.
            invPks.addAll(assignService.getInvoicePks(entities));
        } else {
            //手工开票时取传过来的值
            assignService = new ManauAssignService();
            // Manual mode takes the ids parsed from the invPks option value, so the caller decides
            // which invoices are assigned.
            invPks.addAll(assignService.getInvoicePks(invPksJson));
        }
        QFilter qfilter = new QFilter("id", "in", invPks);
        String selector = StringUtils.join(properties, " ,");
        // The selector limits the loaded invoices to the fields in properties.
        DynamicObject[] invoices = BusinessDataServiceHelper.load("ap_invoice", selector, new QFilter[]{qfilter});
        //处理异常场景：用户已删除发票
        processExceptionScene(entities, invoices);
        // Returning here skips the deduction, the saves and the relation building entirely.
        if (EmptyUtils.isEmpty(invoices)) {
            return;
        }
        //执行开票前需执行的工作
        beforeFinAssignInvoice(e, invoices);
        //执行开票
        executeFinAssignInvoice(e, invoices,assignService);
        //执行开票后需执行的工作
        afterFinAssignInvoice();
        logger.info("FinApBillAssignOp endOperationTransaction end");
    }

    /**
     * 开票前的处理
     */
    private void beforeFinAssignInvoice(EndOperationTransactionArgs e, DynamicObject[] invoices) {
        DynamicObject[] entities = e.getDataEntities();
        //开票前先补调差金额
        preCalInvEntry(entities, invoices);
    }

    /**
     * 开票主逻辑
     */
    private void executeFinAssignInvoice(EndOperationTransactionArgs e, DynamicObject[] invoices,AbstractAssignService assignService) {
        DynamicObject[] entities = e.getDataEntities();
        //执行扣款逻辑
        tuple = assignService.deductAmt(entities, invoices);
        //回写应付发票是否抵扣字段
        updateFinApTaxDeduction(entities, invoices);
        // Only invoices that carry a serial number are marked waitsynchro, with the time of the
        // change; invoices without one keep their sync status.
        for (DynamicObject invoice : invoices) {
            if (!ObjectUtils.isEmpty(invoice.getString("serialno"))) {
                invoice.set("synstatus", "waitsynchro");
                invoice.set("changesynstatustime", new Date());
            }
        }
        // Receives only the bills returned by the deduction, not every bill in the operation.
        UpdateTermsdateHelper.assignInvoices(tuple.item1);
    }

    /**
     * 开票后的处理
     */
    private void afterFinAssignInvoice() {
        // Reads the tuple that executeFinAssignInvoice set; calling this method first would fail
        // on a null tuple.
        List<DynamicObject> finApBills = tuple.item1;
        List<DynamicObject> invoiceBills = tuple.item2;
        //保存应付单并回写
        if (!finApBills.isEmpty()) {
            // Bills are saved through the invoice helper, which also writes back; invoices go
            // through the plain save below.
            InvoiceHelper.saveFinAndWriteBack(finApBills.toArray(new DynamicObject[0]));
        }
        if (!invoiceBills.isEmpty()) {
            SaveServiceHelper.save(invoiceBills.toArray(new DynamicObject[0]));
        }
        // When saveRelation is "false", only the relation building is skipped; the saves above
        // have already happened.
        if (this.operateOption.containsVariable("saveRelation") && "false".equals(this.operateOption.getVariableValue("saveRelation"))) {
            return;
        }
        BillRelationBuilder billRelationBuilder = new BillRelationBuilder("ap_invoice", "ap_finapbill");
        // A relation is recorded from each invoice to each bill it actually funds. For example,
        // invoice rows with used amounts 100, 0 and 50 give two source ids, and a bill with no
        // nonzero row gets no relation.
        for (DynamicObject finApBill : finApBills) {
            DynamicObjectCollection invEntrys = finApBill.getDynamicObjectCollection("inventry");
            List<Long> srcPks = new ArrayList<>(invEntrys.size());
            for (DynamicObject invEntry : invEntrys) {
                if (invEntry.getBigDecimal("i_usedamt").signum() == 0) {
                    continue;
                }
                srcPks.add(invEntry.getLong("invid"));
            }
            if (srcPks.isEmpty()) {
                continue;
            }
            billRelationBuilder.saveRelation(srcPks, finApBill.getLong("id"));
        }
    }

    /**
     * Adds the payable-bill fields that this plugin and the services it calls read or write. These
     * include the invoice-entry fields used for relations, deduction flags and paper-ticket
     * detection, and the plan, settlement, currency and discount fields that the assign services
     * use.
     */
    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        super.onPreparePropertys(e);

        List<String> lst = e.getFieldKeys();
        lst.add("uninvoicedamt");
        lst.add("isvoucher");
        lst.add("quantity");
        lst.add("e_pricetaxtotal");
        lst.add("e_uninvoicedamt");
        lst.add("e_invoicedamt");
        lst.add("inventry.invid");
        lst.add("inventry.i_usedamt");
        lst.add("inventry.seq");
        lst.add("inventry.i_billno");
        lst.add("inventry.i_invoicetype");
        lst.add("inventry.i_invoicetypef7");
        lst.add("inventry.i_invoicecode");
        lst.add("inventry.i_invoiceno");
        lst.add("inventry.i_invoicedate");
        lst.add("inventry.i_pricetaxtotal");
        lst.add("inventry.i_taxrate");
        lst.add("inventry.i_tax");
        lst.add("inventry.i_srctype");
        lst.add("inventry.i_amount");
        lst.add("inventry.i_asstactname");
        lst.add("inventry.i_buyername");
        lst.add("inventry.i_istaxdeduction");
        lst.add("inventry.i_remark");
        lst.add("inventry.i_serialno");
        lst.add("inventry.i_issupplement");
        lst.add("inventry.i_currency");
        lst.add("paycond");
        lst.add("termsdate");
        lst.add("currency");
        lst.add("pricetaxtotal");
        lst.add("planentity");
        lst.add("planduedate");
        lst.add("duedate");
        lst.add("org");
        lst.add("istaxdeduction");
        lst.add("billstatus");
        lst.add("isinvoicematch");
        lst.add("amount");
        lst.add("pricetaxtotal");
        lst.add("tax");
        lst.add("unlockamt");
        lst.add("e_taxdiffamt");
        lst.add("e_amountdiffamt");
        lst.add("e_pricetaxdiffamt");
        lst.add("e_tax");
        lst.add("e_amount");
        lst.add("e_pricetaxtotal");
        lst.add("e_adjustamount");
        lst.add("planpricetax");
        lst.add("planpricetaxloc");
        lst.add("unplanlockamt");
        lst.add("unplansettleamt");
        lst.add("unplansettlelocamt");
        lst.add("splitscheme");
        lst.add("sourcebilltype");
        lst.add("detailentry.seq");
        lst.add("e_unverifyamount");
        lst.add("unsettleamt");
        lst.add("unverifyamount");
        lst.add("unsettleamount");
        lst.add("e_taxlocalamt");
        lst.add("e_amountbase");
        lst.add("e_pricetaxtotalbase");
        lst.add("planpricetax");
        lst.add("taxlocamt");
        lst.add("amountbase");
        lst.add("pricetaxtotalbase");
        lst.add("basecurrency");
        lst.add("quotation");
        lst.add("exchangerate");
        lst.add("settlementtype");
        lst.add("unsettleamtbase");
        lst.add("planentity.plansettletype");
        lst.add("planentity.e_freezestate");
        lst.add("unsettleamountbase");
        lst.add("lockedamt");
        lst.add("bizdate");
        lst.add("istanspay");
        lst.add("iswrittenoff");
        lst.add("ispremium");
        lst.add("material");
        lst.add("planmaterial");
        lst.add("settleamount");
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

        lst.add("preentry");
        lst.add("preentry.y_settleamt");
        lst.add("preentry.y_unsettleamt");
        lst.add("preentry.y_amount");
        lst.add("preentry.y_billtype");
        lst.add("preentry.y_billid");

        lst.add("a_allocationamt");
        lst.add("a_localamt");
        lst.add("a_allocationper");

        lst.add("relationpay");
        lst.add("planentity.seq");
        lst.add("inventry.i_canuseamt");
        lst.add("isincludetax");
        lst.add("ispricetotal");

        //折扣、溢价、核销金额等
        lst.add("discountmode");
        lst.add("discountrate");
        lst.add("discountamount");
        lst.add("price");
        lst.add("premiumamt");
        lst.add("premiumrate");
        lst.add("settledamt");
        lst.add("verifyamount");
        lst.add("settledamtbase");
        lst.add("billno");
        lst.add("corebillno");
        lst.add("corebillid");
        lst.add("plancorebillno");
        lst.add("plancorebillid");
        lst.add("haspaperticket");
        lst.add("isprepayinv");

        // The plan-split helper and the invoice-adjust helper supply their own field sets, so
        // their services find every property they need already loaded on the bills.
        Set<String> properties = PlanSplitSchemeServiceHelper.getNeedProperties(false);
        lst.addAll(properties);

        Set<String> invoiceAdjustSelectors = InvoiceHelper.getInvoiceAdjustSelectors();
        lst.addAll(invoiceAdjustSelectors);

    }

    /**
     * 更新应付发票的是否抵扣字段
     */
    private void updateFinApTaxDeduction(DynamicObject[] finBills, DynamicObject[] invoices) {
        // If either side is empty, nothing is changed and no paper-ticket flag is set.
        if (ObjectUtils.isEmpty(finBills) || ObjectUtils.isEmpty(invoices)) {
            return;
        }
        Map<Long, DynamicObject> invoiceMap = Arrays.stream(invoices).collect(Collectors.toMap(inv -> inv.getLong("id"), Function.identity()));
        DynamicObject[] newInvoices = new DynamicObject[0];
        //传递上来的发票列表和单据里面的发票可能不同
        Set<Long> invoiceIds = new HashSet<>(64);
        for (DynamicObject finBill : finBills) {
            DynamicObjectCollection invEntry = finBill.getDynamicObjectCollection("inventry");
            for (DynamicObject invRow : invEntry) {
                long invId = invRow.getLong("invid");
                String isEle = invRow.getString("i_invoicetypef7.is_ele_invoice");
                // A value of "0" sets haspaperticket to true; this code never sets it back to
                // false.
                if ("0".equals(isEle)) {
                    finBill.set("haspaperticket", Boolean.TRUE);
                }
                // A bill can already list invoices that are not in the passed set; their ids are
                // collected so they can be loaded and handled too.
                if (invoiceMap.get(invId) == null) {
                    invoiceIds.add(invId);
                }
            }
        }
        if (!invoiceIds.isEmpty()) {
            QFilter qfilter = new QFilter("id", "in", invoiceIds);
            String selector = StringUtils.join(properties, " ,");
           // These extra invoices are loaded with the same selector and merged into invoiceMap, so
           // every later step sees them.
           newInvoices = BusinessDataServiceHelper.load("ap_invoice", selector, new QFilter[]{qfilter});
            for (DynamicObject invoice : newInvoices) {
                invoiceMap.put(invoice.getLong("id"), invoice);
            }
        }
        //自动开票时，发票的是否抵扣随应付单
        if (isAutoAssign()) {
            // In auto mode each bill pushes its own flag onto its invoices. If one invoice sits on
            // several bills, the last bill in the array decides.
            for (DynamicObject finBill : finBills) {
                boolean isTaxDeduction = finBill.getBoolean("istaxdeduction");
                DynamicObjectCollection invEntry = finBill.getDynamicObjectCollection("inventry");
                for (DynamicObject invRow : invEntry) {
                    DynamicObject invoice = invoiceMap.get(invRow.getLong("invid"));
                    if (null != invoice) {
                        invoice.set("istaxdeduction", isTaxDeduction);
                    }
                }
            }
        } else {
            // Manual mode looks only at the first bill and acts on its status. For "B", the bill
            // takes the flag of the first loaded invoice, and its farm-product deductible amounts
            // are recomputed. For "C", the bill's flag is pushed onto its invoices. Any other
            // status changes nothing here.
            DynamicObject finBill = finBills[0];
            String billStatus = finBill.getString("billstatus");
            if ("B".equals(billStatus)) {
                //应付单的是否抵扣随第一张发票变更
                finBill.set("istaxdeduction", invoices[0].getBoolean("istaxdeduction"));
                //设置应付农产品抵扣额和不可抵扣额
                ApFarmTaxAmtHelper.setFinDecuAmt(finBills);
            } else if ("C".equals(billStatus)) {
                DynamicObjectCollection invEntry = finBill.getDynamicObjectCollection("inventry");
                for (DynamicObject invRow : invEntry) {
                    DynamicObject invoice = invoiceMap.get(invRow.getLong("invid"));
                    if (null != invoice) {
                        invoice.set("istaxdeduction", finBill.getBoolean("istaxdeduction"));
                    }
                }
            }
        }
        //回写应付单抵扣列表
        for (DynamicObject finBill : finBills) {
            DynamicObjectCollection invEntry = finBill.getDynamicObjectCollection("inventry");
            for (DynamicObject invRow : invEntry) {
                DynamicObject invoice = invoiceMap.get(invRow.getLong("invid"));
                if (null != invoice) {
                    invRow.set("i_istaxdeduction", invoice.getBoolean("istaxdeduction"));
                }
            }
        }
        //同步发票抵扣状态，需在以上设置发票是否抵扣之后调用
        updateInvoiceTaxDeduction(invoiceMap);
        // Invoices loaded in this method are saved directly so that their changed flag is stored.
        if (!ObjectUtils.isEmpty(newInvoices)) {
            SaveServiceHelper.save(newInvoices);
        }
    }

    /**
     * 判断发票是否抵扣和勾选发票抵扣是否一致，不一致则调用更新抵扣接口
     *
     * @param invoiceMap 开票涉及的发票
     */
    private void updateInvoiceTaxDeduction(Map<Long, DynamicObject> invoiceMap) {
        if (ObjectUtils.isEmpty(invoiceMap)) {
            return;
        }
        // Reads the stored values with a separate query, because the loaded invoice objects
        // already hold the new flags.
        DynamicObjectCollection oldInvoices = QueryServiceHelper.query("ap_invoice", "id,istaxdeduction", new QFilter[]{new QFilter("id", "in", invoiceMap.keySet())});
        Map<Long, Boolean> oldInvoiceDeductionMap = oldInvoices.stream()
                .collect(Collectors.toMap(inv -> inv.getLong("id"), inv -> inv.getBoolean("istaxdeduction")));
        List<DynamicObject> taxDeductionChangedInvoices = new ArrayList<>(64);
        for (Map.Entry<Long, DynamicObject> entrySet : invoiceMap.entrySet()) {
            Long invId = entrySet.getKey();
            DynamicObject invoice = entrySet.getValue();
            //判断是否改变抵扣
            if (invoice.getBoolean("istaxdeduction") != oldInvoiceDeductionMap.get(invId)) {
                taxDeductionChangedInvoices.add(invoice);
            }
        }
        if (!taxDeductionChangedInvoices.isEmpty()) {
            // The cache entry is written only when at least one flag changed, just before the
            // update is registered.
            ConfigCache.put("finBillUpdateTaxDeduction", "finBillUpdateTaxDeduction", "true");
            updateTaxDeduction(taxDeductionChangedInvoices.toArray(new DynamicObject[0]));
        }
    }

    /**
     * Manual mode only: gathers the passed invoices together with the invoices already on the
     * first bill, then runs the adjust-difference service in ADJUST mode over the bills. For
     * example, if invoice A is passed and the bill lists B and C, the adjustment sees A, B and C.
     */
    private void preCalInvEntry(DynamicObject[] entities, DynamicObject[] invoices) {
        //执行调差逻辑
        if (!isAutoAssign()) {
            DynamicObject finApBill = entities[0];
            List<Long> invoiceIds = new ArrayList<>(8);
            DynamicObjectCollection invEntry = finApBill.getDynamicObjectCollection("inventry");
            for (DynamicObject invRow : invEntry) {
                // These are the invoices the first bill already lists, so the adjustment can
                // account for earlier assignments as well as the new ones.
                invoiceIds.add(invRow.getLong("invid"));
            }
            List<DynamicObject> needAdjustInvoice = new ArrayList<>(8);
            needAdjustInvoice.addAll(Arrays.asList(invoices));
            if (!invoiceIds.isEmpty()) {
                String selector = StringUtils.join(properties, " ,");
                DynamicObject[] hasAssignInvoices = BusinessDataServiceHelper.load("ap_invoice", selector,
                        new QFilter[]{new QFilter("id", "in", invoiceIds)});
                // If an invoice is both passed in and already on the bill, it appears twice in the
                // list given to the service.
                needAdjustInvoice.addAll(Arrays.asList(hasAssignInvoices));
            }
            InvoiceAdjustParam invoiceAdjustParam = new InvoiceAdjustParam(InvoiceAdjustEnum.ADJUST);
            invoiceAdjustParam.setInvoices(needAdjustInvoice.toArray(new DynamicObject[0]));
            InvoiceAdjustDiffService adjustDiffService = (InvoiceAdjustDiffService) ArApServiceAPIFactory.getService(ApInvoiceServiceEnum.INVOCIEADJUST.getValue());
            adjustDiffService.executeAdjustDiff(entities, invoiceAdjustParam);
        }
    }

    /**
     * 处理异常场景  用户已删除发票
     *
     * @param entities 应付单
     * @param invoices 应付发票
     */
    private void processExceptionScene(DynamicObject[] entities, DynamicObject[] invoices) {
        if (!isAutoAssign()) {
            return;
        }
        Map<Long, String> invoiceBillNoMap = new HashMap<>(64);
        for (DynamicObject finApBill : entities) {
            DynamicObjectCollection invEntries = finApBill.getDynamicObjectCollection("inventry");
            for (DynamicObject invEntry : invEntries) {
                if (invEntry.getBigDecimal("i_usedamt").signum() == 0) {
                    invoiceBillNoMap.put(invEntry.getLong("invid"), invEntry.getString("i_billno"));
                }
            }
        }
        String errorMessage = InvoiceHelper.validatorInvoiceExist(invoiceBillNoMap, invoices);
        if (!ObjectUtils.isEmpty(errorMessage)) {
            // A non-empty message stops the operation before any amounts are deducted.
            throw new KDBizException(errorMessage);
        }
    }

    /**
     * 更新发票抵扣
     */
    private void updateTaxDeduction(DynamicObject[] invoices) {
        List<Object> invoiceIds = new ArrayList<>(64);
        List<Object> invNoAndCodes = new ArrayList<>(64);
        for (DynamicObject invoice : invoices) {
            if (!ObjectUtils.isEmpty(invoice.getString("serialno"))) {
                invoiceIds.add(invoice.getPkValue());
                invNoAndCodes.add(invoice.getString("invoiceno") + "_" + invoice.getString("invoicecode"));
            }
        }
        logger.info("FinApBillAssignOp updateTaxDeduction invoiceIds : " + invoiceIds);
        // If no invoice has a serial number, nothing is registered.
        if (ObjectUtils.isEmpty(invoiceIds)) {
            return;
        }
        CommonParam param = new CommonParam();
        param.put("invoiceIds", invoiceIds);
        // A fresh global id is generated for every call and passed as uniquekey.
        param.put("uniquekey", DB.genGlobalLongId());
        param.put("invNoAndCodes", invNoAndCodes);
        param.put("operate", "finapbillassign");
        // Registers ApUpdateTaxDeductionECService under the ap_updatetaxdeduction key with these
        // parameters and the invoice ids as business info.
        ECServiceHelper.beginAndRegisterWithBusInfo("ap_updatetaxdeduction", null, "fi", "ap", "ApUpdateTaxDeductionECService", param, "", invoiceIds);
    }

    /**
     * 判断是否为自动开票
     */
    private boolean isAutoAssign() {
        String invPksJson = this.operateOption.getVariableValue("invPks", " ");
        //未传入发票id时为自动开票
        return EmptyUtils.isEmpty(invPksJson);
    }


}
