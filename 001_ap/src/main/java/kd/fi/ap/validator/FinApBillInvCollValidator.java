/*
 * On submit, checks each payable bill's invoice rows against the ap_invoice records they
 * reference. All referenced invoices are loaded in one query. For each bill, ASSIGNINVOICE rows
 * must carry the bill's asstact as the invoice's receivablessupp. The bill total, minus the
 * INVOICECOLLECT and SUPPLIERCOORDINATE row amounts, is then allotted to the ASSIGNINVOICE rows
 * out of their invoices' unrelated amounts. Last, every row's amount must share the bill total's
 * sign. invoiceAmtMap holds each invoice's remaining unrelated amount and is reduced as bills take
 * from it, so earlier bills in the batch lower what later ones can occupy.
 */
package kd.fi.ap.validator;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.ap.enums.InvoiceSrcTypeEnum;

public class FinApBillInvCollValidator extends AbstractValidator {

    @Override
    public void validate() {

        String operateKey = getOperateKey();
        // Any operation other than submit skips every check.
        if (!"submit".equals(operateKey)) {
            return;
        }
        ExtendedDataEntity[] dataEntities = getDataEntities();

        // 收集发票明细关联的收票单id
        Set<Long> invoiceIds = new HashSet<>(8);
        Map<Long, DynamicObject> invoiceMap = new HashMap<>(8);
        Map<Long, BigDecimal> invoiceAmtMap = new HashMap<>(8);
        for (ExtendedDataEntity dataEntity : dataEntities) {
            DynamicObject bill = dataEntity.getDataEntity();
            DynamicObjectCollection invEntry = bill.getDynamicObjectCollection("inventry");
            if (!invEntry.isEmpty()) {
                for (DynamicObject invRow : invEntry) {
                    invoiceIds.add(invRow.getLong("invid"));
                }
            }
        }

        // 查询收票单
        if (!ObjectUtils.isEmpty(invoiceIds)) {

            // Invoice ids with no matching ap_invoice record get no map entry and are passed over
            // in the checks below.
            DynamicObjectCollection invoices = QueryServiceHelper.query("ap_invoice",
                    "id,unrelatedamt,receivablessupp,pricetaxtotal", new QFilter[] {new QFilter("id", "in", invoiceIds)});
            for (DynamicObject invoice : invoices) {

                invoiceMap.put(invoice.getLong("id"), invoice);
                invoiceAmtMap.put(invoice.getLong("id"), invoice.getBigDecimal("unrelatedamt"));
            }

        }

        for (ExtendedDataEntity dataEntity : dataEntities) {
            DynamicObject bill = dataEntity.getDataEntity();
            DynamicObjectCollection invEntries = bill.getDynamicObjectCollection("inventry");
            if (invEntries.isEmpty()) {
                continue;
            }

            BigDecimal priceTaxTotal = bill.getBigDecimal("pricetaxtotal");

            // 往来户
            DynamicObject asstact = bill.getDynamicObject("asstact");

            // 校验往来户
            for (DynamicObject invEntry : invEntries) {
                if (!InvoiceSrcTypeEnum.ASSIGNINVOICE.getValue().equals(invEntry.getString("i_srctype"))) {
                    continue;

                }

                DynamicObject invoice = invoiceMap.get(invEntry.getLong("invid"));
                // The counterparty check is skipped when the invoice was not found or the bill has
                // no asstact.
                if (invoice != null && asstact != null) {
                    long asstactId = asstact.getLong("id");

                    // 往来户与收票单往来户不一致
                    if (asstactId != invoice.getLong("receivablessupp")) {
                        this.addErrorMessage(dataEntity,
                                ResManager.loadKDString("\u5f80\u6765\u6237\u4e0e\u6536\u7968\u5355%s\u5f80\u6765\u6237\u4e0d\u4e00\u81f4\uff0c\u8bf7\u6539\u6210\u4e00\u81f4\u540e\u63d0\u4ea4\u3002", "FinApBillInvCollValidator_0", "fi-ap-opplugin",
                                        new Object[] {invEntry.getString("i_billno")}));
                    }
                }

            }

            // 合并收票金额
            BigDecimal collectAmt = BigDecimal.ZERO;
            for (DynamicObject invEntry : invEntries) {
                if (InvoiceSrcTypeEnum.INVOICECOLLECT.getValue().equals(invEntry.getString("i_srctype"))
                        || InvoiceSrcTypeEnum.SUPPLIERCOORDINATE.getValue().equals(invEntry.getString("i_srctype"))) {
                    collectAmt = collectAmt.add(invEntry.getBigDecimal("i_pricetaxtotal"));
                }
            }

            // 单据剩余未关联金额
            BigDecimal finReduceAmt = priceTaxTotal.subtract(collectAmt);

            // 校验、抵减收票单
            for (DynamicObject invEntry : invEntries) {

                // 来源单据为收票单
                if (!InvoiceSrcTypeEnum.ASSIGNINVOICE.getValue().equals(invEntry.getString("i_srctype"))) {
                    continue;
                }

                long invid = invEntry.getLong("invid");

                // A product of zero or less means nothing is left, or what is left has the
                // opposite sign to the bill total. For example, a total of 100 with collected rows
                // of 100 makes every ASSIGNINVOICE row of this bill fail here.
                if (priceTaxTotal.multiply(finReduceAmt).compareTo(BigDecimal.ZERO) <= 0) {
                    this.addErrorMessage(dataEntity, ResManager.loadKDString("\u5e94\u4ed8\u5df2\u65e0\u989d\u5ea6\u5360\u7528\u6536\u7968\u5355%s\uff0c\u8bf7\u5220\u9664\u5bf9\u5e94\u53d1\u7968\u660e\u7ec6\u884c\u540e\u91cd\u65b0\u63d0\u4ea4\u3002",
                            "FinApBillInvCollValidator_1", "fi-ap-opplugin", new Object[] {invEntry.getString("i_billno")}));
                    continue;
                }

                BigDecimal unrelatedAmt = invoiceAmtMap.get(invid);

                // 未查到对应收票单时跳过
                if (unrelatedAmt == null) {
                    continue;
                }

                // Same sign test against the invoice's remaining amount. An invoice already used
                // up by an earlier row or bill in the batch fails here.
                if (priceTaxTotal.multiply(unrelatedAmt).compareTo(BigDecimal.ZERO) <= 0) {
                    this.addErrorMessage(dataEntity,
                            ResManager.loadKDString("\u6536\u7968\u5355%s\u5df2\u88ab\u5360\u7528\uff0c\u8bf7\u52ff\u91cd\u590d\u5360\u7528\u3002\u8bf7\u5220\u9664\u5bf9\u5e94\u53d1\u7968\u660e\u7ec6\u884c\u540e\u91cd\u65b0\u63d0\u4ea4\u3002", "FinApBillInvCollValidator_2", "fi-ap-opplugin",
                                    new Object[] {invEntry.getString("i_billno")}));
                    continue;
                }

                // 一旦确定占用，需要抵减
                BigDecimal occupyAmt = finReduceAmt.abs().compareTo(unrelatedAmt.abs()) <= 0 ? finReduceAmt : unrelatedAmt;
                unrelatedAmt = unrelatedAmt.subtract(occupyAmt);
                invoiceAmtMap.put(invid, unrelatedAmt);
                finReduceAmt = finReduceAmt.subtract(occupyAmt);

            }

            // 校验应付金额与发票价税合计方向一致
            for (DynamicObject invEntry : invEntries) {
                BigDecimal invPriceTaxtotal = invEntry.getBigDecimal("i_pricetaxtotal");
                // Only strictly opposite signs fail; a zero bill total or a zero row amount
                // passes.
                if (BigDecimal.ZERO.compareTo(priceTaxTotal.multiply(invPriceTaxtotal)) > 0) {
                    this.addErrorMessage(dataEntity, ResManager.loadKDString("\u5e94\u4ed8\u91d1\u989d\u4e0e\u53d1\u7968\u4ef7\u7a0e\u5408\u8ba1\u65b9\u5411\u4e0d\u4e00\u81f4\uff0c\u4e0d\u5141\u8bb8\u63d0\u4ea4\u3002", "FinApBillInvCollValidator_3",
                            "fi-ap-opplugin", new Object[] {}));
                }
            }

        }

    }
}
