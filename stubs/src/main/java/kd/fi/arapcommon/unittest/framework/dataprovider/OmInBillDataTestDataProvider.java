// Stand-in for the AR/AP common module: outsourcing in-stock bills (im_mdc_ominbill) for the unit-test scenes; not saved
package kd.fi.arapcommon.unittest.framework.dataprovider;

import java.util.List;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.arapcommon.unittest.framework.entity.OmInBillDataDetailVO;
import kd.fi.arapcommon.unittest.framework.entity.OmInBillDataVO;

public final class OmInBillDataTestDataProvider {
    private static final String ENTITY = "im_mdc_ominbill";

    private OmInBillDataTestDataProvider() {
    }

    public static DynamicObject loadSingle(long id) {
        return BusinessDataServiceHelper.loadSingle(id, ENTITY);
    }

    public static DynamicObject buildByEntryPriceAndQty(OmInBillDataVO h, List<OmInBillDataDetailVO> rows) {
        useOmInBill();
        return Bills.inBill(ENTITY, h.billNo, h.billStatus, null, null, null, h.bizTypeNumber, h.invSchemeNumber,
                rows.stream().sorted((a, b) -> a.seq - b.seq)
                        .map(r -> new Object[]{r.price, r.quantity, r.present}).collect(Collectors.toList()));
    }

    /** the scenes verify these bills: AP's setting mdcinbillkey says the outsourcing in-bill is im_mdc_ominbill */
    private static void useOmInBill() {
        if (!QueryServiceHelper.exists("ap_stdconfig", new QFilter[]{new QFilter("key", "=", "mdcinbillkey")})) {
            DynamicObject config = BusinessDataServiceHelper.newDynamicObject("ap_stdconfig");
            config.set("key", "mdcinbillkey");
            config.set("value", ENTITY);
            SaveServiceHelper.save(new DynamicObject[]{config});
        }
    }
}
