// Stand-in for the AR/AP common module: manual settlement service, with the entry keys and reloads its implementations share
package kd.fi.arapcommon.service;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.fi.arapcommon.service.helper.PayBillHandleHelper;
import kd.fi.arapcommon.service.helper.RecBillHandlerHelper;
import kd.fi.arapcommon.vo.BillSettleVO;
import kd.fi.arapcommon.vo.ManualSettleParam;

public interface IManualSettleService {

    void manualSettle(DynamicObject[] mainRows, DynamicObject[] asstRows, ManualSettleParam manualParam);

    /** settleEntryParam 1: settle by detail entry; otherwise by payment plan */
    default String getApEntryKey(int settleEntryParam) {
        return settleEntryParam == 1 ? "detailentry" : "planentity";
    }

    default String getApEntryAmtKey(int settleEntryParam) {
        return settleEntryParam == 1 ? "unsettleamt" : "unplansettleamt";
    }

    default String getApEntryUnLockKey(int settleEntryParam) {
        return settleEntryParam == 1 ? "unlockamt" : "unplanlockamt";
    }

    default String getArEntryKey(int settleEntryParam) {
        return settleEntryParam == 1 ? "entry" : "planentity";
    }

    default String getArEntryAmtKey(int settleEntryParam) {
        return settleEntryParam == 1 ? "e_unsettleamt" : "unplansettleamt";
    }

    default String getArEntryUnLockKey(int settleEntryParam) {
        return settleEntryParam == 1 ? "e_unlockamt" : "unplanlockamt";
    }

    /** the rows with a positive unsettled amount */
    default List<BillSettleVO> getPositiveList(List<BillSettleVO> list) {
        List<BillSettleVO> result = new ArrayList<>();
        for (BillSettleVO vo : list) {
            if (vo.getEntryUnSettleAmt().signum() > 0) {
                result.add(vo);
            }
        }
        return result;
    }

    /** the rows with a negative unsettled amount */
    default List<BillSettleVO> getNegativeList(List<BillSettleVO> list) {
        List<BillSettleVO> result = new ArrayList<>();
        for (BillSettleVO vo : list) {
            if (vo.getEntryUnSettleAmt().signum() < 0) {
                result.add(vo);
            }
        }
        return result;
    }

    default DynamicObject[] reloadPayArr(Set<Long> billIds) {
        return PayBillHandleHelper.loadPay(new QFilter[]{new QFilter("id", "in", billIds)});
    }

    default DynamicObject[] reloadPaidArr(Set<Long> billIds) {
        return PayBillHandleHelper.loadPaid(new QFilter[]{new QFilter("id", "in", billIds)});
    }

    default DynamicObject[] reloadRecArr(Set<Long> billIds) {
        return RecBillHandlerHelper.loadRec(new QFilter[]{new QFilter("id", "in", billIds)});
    }

    default DynamicObject[] reloadRecedArr(Set<Long> billIds) {
        return RecBillHandlerHelper.load("ar_receivedbill", new QFilter[]{new QFilter("id", "in", billIds)});
    }
}
