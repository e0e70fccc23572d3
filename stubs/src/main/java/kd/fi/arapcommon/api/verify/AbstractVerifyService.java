// Stand-in for the AR/AP common module: verify API template; the subclass loads the bills and names the verify template
package kd.fi.arapcommon.api.verify;

import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.fi.arapcommon.enums.VerifyModeEnum;
import kd.fi.arapcommon.service.AbstractVerifyTemplate;
import kd.fi.arapcommon.vo.BillSettleVO;
import kd.fi.arapcommon.vo.SettleSchemeVO;

public abstract class AbstractVerifyService {

    protected abstract DynamicObject[] getMainBills(Set<Long> billIds);

    protected abstract DynamicObject[] getAsstBills(Set<Long> billIds);

    protected abstract AbstractVerifyTemplate getService();

    protected abstract List<BillSettleVO> getMainSettleVOList(DynamicObject[] mainBills, SettleSchemeVO scheme);

    protected abstract List<BillSettleVO> getAsstSettleVOList(DynamicObject[] asstBills, SettleSchemeVO scheme);

    /** verifies the main bills against the other side's bills (automatic verification by the scheme) */
    public void verify(Set<Long> mainBillIds, Set<Long> asstBillIds, SettleSchemeVO scheme) {
        DynamicObject[] mains = getMainBills(mainBillIds);
        DynamicObject[] assts = getAsstBills(asstBillIds);
        if (mains.length > 0 && assts.length > 0) {
            getService().verify(mains, assts, scheme, VerifyModeEnum.AUTO.getValue());
        }
    }
}
