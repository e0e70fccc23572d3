// Stand-in for the AR/AP common module: audited paid (prepayment) bills (ap_paidbill) for the unit-test scenes
package kd.fi.arapcommon.unittest.framework.dataprovider;

import java.math.BigDecimal;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.fi.arapcommon.unittest.framework.entity.PaidBillDataDetailVO;

public final class PaidBillTestDataProvider {
    private static final String ENTITY = "ap_paidbill";

    private PaidBillTestDataProvider() {
    }

    public static DynamicObject[] loadData(Long[] ids) {
        return Bills.load(ENTITY, ids);
    }

    public static DynamicObject buildByEntryPriceTaxTotal(String billNo, DynamicObject org, List<PaidBillDataDetailVO> rows) {
        List<BigDecimal> amounts = rows.stream().sorted((a, b) -> a.seq - b.seq).map(r -> r.priceTaxTotal)
                .collect(Collectors.toList());
        return Bills.payBill(ENTITY, billNo, org, null, null, null, null, amounts);
    }

    public static DynamicObject buildByHeadPriceTaxTotal(String billNo, DynamicObject org, BigDecimal priceTaxTotal) {
        return Bills.payBill(ENTITY, billNo, org, null, null, null, null, Collections.singletonList(priceTaxTotal));
    }
}
