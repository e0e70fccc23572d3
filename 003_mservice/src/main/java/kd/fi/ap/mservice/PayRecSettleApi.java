/*
 * Parses a JSON array of PayRecSettleParam and settles the payment bill entries it lists against
 * one receipt bill, using the per-entry refund amounts. The work runs in a required transaction
 * through RefundAndRenoteConfirmHelper. A failure is logged, rolled back and returned as an error
 * Result instead of being thrown.
 */
package kd.fi.ap.mservice;

import com.alibaba.fastjson.JSON;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.fi.ap.vo.PayInfo;
import kd.fi.ap.vo.PayRecSettleParam;
import kd.fi.arapcommon.vo.Result;

public class PayRecSettleApi {

    private static final Log logger = LogFactory.getLog(PayRecSettleApi.class);
    /**
     * 根据退款单与收款单的分录ID进行结算
     */
    public Result settleByEntryId(String paramJson){
        logger.info("PayRecSettleApi.settleByEntryId param:"+paramJson);
        List<PayRecSettleParam> params = JSON.parseArray(paramJson,PayRecSettleParam.class);
        // Only the first parameter in the array is used; an empty array fails here, before the
        // transaction starts.
        PayRecSettleParam param = params.get(0);
        Long recId = param.getRecId();
        List<PayInfo> payInfos = param.getPayInfos();
        Set<Long> payIds = new HashSet<>(1);
        Set<Long> payEntryIds = new HashSet<>(payInfos.size());
        // The map is keyed by entry ID, so if an entry ID repeats, only the last refund amount is
        // kept.
        Map<Long,BigDecimal> needSettleEntryMap = new HashMap<>(payInfos.size());
        for(PayInfo payInfo : payInfos){
            payIds.add(payInfo.getPayId());
            payEntryIds.add(payInfo.getEntryId());
            needSettleEntryMap.put(payInfo.getEntryId(), payInfo.getEntryRefundAmt());
        }
        // TX.required joins the caller's transaction if there is one, so marking it for rollback
        // also undoes the caller's work in that transaction.
        try (TXHandle tx = TX.required("appaysettle")) {
            try {
                RefundAndRenoteConfirmHelper.payRecSettle(recId,payIds,payEntryIds,needSettleEntryMap);
                return Result.success();
            } catch (Exception e) {
                logger.error(e);
                tx.markRollback();
                return Result.ex(e);
            }
        }
    }
}
