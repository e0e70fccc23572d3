/*
 * Runs the shared voucher write-back first. It then loads the payable invoices whose ids are the
 * keys of the bill-to-voucher map and marks each one as waiting to synchronize, recording when the
 * status changed, and saves them all in one batch.
 */
package kd.fi.ap.writeback;

import java.util.Date;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.ext.fi.ai.Voucher;
import kd.bos.ext.fi.ai.VoucherOperation;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.arapcommon.writeback.AbstractDapVoucherWriteBack;

/**
 * @description 应付发票生成凭证回写
 */
public class DapVoucherWriteBackApInvoice extends AbstractDapVoucherWriteBack {

    private static final Log logger = LogFactory.getLog(DapVoucherWriteBackApInvoice.class);

    @Override
    public void writeBack(VoucherOperation voucherOperation, String entityNumber, Map<Long, Voucher> billToVch) {
        // The inherited write-back runs before the invoice status update, so the update is only
        // reached if that call returns normally.
        super.writeBack(voucherOperation, entityNumber, billToVch);
        logger.info("DapVoucherWriteBackApInvoice writeBack begin");
        // 更新交易系统发票的发票制单状态
        DynamicObject[] invoices = BusinessDataServiceHelper.load("ap_invoice",
            "synstatus,changesynstatustime", new QFilter[] {new QFilter("id", "in", billToVch.keySet())});
        // Nothing is saved when no bill id matches a stored invoice.
        if (ObjectUtils.isEmpty(invoices)) {
            return;
        }
        // 标记发票为待同步
        for (DynamicObject invoice : invoices) {
            invoice.set("synstatus", "waitsynchro");
            invoice.set("changesynstatustime", new Date());
        }
        // Only the two loaded fields were changed, and all invoices are saved together in one
        // call.
        SaveServiceHelper.save(invoices);
        logger.info("DapVoucherWriteBackApInvoice writeBack end");
    }
}
