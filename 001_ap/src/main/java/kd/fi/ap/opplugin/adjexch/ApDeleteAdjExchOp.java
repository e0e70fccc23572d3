/*
 * Handles the delete-exchange-adjustment operation. It reads the organization and period from
 * operation option variables, and refuses the delete if any AP exchange-adjustment bill for them
 * already has a voucher. Otherwise it deletes all AP exchange-adjustment bills for that
 * organization and period.
 */
package kd.fi.ap.opplugin.adjexch;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.fi.ap.opplugin.ApBaseBillOp;

/**
 * description: 调汇单删除（凭证）
 */
public class ApDeleteAdjExchOp extends ApBaseBillOp {

    @Override
    public void afterExecuteOperationTransaction(AfterOperationArgs e) {
        super.afterExecuteOperationTransaction(e);
        if (!"deleteadjexch".equals(e.getOperationKey())) {
            return;
        }
        OperateOption option = this.getOption();
        // The option variables are strings, and Long.parseLong turns them into ids later. A
        // missing or non-numeric value throws NumberFormatException.
        String orgId = option.getVariableValue("org");
        String periodId = option.getVariableValue("period");

        deleteAdjExch(orgId, periodId);
    }

    /**
     * 删除调汇单（凭证）
     */
    private void deleteAdjExch(String orgId, String periodId) {
        // 查询是否存在已生成凭证的调汇单
        QFilter orgFilter = new QFilter("org", "=", Long.parseLong(orgId))
                .and(new QFilter("bizsystem", "=", "AP"));
        // The bizsystem AP filter is attached to orgFilter, so both the voucher check and the
        // delete are limited to AP bills.
        QFilter dateFilter = new QFilter("period", "=", Long.parseLong(periodId));
        QFilter isVoucherFilter = new QFilter("isvoucher", "=", Boolean.TRUE);

        // A single bill with a voucher blocks the delete of every bill in the organization and
        // period.
        boolean isVoucherAdjExchBillTap = QueryServiceHelper.exists("ap_adjexchbill", new QFilter[]{
                orgFilter, dateFilter, isVoucherFilter
        });
        if (isVoucherAdjExchBillTap) {
            throw new KDBizException(
                    ResManager.loadKDString("存在已生成凭证的调汇单，请删除后重试。", "ApDeleteAdjExchOp_0", "fi-ap-opplugin", new Object[0]));
        }

        // 删除调汇单
        boolean exitsTap = QueryServiceHelper.exists("ap_adjexchbill", new QFilter[]{
                orgFilter, dateFilter
        });
        // The delete is only issued when at least one matching bill exists.
        if (exitsTap) {
            DeleteServiceHelper.delete ("ap_adjexchbill",new QFilter[]{
                    orgFilter, dateFilter
            });
        }
    }
}
