// Stand-in for the AR/AP common module: purchase in-stock bills (im_purinbill) for the unit-test scenes; not saved
package kd.fi.arapcommon.unittest.framework.dataprovider;

import java.util.List;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.arapcommon.unittest.framework.entity.PurInBillDataDetailVO;
import kd.fi.arapcommon.unittest.framework.entity.PurInBillDataVO;

public final class PurInBillDataTestProvider {
    private static final String ENTITY = "im_purinbill";

    private PurInBillDataTestProvider() {
    }

    public static DynamicObject loadSingle(long id) {
        return BusinessDataServiceHelper.loadSingle(id, ENTITY);
    }

    public static DynamicObject buildByEntryPriceAndQty(PurInBillDataVO h, List<PurInBillDataDetailVO> rows) {
        return Bills.inBill(ENTITY, h.billNo, h.billStatus, null, h.exchangeRate, h.quotation, h.bizTypeNumber,
                h.invSchemeNumber, rows.stream().sorted((a, b) -> a.seq - b.seq)
                        .map(r -> new Object[]{r.price, r.quantity, r.present}).collect(Collectors.toList()));
    }
}
