// Stand-in for the AR/AP common module: old-version settle write-back of premium settlements
package kd.fi.arapcommon.writeback.settle;

import java.util.List;

import kd.fi.arapcommon.service.helper.SettleBills;
import kd.fi.arapcommon.vo.SettleRecordVO;
import kd.fi.arapcommon.vo.SettleSchemeVO;

public class PreSettleWBService {

    /** settled (or, unsettling, given back) amounts onto the main AP bills; the premium they settle was locked before */
    public void writeBack(List<SettleRecordVO> records, SettleSchemeVO scheme) {
        SettleBills.disposeMain("ap_finapbill", records, scheme, false);
    }
}
