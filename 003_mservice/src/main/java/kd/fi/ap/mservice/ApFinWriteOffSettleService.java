/*
 * Adapts the self-settle template to write-off of financial payables. Main and assistant bills
 * become settle VOs through FinApBillHandleHelper using the shared scheme, and each VO's unsettled
 * amount is set to its payable amount. The settle relation reported is APWRITEOFF.
 */
package kd.fi.ap.mservice;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.fi.arapcommon.enums.SettleRelationEnum;
import kd.fi.arapcommon.helper.ArApHelper;
import kd.fi.arapcommon.service.helper.FinApBillHandleHelper;
import kd.fi.arapcommon.vo.BillSettleVO;
import kd.fi.arapcommon.vo.SettleRecordEntryVO;
import kd.fi.arapcommon.vo.SettleRecordVO;
import kd.fi.arapcommon.vo.SettleSchemeVO;

/**
 * 应付融合单据核销
 */
public class ApFinWriteOffSettleService extends ApSelfSettleService {

    @Override
    protected List<BillSettleVO> getMainListVO(DynamicObject[] mains) {
        // The entry parameter comes from the first main bill's org and is set on the scheme before
        // the VOs are built, so every main uses that org's setting.
        int settleParam = ArApHelper.getApSettleParam(mains[0].getDynamicObject("org").getPkValue());
        scheme.setSettleEntryParam(settleParam);
        List<BillSettleVO> mainList = FinApBillHandleHelper.getMainListVO(mains, scheme);
        for (BillSettleVO settleVO : mainList) {
            // Each VO starts with its whole payable amount as unsettled.
            settleVO.setEntryUnSettleAmt(settleVO.getEntryPayableAmt());
        }
        return mainList;
    }

    @Override
    protected List<BillSettleVO> getAsstListVO(DynamicObject[] assts) {
        List<BillSettleVO> asstList = FinApBillHandleHelper.getAsstListVO(assts, scheme);
        for (BillSettleVO settleVO : asstList) {
            settleVO.setEntryUnSettleAmt(settleVO.getEntryPayableAmt());
        }
        return asstList;
    }

    @Override
    protected String getSettleRelation() {
        return SettleRelationEnum.APWRITEOFF.getValue();
    }

    @Override
    protected void batchDisposeMainBill(List<SettleRecordVO> voList, SettleSchemeVO scheme) {
        // When the scheme is not settling, it is flagged as a list-operation unsettle before the
        // parent handles the main bills.
        if (!scheme.isSettle()) {
            scheme.setUnSettleByListOP(true);
        }
        super.batchDisposeMainBill(voList, scheme);
    }

    @Override
    public void disposeAsstBill(List<SettleRecordEntryVO> entryList, SettleSchemeVO scheme) {
        // Assistant bills are processed only when settling; on unsettle this method does nothing.
        if (scheme.isSettle()) {
            super.disposeAsstBill(entryList, scheme);
        }
    }

}
