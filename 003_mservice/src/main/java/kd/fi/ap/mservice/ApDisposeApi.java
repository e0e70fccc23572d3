/*
 * Parses a JSON array of lock-release parameters, collects the payment bill ids and a map from
 * entry id to entry refund amount, and passes both to
 * RefundAndRenoteConfirmHelper.writeBackFinBill inside one required transaction. Any exception is
 * logged, the transaction is marked for rollback, and the exception is returned as the Result.
 */
package kd.fi.ap.mservice;

import com.alibaba.fastjson.JSON;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.fi.ap.vo.ApDisposeLockParam;
import kd.fi.ap.vo.PayEntryInfo;
import kd.fi.arapcommon.vo.Result;

/**
 * 付款单释单接入服务
 */
public class ApDisposeApi {
    private static final Log logger = LogFactory.getLog(ApDisposeApi.class);

    /**
     * 付款单中分录更新接口
     *
     * @param paramJson ApDisposeLockParam 数组的 JSON
     */
    public Result disposeLockAmt(String paramJson) {
        logger.info("ApDisposeApi.disposeLockAmt param:" + paramJson);
        List<ApDisposeLockParam> params = JSON.parseArray(paramJson, ApDisposeLockParam.class);
        // Duplicate bill ids collapse in the set, so each bill is passed to the write-back once.
        Set<Long> payIds = params.stream().map(ApDisposeLockParam::getId).collect(Collectors.toSet());
        Map<Long, BigDecimal> payEntryMap = new HashMap<>(8);
        for (ApDisposeLockParam param : params) {
            List<PayEntryInfo> payEntryInfos = param.getPayEntryInfos();
            for (PayEntryInfo payEntryInfo : payEntryInfos) {
                // An entry id that appears twice keeps the refund amount of its last occurrence.
                payEntryMap.put(payEntryInfo.getEntryId(), payEntryInfo.getEntryRefundAmt());
            }
        }

        // 在事务中回写，失败时回滚
        try(TXHandle tx = TX.required("apDisposeApi")) {
            try {
                RefundAndRenoteConfirmHelper.writeBackFinBill(payIds, payEntryMap, true);
                return Result.success();
            } catch (Exception e) {
                logger.error(e);
                // Marking rollback before the handle closes undoes any partial write-back done by
                // the helper.
                tx.markRollback();
                return Result.ex(e);
            }
        }
    }
}
