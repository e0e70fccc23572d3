package kd.fi.ap.mservice;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.fi.arapcommon.enums.SettleRelationEnum;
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
        Map<Long, DynamicObject> rows = new HashMap<>(8);
        for (DynamicObject asst : assts) {
            for (DynamicObject row : asst.getDynamicObjectCollection("detailentry")) {
                rows.put(row.getLong("id"), row);
            }
            for (DynamicObject row : asst.getDynamicObjectCollection("planentity")) {
                rows.put(row.getLong("id"), row);
            }
        }
        for (BillSettleVO vo : asstList) {
            DynamicObject row = rows.get(vo.getEntryId());
            String prefix = vo.getSettleEntry() == 2 ? "p_" : "e_";
            long sourceBillId = row.getLong(prefix + "sourcebillid");
            long sourceEntryId = row.getLong(prefix + "sourcebillentryid");
            if (sourceBillId != 0L) {
                vo.getExtFields().put("sourcebillid", sourceBillId);
            }
            if (sourceEntryId != 0L) {
                vo.getExtFields().put("sourcebillentryid", sourceEntryId);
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
