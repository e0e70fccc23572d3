/*
 * Provides a scripted entry point that auto-settles financial payable bills against assistant
 * bills, which default to payment bills. It validates the parameter, fixes the main entity and
 * fills in the default assistant entity. Then, inside one transaction, it takes the settle mutex
 * on the assistant bills and runs the batch auto-settlement, rolling back and rethrowing on any
 * exception.
 */
package kd.fi.ap.mservice.api.service;

import java.util.Set;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.tx.CommitListener;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.script.annotations.KSMethod;
import kd.bos.script.annotations.KSObject;
import kd.fi.ap.mservice.ApPayAutoSettleService;
import kd.fi.arapcommon.service.helper.CommonSettleServiceHelper;
import kd.fi.arapcommon.util.StringUtils;
import kd.fi.arapcommon.vo.Result;
import kd.fi.arapcommon.vo.SettleParam;
import kd.fi.arapcommon.vo.SettleSchemeVO;

@KSObject
public class ApSettleRecordService {

    /**
     * 财务应付单与辅方单据的自动结算
     */
    @KSMethod
    public Result apPaySettle(SettleParam param) {
        if (param == null) {
            // A null parameter cannot be filled in, so it goes straight to checkBillId, which
            // returns the "parameter empty" failure.
            return checkBillId(param);
        }
        //设置主单据的实体
        param.setMainEntity("ap_finapbill");
        // Applies when the caller leaves the assistant entity empty.
        if (StringUtils.isEmpty(param.getAsstEntity())) {
            //如果不传默认为付款单
            param.setAsstEntity("cas_paybill");
        }
        Result checkResult = checkBillId(param);
        // checkBillId returns a blank Result on success, so an empty error message means both id
        // sets were non-empty.
        if (!StringUtils.isEmpty(checkResult.getErrorInfo())) {
            //单据id检查失败
            return checkResult;
        }
        //待处理单据
        Set<Long> mainBillIds = param.getMainBillIds();
        Set<Long> asstBillIds = param.getAsstBillIds();
        SettleSchemeVO scheme = param.genSchemeVO();
        ApPayAutoSettleService service = new ApPayAutoSettleService();
        // The mutex on the assistant bills and the settlement run in the same transaction handle,
        // which is closed by try-with-resources.
        try (TXHandle tx = TX.required("apPaySettle")) {
            try {

                CommonSettleServiceHelper.settleAddMutexCtrlInTX(asstBillIds,
                        param.getAsstEntity(), true);
                service.batchAutoSettle(mainBillIds, param.getAsstEntity(), asstBillIds, scheme);

            } catch (Exception e) {
                // Marks the transaction for rollback before rethrowing, so work done by the mutex
                // call or the settlement within this transaction is not committed.
                tx.markRollback();
                throw e;
            }
        }
        return Result.success();
    }

    private Result checkBillId(SettleParam param) {
        Result result = new Result();
        if (param == null) {
            // Every validation failure uses code "999". Failures differ only in the localized
            // message.
            return Result.fail("999", ResManager.loadKDString("传入的参数为空。", "ApSettleRecordService_0", "fi-ap-mservice", new Object[0]));
        }
        // 主方单据ID;
        Set<Long> mainBillIds = param.getMainBillIds();
        if (mainBillIds.isEmpty()) {
            return Result.fail("999", ResManager.loadKDString("主方单据ID为空。", "ApSettleRecordService_1", "fi-ap-mservice", new Object[0]));
        }
        Set<Long> asstBillIds = param.getAsstBillIds();
        if (asstBillIds.isEmpty()) {
            return Result.fail("999", ResManager.loadKDString("辅方单据ID为空。", "ApSettleRecordService_2", "fi-ap-mservice", new Object[0]));
        }
        return result;
    }

    private void addCommitListener() {
        // 清除逻辑锁的逻辑
        TX.addCommitListener(new CommitListener() {
            @Override
            public void onEnded(boolean rollbacked) {
                CommonSettleServiceHelper.settleReleaseMutexCtrl();
            }
        });
    }
}
