/*
 * Settles payable bills against one another. Of the base class's main list it keeps only bills
 * with a positive unsettled amount, and of the assistant list only bills with a negative one.
 * Settlement then runs as self-settlement, taking the cross-currency path when the scheme asks for
 * it. The scheme's self-settle flag is set both before matching and before the main bills are
 * written back.
 */
package kd.fi.ap.mservice;

import java.math.BigDecimal;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.fi.ap.mservice.helper.SettleServiceHelper;
import kd.fi.arapcommon.enums.SettleRelationEnum;
import kd.fi.arapcommon.service.helper.FinApBillHandleHelper;
import kd.fi.arapcommon.vo.BillSettleVO;
import kd.fi.arapcommon.vo.SettleRecordEntryVO;
import kd.fi.arapcommon.vo.SettleRecordVO;
import kd.fi.arapcommon.vo.SettleSchemeVO;

public class ApSelfSettleService extends AbstractApSettleService {

    @Override
    protected List<BillSettleVO> getMainListVO(DynamicObject[] mains) {
        List<BillSettleVO> mainList = super.getMainListVO(mains);
        // Walks backwards so a removal does not shift the indexes still to visit; with three
        // bills, removing index 2 leaves 0 and 1 where they were.
        for (int i = mainList.size() - 1; i >= 0; i--) {
            BillSettleVO mainVO =mainList.get(i);
            if(mainVO.getEntryUnSettleAmt().compareTo(BigDecimal.ZERO) <= 0){
                //去除未结算金额<=0的单据
                mainList.remove(mainVO);
            }
        }
        return mainList;
    }

    @Override
    protected List<BillSettleVO> getAsstListVO(DynamicObject[] assts) {
        // Built straight from the helper with the inherited scheme, not through the base class, so
        // no base-class filtering applies before the negative-amount check.
        List<BillSettleVO> asstList = FinApBillHandleHelper.getAsstListVO(assts,scheme);
        for (int i = asstList.size() - 1; i >= 0; i--) {
            BillSettleVO asstVO =asstList.get(i);
            if(asstVO.getEntryUnSettleAmt().compareTo(BigDecimal.ZERO) >= 0){
                //去除未结算金额>=0的单据
                asstList.remove(asstVO);
            }
        }
        return asstList;
    }

    @Override
    protected List<SettleRecordVO> doSettle(List<BillSettleVO> mainList, List<BillSettleVO> asstList, SettleSchemeVO scheme,String settleType) {
        // Set before choosing a branch so both helper paths see self-settlement.
        scheme.setSettleSelf(true);
        if(scheme.isDiffCurrencySettle()){
            return SettleServiceHelper.diffCurrencySettle(mainList, asstList, scheme,settleType);
        }else{
            return SettleServiceHelper.settleSelf(mainList, asstList, scheme,settleType);
        }

    }

    @Override
    protected void batchDisposeMainBill(List<SettleRecordVO> voList, SettleSchemeVO scheme) {
        // Set again here so main-bill write-back sees self-settlement even when it runs without
        // doSettle on this scheme object.
        scheme.setSettleSelf(true);
        super.batchDisposeMainBill(voList, scheme);
    }

    @Override
    public void disposeAsstBill(List<SettleRecordEntryVO> entryList, SettleSchemeVO scheme) {
        FinApBillHandleHelper.disposeByAsstBill(entryList, scheme);
    }

    @Override
    protected String getSettleRelation() {
        return SettleRelationEnum.APSELF.getValue();
    }

}
