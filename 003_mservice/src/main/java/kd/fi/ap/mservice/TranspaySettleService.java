package kd.fi.ap.mservice;

import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.fi.arapcommon.enums.SettleRelationEnum;
import kd.fi.arapcommon.service.helper.SettleBills;
import kd.fi.arapcommon.vo.BillSettleVO;

/**
 * <h1>转付核销服务</h1>
 * 源单（主方）转出的锁定金额与转付单（辅方）结算，转付单只写回源单
 */
public class TranspaySettleService extends PremSettleService {

    /**
     * 构造辅方对象VO列表：转付单的行只与其源单的行结算
     *
     * @param assts 转付单
     * @return 辅方对象VO列表
     */
    @Override
    protected List<BillSettleVO> getAsstListVO(DynamicObject[] assts) {
        List<BillSettleVO> asstList = super.getAsstListVO(assts);
        // the source row each row holds its amount on (SettleBills.holdsOnSources) is the only row it meets
        for (BillSettleVO vo : asstList) {
            Map<String, Object> ext = vo.getExtFields();
            if (ext.get(SettleBills.LOCK_BILL) != null) {
                ext.put("sourcebillid", ext.get(SettleBills.LOCK_BILL));
            }
            if (ext.get(SettleBills.LOCK_ROW) != null) {
                ext.put("sourcebillentryid", ext.get(SettleBills.LOCK_ROW));
            }
        }
        return asstList;
    }

    /**
     * 获取结算关系
     *
     * @return 结算关系
     */
    @Override
    protected String getSettleRelation() {
        return SettleRelationEnum.PAYTRANS.getValue();
    }
}
