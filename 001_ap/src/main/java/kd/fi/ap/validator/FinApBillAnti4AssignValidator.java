/*
 * Blocks reverse-audit or withdrawal of finance payable bills that invoices still point to. It
 * reads invoice data up front: getCollInvoices bulk-loads the collected or supplier-coordinated
 * invoices referenced by the bills' invoice entries, and getMutiAssignInvApIds finds bills without
 * invoice entries that some invoice's finentry rows still reference. A first pass over the bills
 * checks those ids and each invoice entry's source type, reading the org parameter ap_033 once per
 * org. A second pass checks each loaded collected invoice's payable rows and amounts. The
 * operation key "unsubmit" selects the withdrawal wording of the message prefix; any other key
 * selects the reverse-audit wording.
 */
package kd.fi.ap.validator;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.ap.enums.InvoiceSrcTypeEnum;
import kd.fi.arapcommon.helper.SystemParameterHelper;

/**
 * <p>财务应付反审核/撤销时校验发票指定状态：</p><br>
 * <p>1.被发票多次指定的应付，不允许反审核；</p><br>
 * <p>2.存在指定发票或已被收票单指定的应付，不允许反审核；</p><br>
 * <p>3.关联的收票发票已指定应付时，不允许反审核。</p><br>
 */
public class FinApBillAnti4AssignValidator extends AbstractValidator {
    @Override
    public void validate() {
        // 参数
        Map<Long, Boolean> paramMap = new HashMap<>(8);
        // 当前操作单据关联的收票发票
        Map<Long, DynamicObject> collectInvoiceMap = getCollInvoices();
        // 被发票指定的财务应付id
        Set<Long> mutiAssignInvApIds = getMutiAssignInvApIds();
        for (ExtendedDataEntity dataEntity : dataEntities) {
            DynamicObject info = dataEntity.getDataEntity();
            DynamicObjectCollection invEntrys = info.getDynamicObjectCollection("inventry");
            // Same test as in getMutiAssignInvApIds, so only bills that pass it can be in
            // mutiAssignInvApIds.
            if (invEntrys.isEmpty() && !"ap_invoice".equals(info.getString("sourcebilltype"))) {
                // 多次指定时，价税合计-指定=未指定金额
                BigDecimal pricetaxtotal = info.getBigDecimal("pricetaxtotal");
                BigDecimal uninvoicedamt = info.getBigDecimal("uninvoicedamt");
                // Example: price-tax total 1000 and uninvoiced amount 600 differ, so the bill is
                // blocked if an invoice still lists it.
                if (pricetaxtotal.compareTo(uninvoicedamt) != 0 && mutiAssignInvApIds.contains(info.getLong("id"))) {
                    this.addErrorMessage(dataEntity, ResManager.loadKDString("存在发票指定应付，请先取消指定！",
                            "FinApBillAnti4AssignOp_2",
                            "fi-ap-opplugin",
                            new Object[0]));
                }
            }

            // C=已审核
            String billStatus = info.getString("billstatus");
            Long orgPk = info.getDynamicObject("org").getLong("id");
            // 按组织缓存应付参数 ap_033
            Boolean param = paramMap.get(orgPk);
            // The parameter is looked up once per org and reused for later bills of the same org
            // in this batch.
            if (param == null) {
                param = SystemParameterHelper.getAPBooleanParam(orgPk, "ap_033");
                paramMap.put(orgPk, param);
            }

            for (DynamicObject invRow : invEntrys) {
                String iSrcType = invRow.getString("i_srctype");
                if (InvoiceSrcTypeEnum.ASSIGNINVOICE.getValue().equals(iSrcType)) {
                    // Boolean.FALSE.equals is false for a null parameter, so a missing value does
                    // not block. Only an audited bill with ap_033 off is blocked.
                    if (Boolean.FALSE.equals(param) && "C".equals(billStatus)) {
                        this.addErrorMessage(dataEntity, ResManager.loadKDString("存在指定发票，请先取消指定。",
                                "FinApBillAnti4AssignOp_0",
                                "fi-ap-opplugin",
                                new Object[0]));
                    }
                }
                // 当前单据被收票指定
                if (InvoiceSrcTypeEnum.ASSIGNFINAPBILL.getValue().equals(iSrcType)) {
                    // This check ignores status and parameter. Each matching entry adds its own
                    // message, so one bill can get several.
                    this.addErrorMessage(dataEntity, ResManager.loadKDString("已被收票单指定，请先从收票单处取消指定。",
                            "FinApBillAnti4AssignOp_1",
                            "fi-ap-opplugin",
                            new Object[0]));
                }
            }

        }


        // ------------- 处理收票指定的发票 -------------------------------------------------
        // 错误信息
        StringBuilder errorMessage = new StringBuilder("unsubmit".equals(this.getOperateKey()) ?
                ResManager.loadKDString("撤销失败。由于发票代码%1$s，发票号码%2$s的收票单撤销失败：",
                        "FinApBillAnti4AssignValidator_0",
                        "fi-ap-opplugin",
                        new Object[0]) :
                ResManager.loadKDString("反审核失败。由于发票代码%1$s，发票号码%2$s的收票单反审核失败：",
                        "FinApBillAnti4AssignValidator_1",
                        "fi-ap-opplugin",
                        new Object[0]));
        // Second pass, using the invoices preloaded by getCollInvoices.
        for (ExtendedDataEntity dataEntity : this.dataEntities) {
            DynamicObject apBill = dataEntity.getDataEntity();
            DynamicObjectCollection invEntrys = apBill.getDynamicObjectCollection("inventry");
            for (DynamicObject invRow : invEntrys) {
                DynamicObject collectInvoice = collectInvoiceMap.get(invRow.getLong("invid"));
                // Skips entries of other source types, and entries whose invid was not returned by
                // the load.
                if (!(InvoiceSrcTypeEnum.INVOICECOLLECT.getValue().equals(invRow.getString("i_srctype")) || InvoiceSrcTypeEnum.SUPPLIERCOORDINATE.getValue().equals(invRow.getString("i_srctype"))) || collectInvoice == null) {
                    continue;
                }
                DynamicObjectCollection finEntries = collectInvoice.getDynamicObjectCollection("finentry");
                // Any finentry row on the collected invoice means it is still assigned to a
                // payable.
                if (!finEntries.isEmpty()) {
                    String reason = ResManager.loadKDString("已指定应付不能反审核，请先取消指定",
                            "FinApBillAnti4AssignValidator_3",
                            "fi-ap-opplugin",
                            new Object[0]);
                    // The prefix holds %1$s and %2$s, which are filled with this entry's invoice
                    // code and number. The reason is appended after them.
                    this.addErrorMessage(dataEntity, String.format(errorMessage.toString() + reason, invRow.getString("i_invoicecode"), invRow.getString("i_invoiceno")));
                    // Skips the amount check so that this entry reports only one message.
                    continue;
                }

                // 发票已用金额加未指定金额不等于价税合计时，说明仍存在指定
                if (invRow.getBigDecimal("i_usedamt").add(collectInvoice.getBigDecimal("unrelatedamt"))
                        .compareTo(collectInvoice.getBigDecimal("pricetaxtotal")) != 0
                ) {
                    // Used amount plus unassigned amount must equal the invoice total. Example:
                    // 300 + 700 = 1000 passes, while 300 + 500 = 800 against 1000 adds this error.
                    String reason = ResManager.loadKDString("财务应付已指定不能反审核，请先取消指定",
                            "FinApBillAnti4AssignValidator_4",
                            "fi-ap-opplugin",
                            new Object[0]);
                    this.addErrorMessage(dataEntity, String.format(errorMessage.toString() + reason, invRow.getString("i_invoicecode"), invRow.getString("i_invoiceno")));
                }
            }
        }


    }

    /**
     * 加载收票、供应商协同来源的发票
     * @return 发票id与发票的映射
     */
    private Map<Long, DynamicObject> getCollInvoices() {
        // Gathers invoice ids from collected and supplier-coordinated entries of every bill. The
        // set drops repeats when bills share an invoice.
        Set<Long> allCollectInvoiceIds = new HashSet<>(dataEntities.length);
        for (ExtendedDataEntity dataEntity : this.dataEntities) {
            DynamicObject info = dataEntity.getDataEntity();
            DynamicObjectCollection invEntrys = info.getDynamicObjectCollection("inventry");
            for (DynamicObject invRow : invEntrys) {
                String iSrcType = invRow.getString("i_srctype");
                if (InvoiceSrcTypeEnum.INVOICECOLLECT.getValue().equals(iSrcType) || InvoiceSrcTypeEnum.SUPPLIERCOORDINATE.getValue().equals(iSrcType)) {
                    allCollectInvoiceIds.add(invRow.getLong("invid"));
                }
            }
        }
        // Returns an empty map without querying, so lookups in validate simply miss.
        if (allCollectInvoiceIds.isEmpty()) {
            return new HashMap<>(2);
        }
        // Loads only the fields that validate reads: the total, the unassigned amount and the
        // finentry ids.
        DynamicObject[] allCollectInvoice = BusinessDataServiceHelper.load("ap_invoice", "id,unrelatedamt,pricetaxtotal,finentry.id", new QFilter[]{
                new QFilter("id", "in", allCollectInvoiceIds)
        });
        // Keys each invoice by its id, matching the invid read from invoice entries.
        return Arrays.stream(allCollectInvoice).collect(Collectors.toMap(bill -> bill.getLong("id"), Function.identity()));
    }

    /**
     * 返回已被发票指定的财务应付id
     * @return 财务应付id
     */
    private Set<Long> getMutiAssignInvApIds() {
        // Keeps only bills with no invoice entries, a source type other than ap_invoice, and a
        // price-tax total that differs from the uninvoiced amount. Their orgs narrow the query.
        Set<Long> finApBillIds = new HashSet<>(64);
        Set<Long> orgIds = new HashSet<>(64);
        for (ExtendedDataEntity dataEntity : this.dataEntities) {
            DynamicObject info = dataEntity.getDataEntity();
            DynamicObjectCollection invEntrys = info.getDynamicObjectCollection("inventry");
            if (invEntrys.isEmpty() && !"ap_invoice".equals(info.getString("sourcebilltype"))) {
                // 多次指定时，价税合计-指定=未指定金额，不相等是代表多次指定过
                BigDecimal pricetaxtotal = info.getBigDecimal("pricetaxtotal");
                BigDecimal uninvoicedamt = info.getBigDecimal("uninvoicedamt");
                if (pricetaxtotal.compareTo(uninvoicedamt) != 0) {
                    finApBillIds.add(info.getLong("id"));
                    orgIds.add(info.getLong("org.id"));
                }
            }
        }
        // Returns an empty set with no query when no bill qualifies, so the containment check in
        // validate always fails.
        if (finApBillIds.isEmpty()) {
            return new HashSet<>(2);
        }
        // 财务应付已关联的发票
        QFilter filter = new QFilter("org", "in", orgIds);
        // Matches invoices in the bills' orgs whose finentry rows reference one of the collected
        // bill ids.
        filter.and(new QFilter("finentry.finid", "in", finApBillIds));
        String select = "finentry.finid";
        DynamicObjectCollection invoices = QueryServiceHelper.query("ap_invoice",
                select,
                new QFilter[]{filter});
        // Collects the referenced bill id from each result row. The set drops repeats when several
        // rows name the same bill.
        return (Set<Long>) invoices.stream().map(inv -> inv.getLong("finentry.finid")).collect(Collectors.toSet());

    }
}
