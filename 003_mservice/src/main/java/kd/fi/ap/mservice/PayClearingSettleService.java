/*
 * Settlement template for clearing documents against payment bills. It turns the auxiliary
 * clearing documents into settlement VOs with LiquApSettleVOConverter and names itself with the
 * PAYCLEARINGSETTLE relation. It writes nothing back to the auxiliary documents after settling.
 */
package kd.fi.ap.mservice;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.fi.arapcommon.enums.SettleRelationEnum;
import kd.fi.arapcommon.service.settle.convert.LiquApSettleVOConverter;
import kd.fi.arapcommon.vo.BillSettleVO;
import kd.fi.arapcommon.vo.SettleRecordEntryVO;
import kd.fi.arapcommon.vo.SettleSchemeVO;

public class PayClearingSettleService extends AbstractPaySettleService {

    protected List<BillSettleVO> getAsstListVO(DynamicObject[] assts) {
        // Clearing documents need their own converter, because their fields differ from those of
        // receipt bills.
        return LiquApSettleVOConverter.convert2VO(assts);
    }

    @Override
    public void disposeAsstBill(List<SettleRecordEntryVO> entryList, SettleSchemeVO scheme) {
        //门清清算不需要处理资产单实际未清并更新到单据
    }

    /**
     * 获取结算关联关系
     */
    @Override
    protected String getSettleRelation() {
        return SettleRelationEnum.PAYCLEARINGSETTLE.getValue();
    }
}
