/*
 * Runs the shared voucher write-back first. It then queries the invoice ids referenced by the
 * invoice entries of each payment application, loads those payable invoices, marks each one as
 * waiting to synchronize with the time of the change, and saves them. It returns early when no
 * linked invoice id is found or when none of those ids loads an invoice.
 */
package kd.fi.ap.writeback;

import java.util.Date;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.ext.fi.ai.Voucher;
import kd.bos.ext.fi.ai.VoucherOperation;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.arapcommon.writeback.AbstractDapVoucherWriteBack;

/**
 * @description 付款申请单生成凭证回写
 */
public class DapVoucherWriteBackPayApply extends AbstractDapVoucherWriteBack {

    private static final Log logger = LogFactory.getLog(DapVoucherWriteBackPayApply.class);

    @Override
    public void writeBack(VoucherOperation voucherOperation, String entityNumber, Map<Long, Voucher> billToVch) {
        super.writeBack(voucherOperation, entityNumber, billToVch);

        logger.info("DapVoucherWriteBackPayApply writeBack begin");
        // This is a flat query over the inventry entries, giving one row per entry. An application
        // with three invoice entries yields three rows sharing the same id.
        DataSet applyDataSet = QueryServiceHelper.queryDataSet("query_apply_inventry", "ap_payapply",
            "id,inventry.invid", new QFilter[] {new QFilter("id", "in", billToVch.keySet())}, "");
        // Using a set means an invoice linked from several entries or applications is loaded and
        // updated only once.
        Set<Long> invoiceIds = new HashSet<>(8);
        for (Row applyRow : applyDataSet) {
            invoiceIds.add(applyRow.getLong("inventry.invid"));
        }
        // This also covers applications that have no invoice entries at all.
        if (invoiceIds.isEmpty()) {
            return;
        }

        // 更新交易系统发票的发票制单状态
        logger.info("DapVoucherWriteBackPayApply writeBack update invoice");
        DynamicObject[] invoices = BusinessDataServiceHelper.load("ap_invoice",
            "synstatus,changesynstatustime", new QFilter[] {new QFilter("id", "in", invoiceIds)});
        if (ObjectUtils.isEmpty(invoices)) {
            return;
        }
        // 标记发票为待同步
        for (DynamicObject invoice : invoices) {
            invoice.set("synstatus", "waitsynchro");
            invoice.set("changesynstatustime", new Date());
        }
        // All changed invoices are saved together after the loop, so each one carries the same
        // status value.
        SaveServiceHelper.save(invoices);
        logger.info("DapVoucherWriteBackPayApply writeBack end");
    }
}
