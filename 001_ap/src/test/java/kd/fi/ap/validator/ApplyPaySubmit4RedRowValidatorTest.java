/*
 * Covers the payment apply (ap_payapply): the submit check on a row's apply amount against its
 * payable amount, for blue and for red rows; the refusal of a change bill when the row is partly
 * paid; and close and unclose. savedApply builds a one-row apply through the save operation, with
 * every apply, approved and selected amount set to the same value, so the tests differ only in the
 * payable amount and the apply amount.
 */
package kd.fi.ap.validator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.ap.TestData;

public class ApplyPaySubmit4RedRowValidatorTest {

    /**
     * Header and row amounts all take applyAmount and only e_payamount takes payAmount; for
     * example savedApply("APV-1", 100, 150) gives a row that applies 150 against a payable of 100.
     */
    private static DynamicObject savedApply(String number, int payAmount, int applyAmount) {
        TestData.base("bos_org", "APV-ORG");
        TestData.base("bd_currency", "APV-CUR");
        TestData.base("bd_supplier", "APV-SUP");
        DynamicObject apply = TestData.of("ap_payapply", "{billno:'" + number + "',org:'APV-ORG',settleorg:'APV-ORG',"
                + "paycurrency:'APV-CUR',settlecurrency:'APV-CUR',applyamount:" + applyAmount + ",approvalamount:" + applyAmount
                + ",appseleamount:" + applyAmount + ",aprseleamount:" + applyAmount
                + ",entry:[{e_asstacttype:'bd_supplier',e_asstact:'APV-SUP',e_payamount:" + payAmount + ",e_applyamount:"
                + applyAmount + ",e_approvedamt:" + applyAmount + ",e_appseleamount:" + applyAmount
                + ",e_approvedseleamt:" + applyAmount + "}]}");
        // The save must pass, since each caller goes on to submit or change the returned bill.
        assertTrue(TestData.operate("save", "ap_payapply", apply).isSuccess());
        return apply;
    }

    @Test
    public void submitRefusesAnApplyAmountAboveThePayableAmount() {
        // 150 is above the payable amount of 100, so the submit is refused.
        OperationResult result = TestData.operate("submit", "ap_payapply", savedApply("APV-1", 100, 150));

        assertFalse(result.isSuccess());
        assertEquals("明细第1行，申请金额应大于0并且小于等于应付金额，请检查。", result.getAllErrorOrValidateInfo().get(0).getMessage());
        // A refused submit leaves the apply at A.
        assertEquals("A", BusinessDataServiceHelper.loadSingle("ap_payapply", "billstatus",
                new kd.bos.orm.query.QFilter("billno", "=", "APV-1").toArray()).getString("billstatus"));
    }

    @Test
    public void redRowMayApplyNoLessThanItsNegativePayableAmount() {
        // Traced: 100 against 100 passes because an equal amount is allowed; -150 against -100 is
        // refused because it goes past the payable; -60 against -100 passes because it stays
        // within it.
        assertTrue(TestData.operate("submit", "ap_payapply", savedApply("APV-2", 100, 100)).isSuccess());
        assertFalse(TestData.operate("submit", "ap_payapply", savedApply("APV-3", -100, -150)).isSuccess());
        assertTrue(TestData.operate("submit", "ap_payapply", savedApply("APV-4", -100, -60)).isSuccess());
    }

    @Test
    public void aChangeBillOfAnApplyWhoseRowIsPartlyPaidIsRefusedOnSubmit() {
        DynamicObject apply = savedApply("APV-6", 100, 100);
        // A paid amount of 40 on the row, saved directly, stands for a partial payment without
        // running any payment operation.
        apply.getDynamicObjectCollection("entry").get(0).set("e_paidamt", 40);
        SaveServiceHelper.save(new DynamicObject[]{apply});
        // pushAndSave gives the saved change bills; the first one belongs to this apply.
        DynamicObject change = TestData.pushAndSave("ap_payapplychange", apply).get(0);

        OperationResult result = TestData.operate("submit", "ap_payapplychange", change);

        assertEquals("即将变更的明细行下游存在在途或已付款的付款单，不允许变更。", result.getAllErrorOrValidateInfo().get(0).getMessage());
    }

    @Test
    public void closeClosesOnlyAnAuditedApplyAndUncloseOpensItAgain() {
        DynamicObject apply = savedApply("APV-5", 100, 100);
        assertTrue(TestData.operate("submit", "ap_payapply", apply).isSuccess());
        // The close is tried while the apply is only submitted; the refusal is kept and checked at
        // the end.
        OperationResult submittedClose = TestData.operate("close", "ap_payapply", apply);
        assertTrue(TestData.operate("audit", "ap_payapply", apply).isSuccess());

        assertTrue(TestData.operate("close", "ap_payapply", apply).isSuccess());
        // The status is read before the unclose, since the later read shows the reopened state.
        String closed = status("APV-5");
        assertTrue(TestData.operate("unclose", "ap_payapply", apply).isSuccess());

        assertEquals("只有审核状态或部分关闭状态的付款申请允许关闭。", submittedClose.getAllErrorOrValidateInfo().get(0).getMessage());
        // Reads as billstatus then row close status: D and B after the close, then C and A after
        // the unclose.
        assertEquals("D B", closed);
        assertEquals("C A", status("APV-5"));
    }

    /** the apply's status and its row's close status, as stored */
    private static String status(String number) {
        DynamicObject apply = BusinessDataServiceHelper.loadSingle("ap_payapply", "billstatus,entry.e_closestatus",
                new kd.bos.orm.query.QFilter("billno", "=", number).toArray());
        return apply.getString("billstatus") + " " + apply.getDynamicObjectCollection("entry").get(0).getString("e_closestatus");
    }
}
