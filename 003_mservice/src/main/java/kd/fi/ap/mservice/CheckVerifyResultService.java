/*
 * Reports whether any of the given bills is being verified or unverified. It runs two checks in
 * turn: first a short probe of the verify concurrency lock, then a lookup of unfinished ap_verify
 * framework transactions for the bill ids.
 */
package kd.fi.ap.mservice;

import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.kdtx.sdk.check.TxCheckUtil;
import kd.fi.arapcommon.service.concurrency.ConcurrencyCtrlUtil;
import kd.fi.arapcommon.service.concurrency.IBillConcurrencyCtrlStrategy;

/**
 * 判断单据，是否在核销或取消核销中
 */
public class CheckVerifyResultService {

    /**
     * 检查单据核销结果
     *
     * @param billEntity 单据标识
     * @param billIds    单据pk
     * @return 是否在核销和取消核销中
     */
    public boolean isVerifying(String billEntity, Set<Long> billIds) {
        boolean isVerifying = false;
        IBillConcurrencyCtrlStrategy ctrlStrategy = null;
        try {
            // Any failure to take the lock is read as another verify holding the bills. A lock
            // that was won is released at once in finally, because it only serves as a probe.
            ctrlStrategy = ConcurrencyCtrlUtil.addCtrl(billEntity, "verify", billIds, false);
        } catch (Exception e) {
            isVerifying = true;
        } finally {
            if (ctrlStrategy != null) {
                ctrlStrategy.releaseCtrl();
            }
        }
        if (!isVerifying) {
            // 判断待处理BOS事务中是否存在框架事务，存在则判定为核销或悬挂流中
            List<String> businessIds = billIds.stream().map(String::valueOf).collect(Collectors.toList());
            List<String> unFinishedIds = TxCheckUtil.loadUnfinishedTx("ap_verify", businessIds);
            if (unFinishedIds.size() > 0) {
                isVerifying = true;
            }
        }
        return isVerifying;
    }

}
