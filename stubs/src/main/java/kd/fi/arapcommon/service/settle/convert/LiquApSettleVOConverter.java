// Stand-in for the AR/AP common module: settle rows of liquidation bills
package kd.fi.arapcommon.service.settle.convert;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.fi.arapcommon.vo.BillSettleVO;

public final class LiquApSettleVOConverter {

    private LiquApSettleVOConverter() {
    }

    /** settlement engine: settle rows of liquidation bills (a later job) */
    public static List<BillSettleVO> convert2VO(DynamicObject[] bills) {
        throw new UnsupportedOperationException("not yet");
    }
}
