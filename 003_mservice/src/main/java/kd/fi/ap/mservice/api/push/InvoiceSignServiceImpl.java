/*
 * Pushes payable bills for invoice signing and rejects any push that splits into more than one
 * target bill. Both the whole-bill and the by-entry paths let the parent build the targets, then
 * pass an empty or null result or exactly one bill through unchanged and throw on two or more.
 * After the push, the parent's checks run first and the request params are then logged.
 */
package kd.fi.ap.mservice.api.push;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.fi.arapcommon.api.param.AssignBillPushParam;

public class InvoiceSignServiceImpl extends PushFinApBillServiceImpl {

    /**
     * 日志
     */
    private static final Log logger = LogFactory.getLog(InvoiceSignServiceImpl.class);

    /**
     * 单据拆单生成目标单据,重写生成一张目标单据
     *
     * @param sourBillType 业务单据类型
     * @param param        拆单参数
     * @param ruleId       规则
     * @return 目标单据
     */
    @Override
    protected List<DynamicObject> pushTargetBillsBySourBill(String sourBillType, List<AssignBillPushParam> param, String ruleId) {
        List<DynamicObject> targetBills = super.pushTargetBillsBySourBill(sourBillType, param, ruleId);
        // An empty result is returned as is; this check guards only against one source producing
        // several target bills.
        if (ObjectUtils.isEmpty(targetBills) || targetBills.size() == 1) {
            return targetBills;
        }
        throw new KDBizException(ResManager.loadKDString("当前业务不支持拆单生成多张应付场景,请确认重试。",
                 "InvoiceSignServiceImpl_0", "fi-ap-mservice"));
    }

    /**
     * 拆分录生成目标单据
     *
     * @param sourBillType 单据类型
     * @param entryKey     单据分录标识
     * @param param        拆单参数
     * @param ruleId       规则
     * @return 最终的目标单据
     */
    @Override
    protected List<DynamicObject> pushTargetBillsBySourEntry(String sourBillType, String entryKey, List<AssignBillPushParam> param, String ruleId) {
        // Same one-bill limit as the whole-bill path, applied when targets are split by source
        // entry.
        List<DynamicObject> targetBills = super.pushTargetBillsBySourEntry(sourBillType, entryKey, param, ruleId);
        if (ObjectUtils.isEmpty(targetBills) || targetBills.size() == 1) {
            return targetBills;
        }
        throw new KDBizException(ResManager.loadKDString("当前业务不支持拆单生成多张应付场景,请确认重试。",
                "InvoiceSignServiceImpl_0", "fi-ap-mservice"));
    }

    @Override
    protected void checkAfterPush(List<AssignBillPushParam> params, List<DynamicObject> targetBills) {
        super.checkAfterPush(params, targetBills);
        // Logged only after the parent check returns, so a push the parent rejects is not logged
        // here.
        logger.info("InvoiceSignServiceImpl_checkAfterPush paramList is : " + params);
    }
}
