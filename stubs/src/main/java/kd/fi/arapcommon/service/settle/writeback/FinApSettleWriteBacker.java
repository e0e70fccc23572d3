// Stand-in for the AR/AP common module: new-version settle write-back onto AP finance bills
package kd.fi.arapcommon.service.settle.writeback;

import java.util.List;

import kd.fi.arapcommon.service.helper.SettleBills;
import kd.fi.arapcommon.vo.SettleRecordVO;

public class FinApSettleWriteBacker {
    private SettleWriteBackerParam param;

    public void initParam(SettleWriteBackerParam param) {
        this.param = param;
    }

    /** settled (or, unsettling, given back) amounts onto the main bills' rows; the premium they settle was locked before */
    public void writeBackAsMain(List<SettleRecordVO> records) {
        SettleBills.disposeMain(param.getEntity(), records, param.getScheme(), false);
    }
}
