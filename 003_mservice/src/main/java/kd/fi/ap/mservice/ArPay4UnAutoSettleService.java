/*
 * Overrides the parent's main-bill step so the settle record and settle scheme go to
 * FinArBillHandleHelper.disposeByMainBill.
 */
package kd.fi.ap.mservice;

import kd.fi.arapcommon.service.helper.FinArBillHandleHelper;
import kd.fi.arapcommon.vo.SettleRecordVO;
import kd.fi.arapcommon.vo.SettleSchemeVO;

public class ArPay4UnAutoSettleService extends RecPay4UnAutoSettleService {

    @Override
    public void disposeMainBill(SettleRecordVO settleRecordVO, SettleSchemeVO settleSchemeVO) {
        FinArBillHandleHelper.disposeByMainBill(settleRecordVO,settleSchemeVO);
    }

}
