/*
 * Confirms a refund-and-renote of a payment bill against a receipt bill as a
 * distributed-transaction step. doExecute parses the JSON parameter and runs either the new
 * executor or the older logic inside one local transaction, rolling back and rethrowing on any
 * error. For part-payment types, the older logic unsettles the payment, settles it against the
 * receipt and resettles it when the refund is partial. It then writes back to the payment's source
 * bill. Each helper Result whose code is not "0" aborts the step through KDBizException.
 */
package kd.fi.ap.mservice.kdtx.ec;

import com.alibaba.fastjson.JSON;

import java.math.BigDecimal;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.exception.KDBizException;
import kd.bos.kdtx.common.CommonParam;
import kd.bos.kdtx.common.idemponent.properties.IdempotentProperties;
import kd.bos.kdtx.common.idemponent.service.IdempotentService;
import kd.bos.kdtx.common.invoke.DtxResponse;
import kd.bos.kdtx.sdk.ext.provider.BaseECService;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.ap.mservice.RefundAndRenoteNewExecutor;
import kd.fi.ap.mservice.helper.RefundAndRenoteServiceHelper;
import kd.fi.ap.mservice.helper.RefundAndRenoteWriteBackHelper;
import kd.fi.ap.vo.PayRefundEntryInfo;
import kd.fi.ap.vo.RefundAndRenoteParam;
import kd.fi.arapcommon.kdtx.ec.service.DefaultECServiceIdempotentProperties;
import kd.fi.arapcommon.util.StringUtils;
import kd.fi.arapcommon.vo.Result;

public class RefundAndRenoteECService extends BaseECService implements IdempotentService {
    private static final Log logger = LogFactory.getLog(RefundAndRenoteECService.class);

    @Override
    protected DtxResponse doExecute(Object param, Object extra) {
        logger.info("RefundAndRenoteECService execute start");
        // Closing the handle ends the transaction, and markRollback in the catch makes sure that
        // none of the settle or write-back changes are kept after a failure.
        try (TXHandle tx = TX.required()) {
            try {
                CommonParam ecParam = (CommonParam) param;//获取事务参数
                String paramJson = (String) ecParam.get("paramJson");
                RefundAndRenoteParam refundAndRenoteParam = JSON.parseObject(paramJson, RefundAndRenoteParam.class);
                boolean isExecuteNewLogic = RefundAndRenoteServiceHelper.isExecuteNewLogic();//判断是否执行新逻辑
                if (isExecuteNewLogic) {
                    executeNewLogic(refundAndRenoteParam);
                } else {
                    executeOldLogic(refundAndRenoteParam);
                }
            } catch (Throwable e) {
                logger.error("RefundAndRenoteECService error:" + e);
                tx.markRollback();
                throw e;
            }
        }
        logger.info("RefundAndRenoteECService execute end");
        return null;
    }

    private void executeNewLogic(RefundAndRenoteParam refundAndRenoteParam) {
        RefundAndRenoteNewExecutor refundAndRenoteNewExecutor = new RefundAndRenoteNewExecutor();
        refundAndRenoteNewExecutor.confirm(refundAndRenoteParam);
    }

    private void executeOldLogic(RefundAndRenoteParam refundAndRenoteParam){
        Long recBillId = refundAndRenoteParam.getRecId();
        Set<Long> payIds = refundAndRenoteParam.getPayInfos().stream().map(PayRefundEntryInfo::getPayId).collect(Collectors.toSet());
        // Only the id the set's iterator yields first is loaded and processed.
        Long payBillId = payIds.iterator().next();
        DynamicObject payBill = BusinessDataServiceHelper.loadSingle(payBillId, "cas_paybill");
        DynamicObject recBill = BusinessDataServiceHelper.loadSingle(recBillId, "cas_recbill");
        BigDecimal refundAmt = recBill.getBigDecimal("actrecamt");
        //退款10包含手续费3，应收退款金额为7 ，但实际退款10，因此比较实际退款是否等于应付
        BigDecimal actRecAmtFee = refundAmt.add(recBill.getBigDecimal("fee"));
        BigDecimal actpayamt = payBill.getBigDecimal("actpayamt");
        Boolean isfullrefund = Boolean.TRUE;
        if (actRecAmtFee.compareTo(actpayamt) != 0) {
            isfullrefund = Boolean.FALSE;
        }
        Boolean isSettle = Boolean.FALSE;
        DynamicObject payType = payBill.getDynamicObject("paymenttype");
        if (payType != null){
            // Settling runs only when the payment type is present and flagged for part payment;
            // otherwise the unsettle and resettle steps are skipped entirely.
            if(payType.getBoolean("ispartpayment")) {
                isSettle = Boolean.TRUE;
            }
        }
        Result apPayUnSettleResult;
        Result apDisposeLockResult;
        Result apPaySettleResult;
        //反结算
        if (isSettle){
            //支出反结算
            apPayUnSettleResult = RefundAndRenoteWriteBackHelper.cancelSettle(payBill);
            isResultFail(apPayUnSettleResult);
            //解锁
            apDisposeLockResult = RefundAndRenoteWriteBackHelper.payRecSettle(payBill, recBill);
            isResultFail(apDisposeLockResult);
            // The order is unsettle, then pay-rec settle, then, only for a partial refund, settle
            // the payment bill again. Each step is checked before the next one runs.
            if (!isfullrefund){
                apPaySettleResult = RefundAndRenoteWriteBackHelper.apPaySettle(payBill);
                isResultFail(apPaySettleResult);
            }
        }
        String sourcebilltype = payBill.getString("sourcebilltype");
        // An empty source type means no write-back at all.
        if (StringUtils.isNotEmpty(sourcebilltype)){
            if (!"ap_finapbill".equals(sourcebilltype)
                    && !"ar_finarbill".equals(sourcebilltype)){
                // Source types other than ap_finapbill and ar_finarbill use writeBackApply, whose
                // outcome is not checked. The two finance bill types use writerBackAP, whose
                // Result is checked.
                RefundAndRenoteWriteBackHelper.writeBackApply(payBill);
            }else{
                apDisposeLockResult = RefundAndRenoteWriteBackHelper.writerBackAP(payBill);
                isResultFail(apDisposeLockResult);
            }
        }
    }

    @Override
    public IdempotentProperties getIdempotentProperties(Object param, Object extra) {
        return DefaultECServiceIdempotentProperties.generate(this.getClass().getName(), param);
    }

    /**
     * A code of "0" means success. Any other code throws with the Result's error info, which
     * doExecute's catch turns into a rollback.
     */
    private void isResultFail(Result result){
        if (!"0".equals(result.getCode())){
            throw new KDBizException(result.getErrorInfo());
        }
    }
}
