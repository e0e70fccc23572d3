/*
 * Extends the financial payable write-back. After the parent's work, it publishes each bill's
 * voucher id to a message queue together with the operation value. When the operation value is
 * "1", it then loads the bills and pushes the ones that pass status checks down to payment bills.
 * An exception in the push step is caught and logged, so it does not undo the parent write-back or
 * the message already sent.
 */
package kd.fi.ap.writeback;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.ext.fi.ai.Voucher;
import kd.bos.ext.fi.ai.VoucherOperation;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mq.MQFactory;
import kd.bos.mq.MessagePublisher;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;

public class DapVoucherWriteBackFinAp4Hw extends DapVoucherWriteBackFinAp{

    Log logger = LogFactory.getLog(DapVoucherWriteBackFinAp4Hw.class);

    @Override
    public void writeBack(VoucherOperation voucherOperation, String entityNumber, Map<Long, Voucher> billToVch) {
        // The parent write-back and the message publishing run outside the try below, so
        // exceptions from them reach the caller.
        super.writeBack(voucherOperation, entityNumber, billToVch);
         //发送凭证消息
        sendVoucherMsg(voucherOperation.getValue(), billToVch);
        // 生成凭证后，对于自动付款的进行下推操作
        try {
            // Only exceptions from the push-down step are caught and logged here.
            apPushDownPayBill(voucherOperation.getValue(), billToVch);
        } catch (Exception e) {
            logger.error("-----调用下推异常-------" + e);
        }

    }


    /**
     * @Function: 将单据与凭证的对应关系发送到消息队列
     */
    private void sendVoucherMsg(String voucherOpValue, Map<Long, Voucher> billToVch) {
        logger.info("-----sendVoucherMsg begin------- voucherOpValue = " + voucherOpValue);

        // Keys come from a map, so they stay unique. Each value becomes the voucher's id: for
        // example, {5: voucher with id 90} becomes {5: 90}.
        Map<Long, Long> billPkMap = billToVch.entrySet().stream().collect(Collectors.toMap(e -> e.getKey(), e -> e.getValue().getId()));

        // The publisher is closed in the finally block even if publish throws.
        MessagePublisher pub = MQFactory.get().createSimplePublisher("fi", "hihn.fi.ap.fin_voucher_queue");
        try {
            Map<String, Object> params = new HashMap<>(64);
            params.put("voucherOpValue", voucherOpValue);
            params.put("billPkMap", billPkMap);
            pub.publish(params);
        } finally {
            pub.close();
        }
        logger.info("-----sendVoucherMsg end------- billPkMap = " + billPkMap);
    }

    /**
     * @process 生成凭证后将满足条件的财务应付单下推付款单
     **/
    private void apPushDownPayBill(String voucherOpValue, Map<Long, Voucher> billToVch) {
        // 自动生成凭证时，自动下推付款操作
        logger.info("-----topaybill2020-10-24:voucherOpValue-------" + voucherOpValue);
        // Any operation value other than "1" skips the push-down entirely.
        if ("1".equals(voucherOpValue)) {
            // 1.所选应付单，对于满足条件(单据状态为已审核 且 是否手工下推否 且 冻结状态 = 未冻结 且 核算组织=付款组织)
            List<Long> pushBillIDs = new ArrayList<>(64);
            DynamicObject[] apbillObject = BusinessDataServiceHelper.load("ap_finapbill", "id,billstatus,hihn_ishandpush,freezestate,org,payorg", new QFilter[]{new QFilter("id", "in", billToVch.keySet())});
            for (DynamicObject dy : apbillObject) {
                String billstatus = dy.getString("billstatus");
                String hihn_ishandpush = dy.getString("hihn_ishandpush");
                String freezestate = dy.getString("freezestate");
                String org = dy.getString("org.id");
                String payorg = dy.getString("payorg.id");
                // A bill is pushed only when its status is "C", hihn_ishandpush reads "false", the
                // freeze state is "unfreeze", and the org id equals the payment org id. The ids
                // are compared as strings.
                if ("C".equals(billstatus) && "false".equals(hihn_ishandpush) && "unfreeze".equals(freezestate) && org.equals(payorg)) {
                    //1.1应付单满足上述条件则记录下推对象
                    pushBillIDs.add(dy.getLong("id"));
                    logger.info("-----topaybill2020-10-24:pushBillIDs-------" + pushBillIDs);
                }
            }
            // 2.自动下推付款单
            OperationResult operationResult = OperationServiceHelper.executeOperate("pushandsave", "ap_finapbill",
                    pushBillIDs.toArray(), OperateOption.create());
            // On failure, the original message is logged and then replaced on the result object
            // with localized text that wraps it.
            if (!operationResult.isSuccess()) {
                // 如果下推失败，report接收报错信息，message输出到日志并拼装
                String showMessage = operationResult.getMessage();
                logger.info("-----topaybill2020-10-24:showMessage-------" + showMessage);
                operationResult.setSuccess(false);
                String message = String.format(
                        ResManager.loadKDString("自动下推付款单失败：%s", "DapVoucherWriteBackFinAp4Hw_01", "fi-ar-opplugin", new Object[0]),
                        showMessage);
                operationResult.setMessage(message);
                List<OperateErrorInfo> reports = operationResult.getAllErrorInfo();
                StringBuilder errorMessages = new StringBuilder();
                for (OperateErrorInfo error : reports) {
                    errorMessages.append(error.getMessage());
                }
            }
        }
    }
}
