// Stand-in for the AR/AP common module: received cashier receipt bills (cas_recbill) for the unit-test scenes
package kd.fi.arapcommon.unittest.framework.dataprovider;

import java.math.BigDecimal;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.fi.arapcommon.unittest.framework.entity.CasRecBillDataDetailVO;
import kd.fi.arapcommon.unittest.framework.entity.CasRecBillDataVO;

public final class CasRecBillTestDataProvider {
    private static final String ENTITY = "cas_recbill";

    private CasRecBillTestDataProvider() {
    }

    public static DynamicObject[] loadData(Long[] ids) {
        return Bills.load(ENTITY, ids);
    }

    public static DynamicObject buildByEntryPriceTaxTotal(String billNo, DynamicObject org, List<CasRecBillDataDetailVO> rows) {
        return buildByEntryPriceTaxTotal(CasRecBillDataVO.New().setBillNo(billNo).setOrg(org), rows);
    }

    public static DynamicObject buildByEntryPriceTaxTotal(CasRecBillDataVO h, List<CasRecBillDataDetailVO> rows) {
        List<BigDecimal> amounts = rows.stream().sorted((a, b) -> a.seq - b.seq).map(r -> r.priceTaxTotal)
                .collect(Collectors.toList());
        return Bills.payBill(ENTITY, h.billNo, h.org, h.currency, h.exchangerate, h.quotation, h.asstact, amounts);
    }
}
