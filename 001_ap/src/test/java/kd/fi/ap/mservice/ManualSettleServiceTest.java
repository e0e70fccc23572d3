/*
 * Tests manual settlement of a finance AP bill against a pay bill through two entry points. The
 * first settles a payable of 100 with a payment of 60 and checks the bill header, its plan row,
 * the pay bill row and the single settle record. It then runs unsettle on that record and checks
 * that every amount is back. The second asks an assigned settlement for 120 on a bill of 100 and
 * expects a business exception and an untouched bill.
 */
package kd.fi.ap.mservice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.math.BigDecimal;
import java.util.Collections;

import org.junit.Test;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDBizException;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.fi.arapcommon.api.param.AssignSettleParam;
import kd.fi.arapcommon.api.param.SettleDetailParam;
import kd.fi.arapcommon.factory.ArApServiceAPIFactory;
import kd.fi.arapcommon.helper.ArApHelper;
import kd.fi.arapcommon.unittest.framework.dataprovider.BaseDataTestProvider;
import kd.fi.arapcommon.unittest.framework.dataprovider.CasPayBillTestDataProvider;
import kd.fi.arapcommon.unittest.framework.dataprovider.FinApBillTestDataProvider;
import kd.fi.arapcommon.unittest.framework.entity.CasPayBillDataDetailVO;
import kd.fi.arapcommon.unittest.framework.helper.SettleRecordTestHelper;
import kd.fi.arapcommon.unittest.scene.process.settle.ManualSettleUnitTestHelper;
import kd.fi.arapcommon.vo.ManualSettleParam;

public class ManualSettleServiceTest {

    /**
     * Builds a pay bill with one row whose price-tax total is amount.
     */
    private static DynamicObject payBill(String billNo, DynamicObject org, long amount) {
        return CasPayBillTestDataProvider.buildByEntryPriceTaxTotal(billNo, org,
                Collections.singletonList(CasPayBillDataDetailVO.New().setPriceTaxTotal(BigDecimal.valueOf(amount))));
    }

    /**
     * Compares each comma-separated field with the expected value at the same position through
     * compareTo, so scale is ignored and 60 matches 60.00. The field name is the assertion
     * message, and a shorter expected array throws an index exception.
     */
    private static void amounts(DynamicObject row, String fields, long... expected) {
        String[] f = fields.split(",");
        for (int i = 0; i < f.length; i++) {
            assertEquals(f[i], 0, BigDecimal.valueOf(expected[i]).compareTo(row.getBigDecimal(f[i])));
        }
    }

    @Test
    public void payableOf100SettledByHandWithAPaymentOf60Keeps40OpenUntilTheRecordIsUnsettled() {
        DynamicObject org = BaseDataTestProvider.getDetailInitOrg();
        DynamicObject ap = FinApBillTestDataProvider.buildByHeadPriceTaxTotal("MSS-AP-1", org, BigDecimal.valueOf(100));
        DynamicObject pay = payBill("MSS-PAY-1", org, 60);
        ManualSettleParam param = new ManualSettleParam();
        // Total mode for this org, using the org's own AP settle entry parameters.
        param.setTotal(true);
        param.setOrgPk(org.getLong("id"));
        param.setSettleEntryParam(ArApHelper.getApSettleParam(org.getLong("id")));

        // The main side offers the whole 100 and the assist side the pay bill's 60. The checks
        // below expect only 60 to settle.
        SettleServiceFactory.getManualService("appaysettle").manualSettle(
                ManualSettleUnitTestHelper.buildMainRowsByTotal(ap, BigDecimal.valueOf(100), false),
                ManualSettleUnitTestHelper.buildAsstRowsByTotal(pay, BigDecimal.valueOf(60), false), param);

        DynamicObject apAfter = BusinessDataServiceHelper.loadSingle(ap.getPkValue(), "ap_finapbill");
        assertEquals("partsettle", apAfter.getString("settlestatus"));
        // 100 − 60 leaves 40 open, with status partsettle.
        amounts(apAfter, "unsettleamount,settleamount", 40, 60);
        // The plan row shows the same split of 60 and 40, with the settled 60 also counted as
        // locked.
        amounts(apAfter.getDynamicObjectCollection("planentity").get(0), "plansettledamt,unplansettleamt,planlockedamt", 60, 40, 60);
        // The pay row is used up: 60 settled, nothing unsettled or unlocked.
        amounts(BusinessDataServiceHelper.loadSingle(pay.getPkValue(), "cas_paybill").getDynamicObjectCollection("entry").get(0),
                "e_settledamt,e_unsettledamt,e_unlockamt", 60, 0, 0);
        Long[] mainIds = {ap.getLong("id")};
        Long[] asstIds = {pay.getLong("id")};
        // Exactly one settle record between the two bills is expected, holding 60.
        DynamicObject[] records = SettleRecordTestHelper.loadData(mainIds, asstIds, false);
        assertEquals(1, records.length);
        amounts(BusinessDataServiceHelper.loadSingle(records[0].getPkValue(), "ap_settlerecord"), "totalsettleamt,swappl", 60, 0);

        // Unsettle is the settle record's own operation and must succeed.
        assertTrue(OperationServiceHelper.executeOperate("unsettle", "ap_settlerecord", new Object[]{records[0].getPkValue()},
                OperateOption.create()).isSuccess());
        apAfter = BusinessDataServiceHelper.loadSingle(ap.getPkValue(), "ap_finapbill");
        assertEquals("unsettle", apAfter.getString("settlestatus"));
        // Everything reverts: 100 open on the AP bill, 60 unsettled on the pay row, and the record
        // deleted.
        amounts(apAfter, "unsettleamount,settleamount", 100, 0);
        amounts(BusinessDataServiceHelper.loadSingle(pay.getPkValue(), "cas_paybill").getDynamicObjectCollection("entry").get(0),
                "e_settledamt,e_unsettledamt", 0, 60);
        assertEquals(0, SettleRecordTestHelper.loadData(mainIds, asstIds, false).length);
    }

    @Test
    public void assignedSettlementRefusesAnAmountOverWhatTheBillHasLeft() {
        DynamicObject org = BaseDataTestProvider.getDetailInitOrg();
        DynamicObject ap = FinApBillTestDataProvider.buildByHeadPriceTaxTotal("MSS-AP-2", org, BigDecimal.valueOf(100));
        DynamicObject pay = payBill("MSS-PAY-2", org, 150);
        AssignSettleParam param = new AssignSettleParam(org.getLong("id"), "manual", "byentry");
        // 120 is asked on both sides. The pay bill's 150 could cover it, so only the AP bill's 100
        // is short.
        param.setMainDetailParamList(Collections.singletonList(new SettleDetailParam(ap.getLong("id"), null, BigDecimal.valueOf(120), false)));
        param.setAsstDetailParamList(Collections.singletonList(new SettleDetailParam(pay.getLong("id"), null, BigDecimal.valueOf(120), false)));
        try {
            ArApServiceAPIFactory.getSettleService("appaysettle").assignSettle(param);
            fail("settled 120 of a bill of 100");
        } catch (KDBizException e) {
            // The message names the bill number, the requested 120 and the open 100.
            assertEquals("单据MSS-AP-2的本次结算金额120大于未结算金额100。", e.getMessage());
        }
        // After the refusal the AP bill is still 100 open, with nothing settled.
        amounts(BusinessDataServiceHelper.loadSingle(ap.getPkValue(), "ap_finapbill"), "unsettleamount,settleamount", 100, 0);
    }
}
