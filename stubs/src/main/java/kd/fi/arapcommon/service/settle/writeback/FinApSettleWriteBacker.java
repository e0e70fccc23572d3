// Stand-in for the AR/AP common module: new-version settle write-back onto AP finance bills
package kd.fi.arapcommon.service.settle.writeback;

import java.util.List;

import kd.fi.arapcommon.vo.SettleRecordVO;

public class FinApSettleWriteBacker {
    private SettleWriteBackerParam param;

    public void initParam(SettleWriteBackerParam param) {
        this.param = param;
    }

    /** write-back flow: settled amounts onto the main bills' rows (a later job) */
    public void writeBackAsMain(List<SettleRecordVO> records) {
        throw new UnsupportedOperationException("not yet");
    }
}
