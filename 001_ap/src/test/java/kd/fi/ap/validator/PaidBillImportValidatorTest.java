/*
 * Imports four opening paid bills in one call and checks each one on its own: only bills for an
 * org whose ap_init has not finished initialising, with a bizdate before its startdate, are kept.
 * The others are refused with one message each, and their ids are left at 0.
 */
package kd.fi.ap.validator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.IOperateInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.ap.TestData;

/** the import of opening paid bills: only into an organisation still initialising, dated before its start */
public class PaidBillImportValidatorTest {

    /**
     * Each bill has billsrctype '1' and one entry with a payable amount of 10.
     */
    private static DynamicObject paid(String billno, String org, String bizdate) {
        return TestData.of("ap_paidbill", String.format("{billno:'%s',org:'%s',bizdate:'%s',billsrctype:'1',entry:[{e_payableamt:10}]}",
                billno, org, bizdate));
    }

    @Test
    public void importKeepsTheBillsBeforeTheStartOfAnInitialisingOrganisationAndRefusesTheOthersWithTheirReasons() {
        TestData.base("bos_org", "D2T-ORG1");
        TestData.base("bos_org", "D2T-ORG2");
        SaveServiceHelper.save(new DynamicObject[]{TestData.of("ap_init", "{org:'D2T-ORG1',startdate:'2026-01-01',isfinishinit:false}"),
                TestData.of("ap_init", "{org:'D2T-ORG2',startdate:'2026-01-01',isfinishinit:true}")});
        DynamicObject first = paid("D2T-1", "D2T-ORG1", "2025-12-20");
        DynamicObject second = paid("D2T-2", "D2T-ORG1", "2025-12-28");
        // 2026-01-05 is after the start date 2026-01-01, so this bill is refused.
        DynamicObject late = paid("D2T-3", "D2T-ORG1", "2026-01-05");
        DynamicObject finished = paid("D2T-4", "D2T-ORG2", "2025-12-20");

        // The input order is first, late, second, finished: the kept ids come out as first then
        // second, and the messages as late then finished.
        OperationResult result = TestData.operate("import", "ap_paidbill", first, late, second, finished);

        assertFalse(result.isSuccess());
        assertEquals(Arrays.asList(first.getPkValue(), second.getPkValue()), result.getSuccessPkIds());
        List<String> messages = result.getAllErrorOrValidateInfo().stream().map(IOperateInfo::getMessage).collect(Collectors.toList());
        assertEquals(Arrays.asList("业务日期（2026-01-05）应小于启用日期（2026-01-01）。", "组织“D2T-ORG2”已经结束初始化，无法导入。"), messages);
        // A refused bill is never stored, so its id stays 0.
        assertTrue(late.getLong("id") == 0L && finished.getLong("id") == 0L);
    }
}
