// Stand-in for the AR/AP common module: purchase receipt bills (im_purreceivebill) for the unit-test scenes; not saved
package kd.fi.arapcommon.unittest.framework.dataprovider;

import java.util.List;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.arapcommon.unittest.framework.entity.PurReceiveBillDataDetailVo;
import kd.fi.arapcommon.unittest.framework.entity.PurReceiveBillDataVo;

public final class PurReceiveBillTestDataProvider {
    private static final String ENTITY = "im_purreceivebill";

    private PurReceiveBillTestDataProvider() {
    }

    public static DynamicObject loadSingle(long id) {
        return BusinessDataServiceHelper.loadSingle(id, ENTITY);
    }

    public static DynamicObject buildByEntryPriceAndQty(PurReceiveBillDataVo h, List<PurReceiveBillDataDetailVo> rows) {
        return Bills.inBill(ENTITY, h.billNo, h.billStatus, h.org, h.exchangeRate, null, null, null,
                rows.stream().map(r -> new Object[]{r.price, r.quantity, Boolean.FALSE}).collect(Collectors.toList()));
    }
}
