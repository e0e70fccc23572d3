package kd.fi.ap.mservice;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 转付应付单审核/反审核时的自动结算
 */
public class TranspayAutoSettleService {

    /** 转付单与源单结算（结算引擎） */
    public void autoSettle(DynamicObject transferBill, boolean isMain) {
        throw new UnsupportedOperationException("not yet");
    }

    /** 取消转付单的自动结算（结算引擎） */
    public void unAutoSettle(DynamicObject[] transferBills) {
        throw new UnsupportedOperationException("not yet");
    }
}
