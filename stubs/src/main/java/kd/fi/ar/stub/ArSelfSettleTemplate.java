// Stand-in for the receivable application (fi/ar): AR's self settlement (red against blue rows), whose records are AR's
// settle records (ar_settlerecord)
package kd.fi.ar.stub;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.fi.arapcommon.service.AbstractSettleTemplate;
import kd.fi.arapcommon.service.helper.CommonSettleServiceHelper;
import kd.fi.arapcommon.vo.BillSettleVO;
import kd.fi.arapcommon.vo.SettleRecordEntryVO;
import kd.fi.arapcommon.vo.SettleRecordVO;
import kd.fi.arapcommon.vo.SettleSchemeVO;

abstract class ArSelfSettleTemplate extends AbstractSettleTemplate {

    @Override
    protected List<SettleRecordVO> doSettle(List<BillSettleVO> mainList, List<BillSettleVO> asstList, SettleSchemeVO scheme,
            String settleType) {
        scheme.setSettleSelf(true);
        return scheme.isDiffCurrencySettle() ? CommonSettleServiceHelper.diffCurrencySettle(mainList, asstList, scheme, settleType)
                : CommonSettleServiceHelper.settleSelf(mainList, asstList, scheme, settleType);
    }

    /** writes both sides back, works out the exchange gain or loss and saves the records */
    @Override
    protected void afterSettle(List<SettleRecordVO> resultList, SettleSchemeVO scheme) {
        if (resultList == null || resultList.isEmpty()) {
            return;
        }
        List<SettleRecordEntryVO> entries = new ArrayList<>();
        for (SettleRecordVO result : resultList) {
            result.setSettleRela(getSettleRelation());
            result.setAutoSettleType("3");
            entries.addAll(result.getEntrys());
        }
        batchDisposeMainBill(resultList, scheme);
        disposeAsstBill(entries, scheme);
        for (SettleRecordVO result : resultList) {
            CommonSettleServiceHelper.resolveSwapPL(result, scheme);
        }
        scheme.setRecordPks(CommonSettleServiceHelper.saveSettleRecord(CommonSettleServiceHelper.converVO2Dyn(resultList, true), true));
    }

    @Override
    protected SettleRecordVO getSettleRecordVO(DynamicObject settleRecord) {
        return CommonSettleServiceHelper.converDyn2VO(settleRecord);
    }

    @Override
    public void disposeMainBill(SettleRecordVO vo, SettleSchemeVO scheme) {
        List<SettleRecordVO> list = new ArrayList<>();
        list.add(vo);
        batchDisposeMainBill(list, scheme);
    }
}
