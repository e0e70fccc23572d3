/*
 * Runs invoice collection for payable bills as an operation plug-in. Before the transaction of a
 * submit or assignsave operation, it runs the difference adjustment service in ADJUST mode on the
 * bills. After the transaction, it keeps only bills that have inventry rows, reloads them by id
 * with the same field list that onPreparePropertys adds, and passes them to the invoice collect
 * service along with the app number and the operation key. getSelectors is the one field list
 * shared by the operation's property loading and that reload, so any field the collect step reads
 * must be listed there.
 */
package kd.fi.ap.opplugin;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.ap.business.invoice.InvoiceAdjustDiffService;
import kd.fi.ap.business.invoice.collect.ICollectInvoiceService;
import kd.fi.ap.enums.InvoiceAdjustEnum;
import kd.fi.ap.validator.AdjustDiffValidator;
import kd.fi.ap.validator.FinApBillInvCollValidator;
import kd.fi.ap.validator.FinInvAmtValidator;
import kd.fi.ap.vo.InvoiceAdjustParam;
import kd.fi.ap.vo.InvoiceCollectParam;
import kd.fi.arapcommon.enums.ApInvoiceServiceEnum;
import kd.fi.arapcommon.factory.ArApServiceAPIFactory;
import kd.fi.arapcommon.helper.OperationHelper;
import kd.fi.arapcommon.service.plan.split.helper.PlanSplitSchemeServiceHelper;

/**
 * 操作完成后处理应付单的发票采集
 */
public class FinApBillInvCollOp extends AbstractOperationServicePlugIn {

    private static final Log logger = LogFactory.getLog(FinApBillInvCollOp.class);
    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        // Registers the invoice amount, difference adjustment and invoice collection validators
        // with no condition, so all three apply to every operation key; the adjustment step below
        // runs for only two keys.
        e.addValidator(new FinInvAmtValidator());
        e.addValidator(new AdjustDiffValidator());
        e.addValidator(new FinApBillInvCollValidator());
    }

    /**
     * 1、操作执行前，先对进项差异进行调整
     */
    @Override
    public void beforeExecuteOperationTransaction(BeforeOperationArgs e) {
        logger.info("FinApBillInvCollOp beforeExecuteOperationTransaction begin .");
        DynamicObject[] dataEntities = e.getDataEntities();

        // The operation key comes from the operation metadata; the literals are compared on the
        // left, so a missing key skips the adjustment instead of throwing.
        Object opType = this.operateMeta.get("key");
        // 进行进项差异调整
        if ("submit".equals(opType) || "assignsave".equals(opType)) {
            logger.info("FinApBillInvCollOp beforeExecuteOperationTransaction adjust diff .");
            // The service is looked up by its enum value and cast, so the registered
            // implementation must be an InvoiceAdjustDiffService or the cast fails.
            InvoiceAdjustDiffService adjustDiffService = (InvoiceAdjustDiffService) ArApServiceAPIFactory.getService(ApInvoiceServiceEnum.INVOCIEADJUST.getValue());
            // ADJUST mode is used here, while the difference adjustment operation in this package
            // passes ROLLBACKTHENADJUST.
            InvoiceAdjustParam invoiceAdjustParam = new InvoiceAdjustParam(InvoiceAdjustEnum.ADJUST);
            // Works on the same bill objects the operation holds, before its transaction runs, so
            // the operation goes on with the adjusted amounts.
            adjustDiffService.executeAdjustDiff(dataEntities, invoiceAdjustParam);
        }
    }

    @Override
    public void endOperationTransaction(EndOperationTransactionArgs e) {
        super.endOperationTransaction(e);
        logger.info("FinApBillInvCollOp endOperationTransaction begin .");
        // Bills whose inventry collection is empty are dropped; for example, of three bills where
        // one has no invoice rows, only two go on to collection.
        DynamicObject[] finApBills = Arrays.stream(e.getDataEntities()).filter((bill) -> !bill.getDynamicObjectCollection("inventry").isEmpty()).toArray(DynamicObject[]::new);
        // If no bill has invoice rows, the method ends here without loading anything or calling
        // the collect service.
        if (ObjectUtils.isEmpty(finApBills)) {
            return;
        }

        logger.info("FinApBillInvCollOp endOperationTransaction begin collect.");
        List<Long> billIds = Arrays.stream(finApBills).map((bill) -> bill.getLong("id")).collect(Collectors.toList());
        // Reloads the remaining bills by id from ap_finapbill with every getSelectors key joined
        // by commas and replaces the array, so the collect service gets freshly loaded objects,
        // not the operation's own instances.
        finApBills = BusinessDataServiceHelper.load("ap_finapbill", String.join(",", this.getSelectors()), new QFilter[]{new QFilter("id", "in", billIds)});

        // The app number is read from the operation option variables and passed on unchanged, so
        // the collect parameter carries whatever the caller set there.
        String appId = (String) this.getOption().getVariables().get("appnumber");
        InvoiceCollectParam collectParam = new InvoiceCollectParam();
        collectParam.setAppId(appId);
        // String.valueOf turns a missing operation key into the text null instead of throwing.
        collectParam.setOperateKey(String.valueOf((Object) this.operateMeta.get("key")));
        ICollectInvoiceService collectService = (ICollectInvoiceService) ArApServiceAPIFactory.getService(ApInvoiceServiceEnum.FINAPCOLLECT.getValue());
        collectService.collectInvoice(collectParam, finApBills);
    }

    /**
     * 采集发票相关字段
     */
    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        // Appends every selector to the operation's field keys, so the bills handed to the
        // validators and the transaction hooks already carry these fields.
        List<String> lst = e.getFieldKeys();
        lst.addAll(this.getSelectors());
    }

    /**
     * Builds the field list shared by onPreparePropertys and the reload in
     * endOperationTransaction. It covers header amounts and flags, inventry, preentry, detail and
     * planentity fields, price fields and the plan split scheme properties. A new list is built on
     * each call.
     */
    private List<String> getSelectors() {
        List<String> selectors = new ArrayList<>(256);
        selectors.add("paycond");
        selectors.add("termsdate");
        selectors.add("currency");
        selectors.add("planentity");
        selectors.add("planduedate");
        selectors.add("duedate");
        selectors.add("istaxdeduction");
        selectors.add("billstatus");
        selectors.add("org");
        selectors.add("pricetaxtotal");
        selectors.add("tax");
        selectors.add("amount");
        selectors.add("asstacttype");
        selectors.add("asstact");
        selectors.add("material");
        selectors.add("planmaterial");
        selectors.add("iswrittenoff");
        selectors.add("ispremium");
        selectors.add("istanspay");
        selectors.add("settleamount");
        selectors.add("istaxdeduction");
        selectors.add("iswrittenoff");
        selectors.add("isinvoicematch");
        selectors.add("uninvoicedamt");
        selectors.add("e_pricetaxtotal");
        selectors.add("e_uninvoicedamt");
        selectors.add("e_invoicedamt");

        //发票关联的明细字段
        selectors.add("inventry.invid");
        selectors.add("inventry.i_usedamt");
        selectors.add("inventry.seq");

        selectors.add("inventry.i_billno");
        selectors.add("inventry.i_invoicetype");
        selectors.add("inventry.i_invoicetypef7");
        selectors.add("inventry.i_invoicecode");
        selectors.add("inventry.i_currency");
        selectors.add("inventry.i_invoiceno");
        selectors.add("inventry.i_invoicedate");
        selectors.add("inventry.i_pricetaxtotal");
        selectors.add("inventry.i_taxrate");
        selectors.add("inventry.i_tax");
        selectors.add("inventry.i_srctype");
        selectors.add("inventry.i_amount");
        selectors.add("inventry.i_asstactname");
        selectors.add("inventry.i_buyername");
        selectors.add("inventry.i_istaxdeduction");
        selectors.add("inventry.i_remark");
        selectors.add("inventry.i_serialno");
        selectors.add("inventry.i_issupplement");
        selectors.add("inventry.i_invoicestatus");
        selectors.add("billno");
        selectors.add("inventry.i_canuseamt");
        selectors.add("preentry");
        selectors.add("preentry.y_settleamt");
        selectors.add("preentry.y_unsettleamt");
        selectors.add("preentry.y_amount");
        selectors.add("preentry.y_billtype");
        selectors.add("preentry.y_billid");

        selectors.add("relationpay");
        selectors.add("unlockamt");

        selectors.add("e_taxdiffamt");
        selectors.add("e_amountdiffamt");
        selectors.add("e_pricetaxdiffamt");
        selectors.add("e_tax");
        selectors.add("e_amount");
        selectors.add("e_pricetaxtotal");
        selectors.add("e_adjustamount");
        selectors.add("planpricetaxloc");
        selectors.add("unplanlockamt");
        selectors.add("unplansettleamt");
        selectors.add("unplansettlelocamt");

        selectors.add("splitscheme");
        selectors.add("sourcebilltype");
        selectors.add("detailentry.seq");
        selectors.add("e_unverifyamount");
        selectors.add("unsettleamt");
        selectors.add("unverifyamount");
        selectors.add("unsettleamount");
        selectors.add("e_taxlocalamt");
        selectors.add("e_amountbase");
        selectors.add("e_pricetaxtotalbase");
        selectors.add("planpricetax");
        selectors.add("taxlocamt");
        selectors.add("amountbase");
        selectors.add("pricetaxtotalbase");
        selectors.add("basecurrency");
        selectors.add("quotation");
        selectors.add("exchangerate");
        selectors.add("settlementtype");
        selectors.add("unsettleamtbase");
        selectors.add("planentity.plansettletype");
        selectors.add("planentity.e_freezestate");
        selectors.add("unsettleamountbase");
        selectors.add("lockedamt");
        selectors.add("bizdate");
        selectors.add("e_farmproducts");
        selectors.add("deductiblerate");
        selectors.add("taxrate");
        selectors.add("invoicebiztype");
        selectors.add("curdeductibleamt");
        selectors.add("intercostamt");
        selectors.add("e_unallocatedamt");
        selectors.add("isexpensealloc");
        selectors.add("allocatebyper");
        selectors.add("isintax");

        selectors.add("preentry");
        selectors.add("a_allocationamt");
        selectors.add("a_localamt");
        selectors.add("a_allocationper");
        selectors.add("planentity.seq");

        // 价格维度相关
        selectors.add("isincludetax");
        selectors.add("ispricetotal");
        selectors.add("discountmode");
        selectors.add("discountrate");
        selectors.add("discountamount");
        selectors.add("price");
        selectors.add("premiumamt");
        selectors.add("premiumrate");
        selectors.add("settledamtbase");
        selectors.add("corebillno");
        selectors.add("corebillid");
        selectors.add("plancorebillno");
        selectors.add("plancorebillid");
        // Properties required by the plan split scheme helper are appended last; the difference
        // adjustment operation makes the same call with the same false argument.
        Set<String> properties = PlanSplitSchemeServiceHelper.getNeedProperties(false);
        selectors.addAll(properties);
        return selectors;
    }

    /**
     * Deprecated static helper that hands the operation result to OperationHelper.assertResult.
     */
    @Deprecated
    public static void assertResult(OperationResult result, DynamicObject[] finApBills) {
        OperationHelper.assertResult(result);
    }
}
