/*
 * Collects source payment application ids from payment bills whose source bill type is
 * ap_payapply. It keeps the applications whose billstatus is D and runs the save operation on them
 * with mutex_writeback set to false. The result is then checked through
 * OperationHelper.assertResult.
 */
package kd.fi.ap.mservice;

import java.util.HashSet;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.fi.arapcommon.helper.OperationHelper;

public class ApPayApplyCloseService {

    public static final Log logger = LogFactory.getLog(ApPayApplyCloseService.class);

    public ApPayApplyCloseService() {
    }

    /**
     * 处理付款单来源的付款申请单
     *
     * @param payBills 付款单 多个
     */
    public void disposePayApplySrcBill(DynamicObject[] payBills) {
        logger.info("ApPayApplyCloseService disposePayApplySrcBill begin ");
        if (ObjectUtils.isEmpty(payBills)) {
            return;
        }
        // Ids from every entry of every qualifying bill are merged, so an application referenced
        // by several bills or rows is handled once.
        Set<Long> allApplyBillPks = new HashSet<>(payBills.length);
        for (DynamicObject bill : payBills) {
            String srcType = bill.getString("sourcebilltype");
            // Bills from any other source type add no ids.
            if (!"ap_payapply".equals(srcType)) {
                continue;
            }
            DynamicObjectCollection entry = bill.getDynamicObjectCollection("entry");
            for (DynamicObject row : entry) {
                allApplyBillPks.add(row.getLong("e_sourcebillid"));
            }
        }
        // Only applications in status D are returned; the other referenced applications are left
        // as they are.
        DataSet applyDataSet = QueryServiceHelper.queryDataSet(
                "queryCloseApply",
                "ap_payapply",
                "id",
                new QFilter[]{
                        new QFilter("id", "in", allApplyBillPks),
                        new QFilter("billstatus", "=", "D")},
                "");
        // If no application matches, the method returns without running any operation.
        if (!applyDataSet.hasNext()) {
            return;
        }
        Set<Long> needCloseApplyIds = new HashSet<>(64);
        for (Row apply : applyDataSet) {
            needCloseApplyIds.add(apply.getLong("id"));
        }
        OperateOption option = OperateOption.create();
        // The option turns off the write-back mutex for this save only.
        option.setVariableValue("mutex_writeback", "false");
        OperationResult operationResult = OperationServiceHelper.executeOperate(
                "save", "ap_payapply", needCloseApplyIds.toArray(new Object[0]), option);
        // The end log is written only if assertResult returns normally.
        OperationHelper.assertResult(operationResult);
        logger.info("ApPayApplyCloseService disposePayApplySrcBill end ");
    }
}
