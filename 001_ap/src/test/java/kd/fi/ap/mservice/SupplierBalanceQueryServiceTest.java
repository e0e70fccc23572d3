/*
 * Checks the balance of one supplier as returned by the AP business service
 * "SupplierBalanceQueryService", reached through the dispatch helper by name. Two journal rows are
 * saved for the same org, supplier and currency, one payable and one prepaid. The query is then
 * keyed by the primary keys of those three base records.
 */
package kd.fi.ap.mservice;

import static org.junit.Assert.assertEquals;

import java.math.BigDecimal;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.fi.ap.TestData;

public class SupplierBalanceQueryServiceTest {

    @Test
    public void balanceIsPayableLessPrepaidOfTheSupplierReachedByServiceName() {
        DynamicObject org = TestData.base("bos_org", "SBQ-ORG");
        DynamicObject supplier = TestData.base("bd_supplier", "SBQ-SUP");
        DynamicObject currency = TestData.base("bd_currency", "SBQ-CUR");
        String row = "{org:'SBQ-ORG',asstacttype:'bd_supplier',asstact:'SBQ-SUP',currency:'SBQ-CUR',bizdate:'2026-01-05',";
        TestData.operate("save", "ap_journal", TestData.of("ap_journal", row + "payableamt:100,localpayableamt:700}"),
                TestData.of("ap_journal", row + "prepaidamt:30,localprepaidamt:210}"));

        Map<String, Object> param = new HashMap<>();
        param.put("org", org.getPkValue());
        param.put("asstact", supplier.getPkValue());
        param.put("currency", currency.getPkValue());
        List<Map<String, Object>> balance = DispatchServiceHelper.invokeBizService("fi", "ap", "SupplierBalanceQueryService",
                "queryBalance", Collections.singletonList(param));

        // The balance is payable less prepaid in each currency: 100 - 30 = 70, and 700 - 210 = 490
        // in local currency. compareTo is used so that a different scale still passes.
        assertEquals(0, new BigDecimal("70").compareTo((BigDecimal) balance.get(0).get("balanceamt")));
        assertEquals(0, new BigDecimal("490").compareTo((BigDecimal) balance.get(0).get("localbalanceamt")));
    }
}
