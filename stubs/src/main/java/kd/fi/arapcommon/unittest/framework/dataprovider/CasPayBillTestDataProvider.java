// Stand-in for the AR/AP common module: paid cashier pay bills (cas_paybill) for the unit-test scenes
package kd.fi.arapcommon.unittest.framework.dataprovider;

import java.math.BigDecimal;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.arapcommon.unittest.framework.entity.CasPayBillDataDetailVO;
import kd.fi.arapcommon.unittest.framework.entity.CasPayBillDataVO;

public final class CasPayBillTestDataProvider {
    private static final String ENTITY = "cas_paybill";

    private CasPayBillTestDataProvider() {
    }

    public static DynamicObject[] loadData(Long[] ids) {
        return Bills.load(ENTITY, ids);
    }

    public static DynamicObject buildByEntryPriceTaxTotal(String billNo, DynamicObject org, List<CasPayBillDataDetailVO> rows) {
        return buildByEntryPriceTaxTotal(CasPayBillDataVO.New().setBillNo(billNo).setOrg(org), rows);
    }

    public static DynamicObject buildByEntryPriceTaxTotal(CasPayBillDataVO h, List<CasPayBillDataDetailVO> rows) {
        DynamicObject payee = h.asstactId == 0L ? null : BusinessDataServiceHelper.loadSingle(h.asstactId, "bd_supplier");
        List<BigDecimal> amounts = rows.stream().sorted((a, b) -> a.seq - b.seq).map(r -> r.priceTaxTotal)
                .collect(Collectors.toList());
        return Bills.payBill(ENTITY, h.billNo, h.org, h.currency, h.exchangerate, h.quotation, payee, amounts);
    }
}
