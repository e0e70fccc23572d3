/*
 * Blocks manual operations on receipt invoices generated from a payable bill or a prepayment
 * request. Invoices are split by businesssource. One query per source then finds bill entries that
 * reference them with a protected source type. Each invoice found gets a message naming the bill
 * and the current operation. Calls carrying the isreffin option skip the check.
 */
package kd.fi.ap.validator;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.ap.enums.ApplyInvSrcTypeEnum;
import kd.fi.ap.enums.InvoiceSrcTypeEnum;
import kd.fi.ap.opplugin.InvoiceSubmitOp;
import kd.fi.ap.piaozone.InvoiceHelper;

public class InvoiceSrcCollectValidator extends AbstractValidator {

    private static final Log logger = LogFactory.getLog(InvoiceSubmitOp.class);

    @Override
    public void validate() {
        OperateOption option = this.getOption();
        ExtendedDataEntity[] dataEntities = this.getDataEntities();

        // Only the presence of the variable counts, not its value.
        boolean autoOp = option.containsVariable("isreffin");
        logger.info("InvoiceSrcCollectValidator isreffin is " + autoOp);
        //用于后台自动处理，不走校验
        if (autoOp)
            return;

        List<Long> finApCollectInvoiceIds = new ArrayList<>(64);
        List<Long> applyCollectInvoiceIds = new ArrayList<>(64);

        // Orgs are gathered from every selected invoice, whatever its source, and narrow both
        // queries.
        Set<Long> orgIds = new HashSet<>(64);
        for (ExtendedDataEntity dataEntity : dataEntities) {
            DynamicObject invoice = dataEntity.getDataEntity();
            String businessSource = invoice.getString("businesssource");

            if ("ap_payapply".equals(businessSource)) {
                applyCollectInvoiceIds.add(invoice.getLong("id"));
            } else if ("ap_finapbill".equals(businessSource)) {
                finApCollectInvoiceIds.add(invoice.getLong("id"));
            }

            orgIds.add(invoice.getLong("org.id"));
        }

        // Invoices with any other or an empty source need no lookup, so the method returns early
        // when neither list has ids.
        if(finApCollectInvoiceIds.isEmpty() && applyCollectInvoiceIds.isEmpty()){
            return;
        }

        Map<Long, DynamicObject> unOperatorInv4FinApMap = new HashMap<>(8);
        if (!finApCollectInvoiceIds.isEmpty()) {
            // Entries whose source type is outside this set do not block the operation.
            Set<String> unHandDeleteRowType = InvoiceHelper.getCollectInvoiceSrcTypeEnums(true);
            QFilter qf = new QFilter("inventry.invid", "in", finApCollectInvoiceIds);
            qf.and(new QFilter("inventry.i_srctype", "in", unHandDeleteRowType));
            qf.and(new QFilter("org", "in", orgIds));
            DynamicObjectCollection finApBills = QueryServiceHelper.query("ap_finapbill", "billno,inventry.invid,inventry.i_srctype", new QFilter[]{qf});
            // One row comes back per matching entry. If several bills or entries reference the
            // same invoice, the last row read wins and only its bill number is reported.
            for(DynamicObject finApRow : finApBills){
                unOperatorInv4FinApMap.put(finApRow.getLong("inventry.invid"), finApRow);
            }
        }

        Map<Long, DynamicObject> unOperatorInv4ApplyMap = new HashMap<>(8);
        if(!applyCollectInvoiceIds.isEmpty()){
            //判断是否是  发票以及创建了发票关联的预付申请单
            QFilter qf = new QFilter("inventry.invid", "in", applyCollectInvoiceIds);
            // 发票明细来源为发票采集或指定发票时，不允许手工操作
            qf.and(new QFilter("inventry.i_srctype", "in", Arrays.asList(ApplyInvSrcTypeEnum.INVOICECOLLECT.getValue(), ApplyInvSrcTypeEnum.ASSIGNINVOICE.getValue())));
            // Prepayment requests are filtered by settleorg, while payable bills are filtered by
            // org.
            qf.and(new QFilter("settleorg", "in", orgIds));
            DynamicObjectCollection applyBills = QueryServiceHelper.query("ap_payapply", "billno,inventry.invid,inventry.i_srctype", new QFilter[]{qf});
            for(DynamicObject apply : applyBills){
                unOperatorInv4ApplyMap.put(apply.getLong("inventry.invid"), apply);
            }
        }

        for (ExtendedDataEntity dataEntity : this.getDataEntities()) {
            DynamicObject invoice = dataEntity.getDataEntity();
            // Invoices without a source were left out of both queries, so their lookups are
            // skipped.
            if(ObjectUtils.isEmpty(invoice.getString("businesssource")))
                continue;
            long invoiceId = invoice.getLong("id");
            DynamicObject finApBill = unOperatorInv4FinApMap.get(invoiceId);
            if (finApBill != null) {
                String billNo = finApBill.getString("billno");
                String srcType = finApBill.getString("inventry.i_srctype");
                // A source type with no enum name is shown with a generic label for extension
                // entry types.
                String srcRowTypeName = ObjectUtils.isEmpty(InvoiceSrcTypeEnum.getName(srcType)) ? ResManager.loadKDString("二开扩展发票明细", "InvoiceSrcCollectValidator_1", "fi-ap-opplugin", new Object[0]) : InvoiceSrcTypeEnum.getName(srcType);
                this.addMessage(dataEntity, String.format(ResManager.loadKDString("应付单（%1$s）%2$s生成的收票单，无法手工%3$s。", "InvoiceSrcCollectValidator_0", "fi-ap-opplugin", new Object[0]), billNo, srcRowTypeName, getOperationName()));
            }
            DynamicObject applyBill = unOperatorInv4ApplyMap.get(invoiceId);
            // Only collected or assigned-invoice entries reach this map, so a hit means the
            // invoice came from that prepayment request.
            if (applyBill != null) {
                String billNo = applyBill.getString("billno");
                this.addMessage(dataEntity, String.format(ResManager.loadKDString("预付款申请单%1$s关联的收票单，不允许手工%2$s。", "InvoiceSrcCollectValidator_2", "fi-ap-opplugin", new Object[0]), billNo, getOperationName()));
            }
        }
    }
}
