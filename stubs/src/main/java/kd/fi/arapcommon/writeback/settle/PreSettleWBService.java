// Stand-in for the AR/AP common module: old-version settle write-back of premium settlements
package kd.fi.arapcommon.writeback.settle;

import java.util.List;

import kd.fi.arapcommon.vo.SettleRecordVO;
import kd.fi.arapcommon.vo.SettleSchemeVO;

public class PreSettleWBService {

    /** write-back flow: settled amounts onto the bills the old way (a later job) */
    public void writeBack(List<SettleRecordVO> records, SettleSchemeVO scheme) {
        throw new UnsupportedOperationException("not yet");
    }
}
