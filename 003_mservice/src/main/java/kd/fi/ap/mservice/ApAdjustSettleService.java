/*
 * Handles payable self-settlement for adjustments. It drops any result record whose total settle
 * amount is empty before the template continues with it, and marks reversals as list-operation
 * reversals before the inherited main-bill update.
 */
package kd.fi.ap.mservice;

import java.util.Iterator;
import java.util.List;

import kd.fi.arapcommon.util.EmptyUtils;
import kd.fi.arapcommon.vo.BillSettleVO;
import kd.fi.arapcommon.vo.SettleRecordVO;
import kd.fi.arapcommon.vo.SettleSchemeVO;

/**
 * 冲销-自动结算核销
 */
public class ApAdjustSettleService extends ApSelfSettleService {

    @Override
    protected List<SettleRecordVO> doSettle(List<BillSettleVO> mainList, List<BillSettleVO> asstList, SettleSchemeVO scheme,
                                            String settleType) {
        List<SettleRecordVO> settleRecords = super.doSettle(mainList, asstList, scheme, settleType);

        // 过滤本次结算额为空的核销数据
        Iterator<SettleRecordVO> iterator = settleRecords.iterator();
        // Removing through the iterator keeps the list walk valid while it shrinks.
        while (iterator.hasNext()) {
            SettleRecordVO sr = iterator.next();
            if (EmptyUtils.isEmpty(sr.getTotalSettleAmt())) {
                iterator.remove();
            }
        }
        return settleRecords;
    }


    @Override
    protected void batchDisposeMainBill(List<SettleRecordVO> voList, SettleSchemeVO scheme) {
        // 非核销时按列表反核销处理
        if (!scheme.isSettle()) {
            // The flag stays set on the shared scheme after this call, not only for the super call
            // below.
            scheme.setUnSettleByListOP(true);
        }
        super.batchDisposeMainBill(voList, scheme);
    }
}
