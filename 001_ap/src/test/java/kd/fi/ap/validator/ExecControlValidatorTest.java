/*
 * Submits three finance AP bills in one call and checks that only the bill carrying a premium
 * amount together with rows of two distinct core bills is refused, with a single message, while
 * the bill with one core bill and the bill without a premium go on to B. payable builds each bill
 * with one row of 50 per core bill id given, and header totals to match.
 */
package kd.fi.ap.validator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import java.util.List;
import java.util.stream.Collectors;

import org.junit.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.IOperateInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.ap.TestData;

/** an execution control on the submit of finance AP bills refuses the bill it guards against, the others go on */
public class ExecControlValidatorTest {

    /**
     * Each core id adds a row of 50, and the header totals are 50 times the number of rows; for
     * example two cores give 100.
     */
    private static DynamicObject payable(String billno, int premium, long... coreBills) {
        StringBuilder rows = new StringBuilder();
        for (long core : coreBills) {
            rows.append(String.format("{e_amount:50,e_pricetaxtotal:50,e_pricetaxtotalbase:50,e_uninvoicedamt:50,corebillid:%d},", core));
        }
        int total = 50 * coreBills.length;
        return TestData.of("ap_finapbill", String.format("{billno:'%s',billtypeid:'X1T-PUR',org:'X1T-ORG',bizdate:'2026-03-20',asstacttype:'bd_supplier',"
                + "asstact:'X1T-SUP',currency:'X1T-CNY',basecurrency:'X1T-CNY',exchangerate:1,pricetaxtotal:%d,pricetaxtotalbase:%d,"
                + "amount:%d,uninvoicedamt:%d,premiumamt:%d,detailentry:[%s]}", billno, total, total, total, total, premium, rows));
    }

    @Test
    public void premiumBillWithRowsOfTwoCoreBillsIsNotSubmittedWhileOneCoreBillOrNoPremiumIs() {
        TestData.base("bos_org", "X1T-ORG");
        TestData.base("bd_supplier", "X1T-SUP");
        TestData.base("bd_currency", "X1T-CNY");
        TestData.base("bos_billtype", "X1T-PUR");
        // The org's AP start record; the bills' bizdate of 2026-03-20 falls after its startdate.
        SaveServiceHelper.save(new DynamicObject[]{TestData.of("ap_init", "{org:'X1T-ORG',startdate:'2026-01-01',standardcurrency:'X1T-CNY'}")});
        DynamicObject twoCores = payable("X1T-PREM-1", 10, 7001L, 7002L);
        // Two rows with the same core bill 7001 count as one core bill, so this bill passes
        // despite its premium.
        DynamicObject oneCore = payable("X1T-PREM-2", 10, 7001L, 7001L);
        // Two different core bills but a premium of 0, so the rule does not apply.
        DynamicObject noPremium = payable("X1T-PLAIN", 0, 7001L, 7002L);
        TestData.operate("save", "ap_finapbill", twoCores, oneCore, noPremium);

        OperationResult result = TestData.operate("submit", "ap_finapbill", twoCores, oneCore, noPremium);

        // The message list doubles as the assertion text, so a failure shows every message.
        List<String> messages = result.getAllErrorOrValidateInfo().stream().map(IOperateInfo::getMessage).collect(Collectors.toList());
        assertFalse(result.isSuccess());
        assertEquals(messages.toString(), 1, messages.size());
        assertEquals("含质保金的财务应付单，不允许存在多个不同的核心单据，请检查。", messages.get(0));
        assertEquals("A", status(twoCores));
        assertEquals("B", status(oneCore));
        assertEquals("B", status(noPremium));
    }

    private static String status(DynamicObject bill) {
        return BusinessDataServiceHelper.loadSingle(bill.getPkValue(), "ap_finapbill").getString("billstatus");
    }
}
