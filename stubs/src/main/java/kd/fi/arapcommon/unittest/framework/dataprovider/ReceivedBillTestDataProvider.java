// Stand-in for the AR/AP common module: audited received (advance) bills (ar_receivedbill) for the unit-test scenes
package kd.fi.arapcommon.unittest.framework.dataprovider;

import java.util.List;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.fi.arapcommon.unittest.framework.entity.ReceivedBillDataDetailVO;

public final class ReceivedBillTestDataProvider {
    private static final String ENTITY = "ar_receivedbill";

    private ReceivedBillTestDataProvider() {
    }

    public static DynamicObject[] loadData(Long[] ids) {
        return Bills.load(ENTITY, ids);
    }

    public static DynamicObject buildByEntryPriceTaxTotal(String billNo, DynamicObject org, List<ReceivedBillDataDetailVO> rows) {
        return Bills.payBill(ENTITY, billNo, org, null, null, null, null,
                rows.stream().map(r -> r.priceTaxTotal).collect(Collectors.toList()));
    }
}
