/*
 * Re-saves financial payable bills (ap_finapbill) whose source bill type is ap_busbill or
 * ap_invoice. It runs the "noctlsave" operation on each id batch that the base upgrade handle
 * selects with getQFilter.
 */
package kd.fi.ap.mservice.upgrade;

import java.util.List;

import kd.bos.dataentity.OperateOption;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.fi.arapcommon.helper.OperationHelper;
import kd.fi.arapcommon.service.upgrade.AbstractUpgradeHandle;

/**
 * 重新保存源单为业务应付单或发票的财务应付单
 */

public class BusBillInvoicedAmtDispatch extends AbstractUpgradeHandle {

    @Override
    protected void upgrade(List<Long> billIds) {
        OperateOption option = OperateOption.create();
        OperationResult saveReslut = OperationServiceHelper.executeOperate("noctlsave","ap_finapbill",
                billIds.toArray(),option);
        // A failed save is passed to OperationHelper.assertResult rather than ignored.
        OperationHelper.assertResult(saveReslut);
    }

    @Override
    public QFilter getQFilter() {
        // The filter is an OR of two single-value "in" conditions, so a bill matches when its
        // source type is either one.
        return new QFilter("sourcebilltype","in","ap_busbill").or(new QFilter("sourcebilltype","in","ap_invoice"));
    }

}
