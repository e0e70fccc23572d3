/*
 * Runs the follow-up steps for a payment bill ("cas_paybill") after a refund or re-note:
 * cancelling settlement, releasing locked payable amounts, settling against a receipt bill,
 * settling against payables, and syncing the source application bills. Each method copies ids and
 * amounts from the bill's "entry" rows into a parameter object, serializes it to JSON and
 * dispatches it to a remote AP business service. The methods share no state and none calls
 * another, so the caller decides which run and in what order.
 */
package kd.fi.ap.mservice.helper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.fi.ap.vo.ApDisposeLockParam;
import kd.fi.ap.vo.ApPaySettleParam;
import kd.fi.ap.vo.ApPayUnSettleParam;
import kd.fi.ap.vo.PayEntryInfo;
import kd.fi.ap.vo.PayInfo;
import kd.fi.ap.vo.PayRecSettleParam;
import kd.fi.arapcommon.helper.SettleRecordQueryHelper;
import kd.fi.arapcommon.vo.Result;

/**
 * 付款单退款、退票后的取消结算、反写应付、结算、反写申请单等操作
 *
 */
public class RefundAndRenoteWriteBackHelper {

    /**
     * 取消结算
     * @param payBill   付款单
     * @return  Result
     */
    public static Result cancelSettle(DynamicObject payBill) {

        // 查看是否有关联结算记录，没有的话不进行取消结算
        boolean existsSettlesByMain = SettleRecordQueryHelper.isExistsSettlesByMain("ap_settlerecord", "cas_paybill", new Object[]{payBill.getPkValue()}, null);
        // Both the main and the associated side of "ap_settlerecord" are checked; only a bill
        // absent from both returns success without calling the remote service.
        boolean existsSettlesByAsst = SettleRecordQueryHelper.isExistsSettlesByAsst("ap_settlerecord", "cas_paybill", new Object[]{payBill.getPkValue()}, null);
        if (!(existsSettlesByMain || existsSettlesByAsst)) {
            return Result.success();
        }

        ApPayUnSettleParam param = new ApPayUnSettleParam();
        // 退款取消结算
        param.setRefund(true);
        // The bill is identified by its "id" field; the existence check above used its primary key
        // value.
        param.setPayIds(Collections.singletonList(payBill.getLong("id")));
        Object object = DispatchServiceHelper.invokeBizService("fi", "ap", "apPaySettleApi", "unSettleByPayId",
                new Object[]{SerializationUtils.toJsonString(param)});
        // The dispatched reply is an untyped object, so it is written to JSON and parsed back to
        // turn it into a Result.
        return SerializationUtils.fromJsonString(SerializationUtils.toJsonString(object), Result.class);
    }

    /**
     * 反写应付
     * @param payBill   付款单
     * @return  Result
     */
    public static Result writerBackAP(DynamicObject payBill) {

        ApDisposeLockParam param = new ApDisposeLockParam();
        param.setId(payBill.getLong("id"));
        DynamicObjectCollection entrys = payBill.getDynamicObjectCollection("entry");
        // One PayEntryInfo per entry row, holding only the entry id and its refund amount.
        List<PayEntryInfo> payEntryInfos = new ArrayList<>(entrys.size());
        for (DynamicObject entry : entrys) {
            PayEntryInfo entryInfo = new PayEntryInfo();
            entryInfo.setEntryId(entry.getLong("id"));
            entryInfo.setEntryRefundAmt(entry.getBigDecimal("e_refundamt"));
            payEntryInfos.add(entryInfo);
        }
        param.setPayEntryInfos(payEntryInfos);

        Object object = DispatchServiceHelper.invokeBizService("fi", "ap", "apDisposeApi", "disposeLockAmt",
                new Object[]{SerializationUtils.toJsonString(Collections.singletonList(param))});
        return SerializationUtils.fromJsonString(SerializationUtils.toJsonString(object), Result.class);
    }


    /**
     * 付款单与收款单结算
     * @param payBill  付款单
     * @param recBill   收款单
     * @return  {@link Result}
     */
    public static Result payRecSettle(DynamicObject payBill, DynamicObject recBill) {
        PayRecSettleParam param = new PayRecSettleParam();
        // The receipt bill contributes only its id; every amount comes from the payment bill's
        // entries.
        param.setRecId(recBill.getLong("id"));
        DynamicObjectCollection entrys = payBill.getDynamicObjectCollection("entry");
        List<PayInfo> payInfos = new ArrayList<>(entrys.size());
        for (DynamicObject entry : entrys) {
            PayInfo payInfo = new PayInfo();
            // Each PayInfo repeats the payment bill id alongside its own entry id.
            payInfo.setPayId(payBill.getLong("id"));
            payInfo.setEntryId(entry.getLong("id"));
            payInfo.setEntryRefundAmt(entry.getBigDecimal("e_refundamt"));
            payInfos.add(payInfo);
        }
        param.setPayInfos(payInfos);

        // As with disposeLockAmt, the parameter is sent as a one-element JSON list.
        Object object = DispatchServiceHelper.invokeBizService("fi", "ap", "payRecSettleApi", "settleByEntryId", new Object[]{SerializationUtils.toJsonString(Collections.singletonList(param))});
        return SerializationUtils.fromJsonString(SerializationUtils.toJsonString(object), Result.class);
    }

    /**
     * 应付付款结算
     * @param payBill    付款单
     * @return  Result
     */
    public static Result apPaySettle(DynamicObject payBill) {
        ApPaySettleParam param = new ApPaySettleParam();
        param.setRefund(true);

        DynamicObjectCollection entrys = payBill.getDynamicObjectCollection("entry");
        List<PayInfo> payInfos = new ArrayList<>(entrys.size());
        for (DynamicObject entry : entrys) {
            PayInfo payInfo = new PayInfo();
            payInfo.setPayId(payBill.getLong("id"));
            payInfo.setEntryId(entry.getLong("id"));
            payInfo.setEntryRefundAmt(entry.getBigDecimal("e_refundamt"));
            // The amount still needed is payable minus refunded: payable 100 and refund 30 give
            // 70.
            payInfo.setEntryNeedAmt(entry.getBigDecimal("e_payableamt").subtract(entry.getBigDecimal("e_refundamt")));
            payInfos.add(payInfo);
        }
        param.setPayInfos(payInfos);

        // This call sends the bare parameter object, not a list.
        Object object = DispatchServiceHelper.invokeBizService("fi", "ap", "apPaySettleApi", "settleByPayEntryId", new Object[]{SerializationUtils.toJsonString(param)});
        return SerializationUtils.fromJsonString(SerializationUtils.toJsonString(object), Result.class);
    }


    /**
     * 反写申请单
     * @param payBill 付款单
     */
    public static void writeBackApply(DynamicObject payBill) {
        // One map per entry row, keyed by the source application bill and entry ids held on that
        // row.
        List<Map<String, Object>> params = new ArrayList<>(8);
        DynamicObjectCollection entrys = payBill.getDynamicObjectCollection("entry");
        for (DynamicObject entry : entrys) {
            Map<String, Object> param = new HashMap<>();
            param.put("sourcepk", entry.getLong("e_sourcebillid"));
            param.put("sourceentrypk", entry.getLong("e_sourcebillentryid"));
            // A bill in status "I" is reported as "refund"; every other status is reported as
            // "renote".
            param.put("operate", "I".equals(payBill.getString("billstatus")) ? "refund" : "renote");
            // Success is always reported as true here.
            param.put("issuccess", true);
            param.put("payableamt", entry.getBigDecimal("e_payableamt"));
            param.put("refundamt", entry.getBigDecimal("e_refundamt"));
            params.add(param);
        }
        // The reply of syncBill is not read, so this method returns nothing to show whether the
        // sync worked.
        DispatchServiceHelper.invokeBizService("fi", "ap", "payO2OService", "syncBill", new Object[]{params});
    }
}
