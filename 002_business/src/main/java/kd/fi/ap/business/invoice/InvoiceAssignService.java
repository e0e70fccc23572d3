/*
 * Links financial payable bills or payment applications to received-invoice bills ("ap_invoice")
 * in either direction. showInvoiceF7 validates the source bills and returns a selection list of
 * invoices filtered to fit the first bill; showFinApF7 validates invoices and returns a payable
 * list filtered to fit the first invoice. When the list closes, closedCallBack takes the selected
 * keys and reads the other side's keys from the page cache, so the caller must store "finPks" or
 * "invPks" there before opening the list. It then invokes the "assign" operation. Each validator
 * returns a localized message for the first failed check, or null when all checks pass.
 */
package kd.fi.ap.business.invoice;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.exception.KDBizException;
import kd.bos.form.IFormView;
import kd.bos.form.ShowFormHelper;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.arapcommon.enums.AsstactTypeEnum;
import kd.fi.arapcommon.enums.BillStatusEnum;
import kd.fi.arapcommon.service.log.ServiceInvokeLog;
import kd.fi.arapcommon.util.EmptyUtils;
import kd.fi.arapcommon.util.JsonUtils;
import kd.fi.arapcommon.util.StringUtils;

/**
 * 财务应付和发票的指定
 */
public class InvoiceAssignService {
    private static final Log logger = LogFactory.getLog(InvoiceAssignService.class);

    /**
     * 财务应付单/付款申请单触发，单击指定发票。弹出发票的列表，让用户选择具体的发票
     */
    public ListShowParameter showInvoiceF7(IFormView iFormView, DynamicObject[] entities) {
        // Null or empty input returns null, so no list is opened.
        if (EmptyUtils.isEmpty(entities)) {
            return null;
        }
        // The first element's entity type decides which validator and which filter apply to the
        // whole array.
        String entityName = entities[0].getDataEntityType().getName();
        // Payable bills are all validated, but for payment applications only the first element is
        // checked.
        String message = "ap_finapbill".equals(entityName) ?
                this.validateFin(entities) : this.validateApply(entities[0]);
        if (EmptyUtils.isEmpty(message)) {
            // The invoice list is opened in multi-select mode, filtered from the first entity
            // only.
            ListShowParameter lsp = ShowFormHelper.createShowListForm("ap_invoice", true, 2);
            ListFilterParameter lfp = new ListFilterParameter();
            QFilter filter = "ap_finapbill".equals(entityName) ? constructQFilterByFinAp(entities[0])
                    : constructQFilterByApply(entities[0]);
            lfp.setFilter(filter);
            lsp.setListFilterParameter(lfp);
            return lsp;
        } else {
            //输出错误提示
            iFormView.showTipNotification(message, 7000);
            return null;
        }
    }

    /**
     * 收票单触发，单击指定应付单。弹出应付单的列表，让用户选择具体的应付单
     */
    public ListShowParameter showFinApF7(IFormView iFormView, DynamicObject[] invoices) {
        if (EmptyUtils.isEmpty(invoices)) {
            return null;
        }
        // The invoices are checked before any form is built; a non-empty message stops the flow.
        String message = validateInvoice(invoices);
        if (!EmptyUtils.isEmpty(message)) {
            //输出错误提示
            iFormView.showTipNotification(message);
            return null;
        }
        // The payable list allows multiple selection only when a single invoice was chosen; with
        // several invoices the user may pick just one payable bill.
        return showFinApForm(invoices[0], invoices.length <= 1);
    }

    /**
     * 回调，实现指定应付和发票的逻辑
     */
    @ServiceInvokeLog
    public void closedCallBack(AbstractFormPlugin plugin, String actionId, Object returnData) {
        // A missing action id or missing return data means the list was closed without a
        // selection, so nothing is assigned.
        if(EmptyUtils.isEmpty(actionId)||EmptyUtils.isEmpty(returnData)){
            return;
        }
        logger.info("InvoiceAssginHelper#closedCallBack actionId is : " + actionId);
        // 判断是应付单指定发票的操作
        boolean isBillAssignInv = ("invoiceF7").equals(actionId);
        // The return data is cast directly, so a list selection result is expected here.
        ListSelectedRowCollection rowList = (ListSelectedRowCollection) returnData;
        Set<Long> finPks = new HashSet<>(64);
        Set<Long> invPks = new HashSet<>(64);
        Long billId;
        for (ListSelectedRow listSelectedRow : rowList) {
            // Each selected primary key is cast to Long and goes to the side that was being
            // picked.
            billId = (Long) listSelectedRow.getPrimaryKeyValue();
            if (isBillAssignInv) {
                invPks.add(billId);
            } else {
                finPks.add(billId);
            }
        }
        if (isBillAssignInv) {
            // The side that was not picked comes from JSON stored in the page cache before the
            // list was opened.
            finPks = (Set<Long>) JsonUtils.jsonToObj(plugin.getPageCache().get("finPks"), Set.class);
        } else {
            invPks = (Set<Long>) JsonUtils.jsonToObj(plugin.getPageCache().get("invPks"), Set.class);
        }
        logger.info(String.format("InvoiceAssginHelper#closedCallBack finPks:%s,invPks:%s", finPks, invPks));
        // If either side is missing, no assignment is attempted.
        if (EmptyUtils.isEmpty(finPks) || EmptyUtils.isEmpty(invPks)) {
            return;
        }
        // Any cache value other than "ap_payapply" is treated as a payable-bill source.
        String businessSource = "ap_payapply".equals(plugin.getPageCache().get("businessSource")) ?
                "ap_payapply" : "ap_finapbill";
        OperateOption operate = OperateOption.create();
        // Only the keys picked in the list are put on the option, serialized as JSON under their
        // own variable name.
        if (isBillAssignInv) {
            operate.setVariableValue("invPks", JsonUtils.objToJson(invPks));
        } else {
            operate.setVariableValue("finPks", JsonUtils.objToJson(finPks));
        }
        // The view is refreshed before assigning only for form plugins whose source is a payable
        // bill; list plugins and payment applications skip the refresh.
        if (!(plugin instanceof AbstractListPlugin) && !"ap_payapply".equals(businessSource)) {
            plugin.getView().invokeOperation("refresh");
        }
        plugin.getView().invokeOperation("assign", operate);
    }

    /**
     * 财务应付单单据类型校验
     */
    public String validateFin(DynamicObject[] finApBills) {
        // Bills are checked in order and the first failure ends the loop, so later bills are not
        // checked once one fails.
        for (DynamicObject finApBill : finApBills) {
            // 表头“未开票应付金额”为0的，单据不需要关联发票信息
            if (BigDecimal.ZERO.compareTo(finApBill.getBigDecimal("uninvoicedamt")) == 0) {
                return ResManager.loadKDString("财务应付单:%s表头的“未开票应付金额”为0，无法指定。",
                        "InvoiceAssignService_2",
                        "fi-ap-business", new Object[]{finApBill.getString("billno")});
            }

            // 上游单据是收票单的无法指定发票
            if ("ap_invoice".equals(finApBill.getString("sourcebilltype"))) {
                return ResManager.loadKDString("上游单据已是收票单，无法指定发票。",
                        "InvoiceAssignService_3",
                        "fi-ap-business", new Object[0]);
            }

            // 暂存态的单据无法指定发票
            if (BillStatusEnum.SAVE.getValue().equals(finApBill.getString("billstatus"))) {
                return ResManager.loadKDString("暂存态的单据无法指定发票。",
                        "InvoiceAssignService_4",
                        "fi-ap-business", new Object[0]);
            }
        }
        return null;
    }

    /**
     * 付款申请单单据类型校验
     */
    public String validateApply(DynamicObject applyBill) {
        // 单据状态不是“暂存”的单据无法指定发票
        if (!"A".equals(applyBill.getString("billstatus"))) {
            // Only status "A" is accepted; any other status blocks the assignment.
            return ResManager.loadKDString("付款申请单非暂存态，不允许指定发票。",
    "InvoiceAssignService_18",
                    "fi-ap-business", new Object[0]);
        }

        // “到票预付”打开时，才可指定发票
        if (!applyBill.getBoolean("isprepayinvoice")) {
            return ResManager.loadKDString("“到票预付”打开时，才可指定发票。",
    "InvoiceAssignService_19",
                    "fi-ap-business", new Object[0]);
        }

        // 结算组织不能为空
        DynamicObject org = applyBill.getDynamicObject("settleorg");
        if (null == org) {
            return ResManager.loadKDString("结算组织不能为空。", "InvoiceAssignService_14", "fi-ap-business", new Object[0]);
        }

        // 结算币别不能为空
        DynamicObject currency = applyBill.getDynamicObject("settlecurrency");
        if (null == currency) {
            return ResManager.loadKDString("结算币别不能为空。", "InvoiceAssignService_15", "fi-ap-business", new Object[0]);
        }

        // 必须唯一的收款供应商
        DynamicObjectCollection entry = applyBill.getDynamicObjectCollection("entry");
        // The loop records whether any row lacks a contact and collects the distinct contact
        // master ids and contact types.
        boolean isExistNullAsstact = false;
        Set<Long> asstactIds = new HashSet<>(8);
        Set<String> asstactTypes = new HashSet<>(4);
        for (DynamicObject applyRow : entry) {
            asstactTypes.add(applyRow.getString("e_asstacttype"));
            DynamicObject eAsstact = applyRow.getDynamicObject("e_asstact");
            if (null == eAsstact) {
                isExistNullAsstact = true;
                continue;
            }
            // The master id is collected, so different supplier records that share one master
            // count as a single contact.
            asstactIds.add(eAsstact.getLong("masterid"));
        }
        // An empty entry, or any row without a contact, fails before the uniqueness check.
        if (entry.isEmpty() || isExistNullAsstact) {
            return ResManager.loadKDString("收款供应商不能为空，请修改。",
                    "InvoiceAssignService_16",
                    "fi-ap-business", new Object[0]);
        }
        // For example, two rows with master ids 5 and 5 and the same type pass, while master ids 5
        // and 6, or two different types, fail.
        if (asstactIds.size() != 1 || asstactTypes.size() != 1) {
            return ResManager.loadKDString("不满足以下前提条件，请修改后重试。", "InvoiceAssignService_17", "fi-ap-business", new Object[0]) + "\n"
                    + ResManager.loadKDString("1.明细行往来类型需为供应商、客户或员工；", "InvoiceAssignService_20", "fi-ap-business", new Object[0]) + "\n"
                    + ResManager.loadKDString("2.往来类型需一致；", "InvoiceAssignService_21", "fi-ap-business", new Object[0]) + "\n"
                    + ResManager.loadKDString("3.收款供应商需一致。", "InvoiceAssignService_22", "fi-ap-business", new Object[0]);
        }

        // After the uniqueness check every row has the same type, so the first row stands for all
        // of them.
        String asstactType = entry.get(0).getString("e_asstacttype");
        // Only supplier, user and customer contact types are accepted.
        if (!"bd_supplier".equals(asstactType) && !"bos_user".equals(asstactType) && !"bd_customer".equals(asstactType)) {
            return ResManager.loadKDString("不满足以下前提条件，请修改后重试。", "InvoiceAssignService_17", "fi-ap-business", new Object[0]) + "\n"
                    + ResManager.loadKDString("1.明细行往来类型需为供应商、客户或员工；", "InvoiceAssignService_20", "fi-ap-business", new Object[0]) + "\n"
                    + ResManager.loadKDString("2.往来类型需一致；", "InvoiceAssignService_21", "fi-ap-business", new Object[0]) + "\n"
                    + ResManager.loadKDString("3.往来户需一致。", "InvoiceAssignService_23", "fi-ap-business", new Object[0]);
        }
        return null;
    }

    /**
     * 收票单单据类型校验
     */
    public String validateInvoice(DynamicObject[] invoices) {
        // These sets are filled only when more than one invoice is given and feed the consistency
        // checks after the loop.
        Set<Long> orgIds = new HashSet<>(8);
        Set<String> asstactTypes = new HashSet<>(8);
        Set<Long> asstactIds = new HashSet<>(8);
        Set<Long> currencyIds = new HashSet<>(8);
        Set<Integer> amountDirections = new HashSet<>(2);
        BigDecimal unRelatedAmt;
        for (DynamicObject invoice : invoices) {
            // 表头未关联金额为0的，不允许指定
            unRelatedAmt = invoice.getBigDecimal("unrelatedamt");
            // A zero unrelated amount, at any scale, rejects the invoice and names its bill
            // number.
            if (BigDecimal.ZERO.compareTo(invoice.getBigDecimal("unrelatedamt")) == 0) {
                return ResManager.loadKDString("收票单:%s表头未关联金额为0,无法指定！",
                        "InvoiceAssignService_5",
                        "fi-ap-business", new Object[]{invoice.getString("billno")});
            }

            // 非已审核状态的无法指定
            if (!BillStatusEnum.AUDIT.getValue().equals(invoice.getString("billstatus"))) {
                return ResManager.loadKDString("请选择“已审核”的单据。",
                        "InvoiceAssignService_6",
                        "fi-ap-business", new Object[0]);
            }

            // 发票状态不为正常的，不进行应付指定
            String invoiceStatus = invoice.getString("invoicestatus");
            // A null or empty status passes; otherwise only "0" is accepted.
            if (StringUtils.isNotEmpty(invoiceStatus) && !"0".equals(invoiceStatus)) {
                return ResManager.loadKDString("%s：发票状态为异常/红冲/作废/失控，不允许指定应付！",
                        "InvoiceAssignService_7",
                        "fi-ap-business", new Object[]{invoice.getString("billno")});
            }

            // 已存在匹配记录的收票单，不允许进行指定应付操作
            if (invoice.getBoolean("ismatched")) {
                return ResManager.loadKDString("收票单已存在匹配记录，不允许进行指定应付操作。",
                        "InvoiceAssignService_9",
                        "fi-ap-business", new Object[0]);
            }
            // Values are collected only for multi-invoice selections, because a single invoice has
            // nothing to be consistent with.
            if (invoices.length > 1) {
                // 收集组织、往来类型、往来户、币别和金额方向，供后续一致性校验
                orgIds.add(invoice.getLong("org.id"));
                asstactTypes.add(invoice.getString("asstacttype"));
                asstactIds.add(invoice.getLong("receivablessupp.id"));
                currencyIds.add(invoice.getLong("currency.id"));
                // Zero amounts were rejected above, so signum is 1 or -1, and mixing positive and
                // negative invoices leaves two values in the set.
                amountDirections.add(unRelatedAmt.signum());
            }
        }
        // A single invoice needs only the per-invoice checks, so it returns here.
        if (invoices.length == 1) {
            return null;
        }

        // 结算组织、往来类型、往来户和结算币别需相同
        if (orgIds.size() > 1 || asstactTypes.size() > 1
                || asstactIds.size() > 1
                || currencyIds.size() > 1) {
            return ResManager.loadKDString("请选择“结算组织”、“往来类型”、“往来户”和“结算币别”都相同的收票单进行指定应付。",
                    "InvoiceAssignService_10",
                    "fi-ap-business", new Object[0]);
        }

        // This check runs only after organization, contact type, contact and currency agree.
        if (amountDirections.size() > 1) {
            return ResManager.loadKDString("请选择金额方向相同的收票单进行指定应付。",
                    "InvoiceAssignService_11",
                    "fi-ap-business", new Object[0]);
        }
        return null;
    }

    /**
     * 获取应付单过滤条件(java端直接过滤)
     */
    private QFilter constructQFilterByFinAp(DynamicObject finApBill) {
        // The organization is read without a null check, so the bill is expected to have one.
        DynamicObject org = finApBill.getDynamicObject("org");
        QFilter qfilter = new QFilter("org", "=", org.getPkValue());

        // 过滤条件往来户、币别、金额方向
        BigDecimal uninvoicedamt = finApBill.getBigDecimal("uninvoicedamt");
        // A positive uninvoiced amount matches invoices with a positive unrelated amount; zero or
        // negative amounts take the negative branch (zero is already rejected by validateFin).
        if (uninvoicedamt.compareTo(BigDecimal.ZERO) > 0) {
            qfilter.and(new QFilter("unrelatedamt", ">", BigDecimal.ZERO));
        } else {
            qfilter.and(new QFilter("unrelatedamt", "<", BigDecimal.ZERO));
        }

        // Invoice status "0" or empty is accepted, which matches the status rule in
        // validateInvoice.
        qfilter.and(new QFilter("invoicestatus", "in", new String[]{"0", ""}));

        //单据状态为“已审核”
        qfilter.and(new QFilter("billstatus", "=", "C"));

        // 已在中台匹配的收票单，不允许和应付单关联
        qfilter.and(new QFilter("ismatched", "=", Boolean.FALSE));

        String asstacttype = finApBill.getString("asstacttype");
        if (!EmptyUtils.isEmpty(asstacttype)) {
            qfilter.and(new QFilter("asstacttype", "=", asstacttype));
        }
        DynamicObject asstact = finApBill.getDynamicObject("asstact");
        // Supplier contacts are matched on master id, so any supplier record sharing the master
        // qualifies; other contact types must match the exact primary key. A missing contact
        // throws instead of returning a filter.
        if (!ObjectUtils.isEmpty(asstact)) {
            if (AsstactTypeEnum.bd_supplier.getValue().equals(asstacttype)) {
                qfilter.and(new QFilter("receivablessupp.masterid", "=", asstact.get("masterid")));
            } else {
                qfilter.and(new QFilter("receivablessupp", "=", asstact.getPkValue()));
            }
            // Currency is added only in the branch where a contact exists.
            qfilter.and(new QFilter("currency", "=", finApBill.getLong("currency.id")));
        } else {
            throw new KDBizException(ResManager.loadKDString("请选择往来户",
                    "InvoiceAssignService_12", "fi-ap-business", new Object[0]));
        }
        return qfilter;
    }

    /**
     * Relies on validateApply having passed: the settlement organization is set, the entry is
     * non-empty, and all rows share one contact type and one contact.
     */
    public QFilter constructQFilterByApply(DynamicObject applyBill) {
        // 按结算组织、往来类型、往来户、币别过滤，供应商按明细行收款供应商的主数据id过滤
        DynamicObject org = applyBill.getDynamicObject("settleorg");
        QFilter qfilter = new QFilter("org", "=", org.getLong("id"));
        qfilter.and(new QFilter("invoicestatus", "in", new String[]{"0", ""}));

        //单据状态为“已审核”
        qfilter.and(new QFilter("billstatus", "=", "C"));

        // “是否已在中台匹配”不等于是
        qfilter.and(new QFilter("ismatched", "=", Boolean.FALSE));

        DynamicObjectCollection entry = applyBill.getDynamicObjectCollection("entry");
        // The first row stands for all rows because the validator required a single contact type
        // and a single contact.
        DynamicObject applyRow = entry.get(0);

        String eAsstactType = applyRow.getString("e_asstacttype");
        qfilter.and(new QFilter("asstacttype", "=", eAsstactType));

        if ("bd_supplier".equals(eAsstactType)) {
            // Loads the ids of every supplier record that shares the row's master id; the invoice
            // contact must be one of them.
            Map<Object, DynamicObject> sameMasterIdSuppliers = BusinessDataServiceHelper.loadFromCache("bd_supplier",
                    "id",
                    new QFilter[]{new QFilter("masterid", "=", applyRow.getLong("e_asstact.masterid"))});
            qfilter.and(new QFilter("receivablessupp", "in", sameMasterIdSuppliers.keySet()));
        } else {
            qfilter.and(new QFilter("receivablessupp", "=", applyRow.getLong("e_asstact.id")));
        }

        // 结算币别一致，且未关联金额等于价税合计
        qfilter.and(new QFilter("currency", "=", applyBill.getLong("settlecurrency.id")));
        // Only invoices whose unrelated amount still equals the total including tax qualify, which
        // excludes invoices that are already partly linked.
        qfilter.and(QFilter.of("unrelatedamt == pricetaxtotal"));
        // The business source must be empty or a single space.
        qfilter.and(new QFilter("businesssource", "in", Arrays.asList("", " ")));

        return qfilter;
    }

    /**
     * 弹出财务应付单列表页面
     * @param invoice 收票单
     * @param isMultiSelect 是否多选
     */
    private ListShowParameter showFinApForm(DynamicObject invoice, boolean isMultiSelect) {
        // Multiple selection is controlled by the caller, which enables it only for a single
        // invoice.
        ListShowParameter lsp = ShowFormHelper.createShowListForm("ap_finapbill", isMultiSelect, 2);
        ListFilterParameter lfp = new ListFilterParameter();

        // 过滤条件结算组织、往来户、币别、金额方向
        DynamicObject org = invoice.getDynamicObject("org");
        QFilter qfilter = new QFilter("org", "=", org.getPkValue());
        // Only payable bills with status "C" are listed.
        qfilter.and(new QFilter("billstatus", "=", "C"));

        String asstacttype = invoice.getString("asstacttype");
        DynamicObject asstact = invoice.getDynamicObject("receivablessupp");
        BigDecimal unrelatedamt = invoice.getBigDecimal("unrelatedamt");
        // The sign rule mirrors the payable-side filter: a positive unrelated amount lists bills
        // with a positive uninvoiced amount, and any other value lists negative ones.
        if (unrelatedamt.compareTo(BigDecimal.ZERO) > 0) {
            qfilter.and(new QFilter("uninvoicedamt", ">", BigDecimal.ZERO));
        } else {
            qfilter.and(new QFilter("uninvoicedamt", "<", BigDecimal.ZERO));
        }
        if (!EmptyUtils.isEmpty(asstacttype)) {
            qfilter.and(new QFilter("asstacttype", "=", asstacttype));
        }
        if (!ObjectUtils.isEmpty(asstact)) {
            // Payable bills are matched on the contact's exact primary key here, not on the
            // supplier master id used in the other direction.
            qfilter.and(new QFilter("asstact", "=", asstact.getPkValue()));
            qfilter.and(new QFilter("currency", "=", invoice.getLong("currency.id")));
        } else {
            // An invoice without a contact throws a business exception rather than opening an
            // unfiltered list.
            throw new KDBizException(ResManager.loadKDString("请选择往来户",
                    "InvoiceAssignService_12", "fi-ap-business", new Object[0]));
        }
        lfp.setFilter(qfilter);
        lsp.setListFilterParameter(lfp);
        return lsp;
    }

}
