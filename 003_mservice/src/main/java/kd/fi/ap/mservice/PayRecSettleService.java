/*
 * Settlement template for payment bills against receipt bills. It turns the receipt bills into
 * settlement VOs with RecBillHandlerHelper, writes the receipt bills' actual unsettled amounts
 * back after settling, and names itself with the PAYRECSETTLE relation. PayRecManualSettleService
 * uses it for the cross settlement.
 */
package kd.fi.ap.mservice;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.fi.arapcommon.enums.SettleRelationEnum;
import kd.fi.arapcommon.service.helper.RecBillHandlerHelper;
import kd.fi.arapcommon.vo.BillSettleVO;
import kd.fi.arapcommon.vo.SettleRecordEntryVO;
import kd.fi.arapcommon.vo.SettleSchemeVO;

/**
 * 付款单 收款单结算
 */
public class PayRecSettleService extends AbstractPaySettleService {


    protected List<BillSettleVO> getAsstListVO(DynamicObject[] assts) {
        return RecBillHandlerHelper.getAsstListVO(assts);
    }

    @Override
    public void disposeAsstBill(List<SettleRecordEntryVO> entryList, SettleSchemeVO scheme) {
        //处理收款单实际未清，并更新到单据
        RecBillHandlerHelper.disposeByAsstBill(entryList, scheme);
    }

    /**
     * 获取结算关联关系
     */
    @Override
    protected String getSettleRelation() {
        return SettleRelationEnum.PAYRECSETTLE.getValue();
    }
}
