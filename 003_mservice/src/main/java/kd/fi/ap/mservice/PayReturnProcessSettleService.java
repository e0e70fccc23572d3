/*
 * During a refund, this class first undoes the self-offset that the refund settlement made on the
 * payment bill. It then settles that payment bill against the receipt bill produced by the refund,
 * but only when both bills allow partial settlement. The work runs in a new transaction of its
 * own, and any error is logged, rolled back and thrown again.
 */
package kd.fi.ap.mservice;

import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.ap.mservice.helper.UnSettleByReturnHelper;
import kd.fi.arapcommon.enums.SettleRelationEnum;
import kd.fi.arapcommon.enums.SettleTypeEnum;
import kd.fi.arapcommon.vo.SettleSchemeVO;

@Deprecated
public class PayReturnProcessSettleService {

    public static final Log logger = LogFactory.getLog(PayReturnProcessSettleService.class);

    /**
     * 退款过程中，如果有收款单可供结算，则对应付款单与收款单结算
     * @param param
     *          targetpk 生成收款退款的付款单ID
     *          renote_recbill 生成收款退款的收款单ID
     */
    public void execute(List<Map<String,Object>> param){
        // A null or empty parameter list does nothing.
        if(ObjectUtils.isEmpty(param)){
            return;
        }
        logger.info("PayReturnProcessSettleService execute begin:");
        // requiresNew keeps this work apart from the caller's transaction, so a rollback here
        // leaves the caller's changes alone.
        try (TXHandle tx = TX.requiresNew("returnBillSettle")) {
            try {
                // Only the first map is read; targetpk can be any value whose text parses as a
                // long.
                Object targetpk = param.get(0).get("targetpk");
                Set<Long> recbillSet = (Set<Long>)param.get(0).get("renote_recbill");

                long payBillId = Long.parseLong(targetpk.toString());
                logger.info("PayReturnProcessSettleService execute payBillId:"+payBillId);
                long recBillId = 0l;
                // Keeps the last ID in the set's iteration order; an empty set leaves the ID at 0.
                for(Long id : recbillSet){
                    recBillId = id;
                }
                logger.info("PayReturnProcessSettleService execute recBillId:"+recBillId);
                //先解除退款结算导致的自冲
                UnSettleByReturnHelper.unSettleByReturn("cas_paybill",payBillId);
                DynamicObject payBill = BusinessDataServiceHelper.loadSingle(payBillId, "cas_paybill");
                DynamicObject recBill = BusinessDataServiceHelper.loadSingle(recBillId, "cas_recbill");
                //只允许部分结算
                if(payBill.getBoolean("paymenttype.ispartpayment") && recBill.getBoolean("receivingtype.ispartreceivable")){
                    SettleSchemeVO scheme = new SettleSchemeVO();
                    scheme.setSettle(true);
                    scheme.setManual(true);
                    // The scheme is marked manual, but the settlement is recorded with the
                    // automatic settle type.
                    SettleServiceFactory.getService(SettleRelationEnum.PAYRECSETTLE.getValue()).settle(new DynamicObject[]{payBill}, new DynamicObject[]{recBill},
                            scheme, SettleTypeEnum.AUTO.getValue());
                }
            } catch (Exception e) {
                logger.error(e);
                tx.markRollback();
                throw e;
            }
        }
    }
}
