/*
 * Drives the two EC services of the voucher requests against saved bills. Three finance payables
 * get vouchers under two request ids, then request 2 is synced, then request 1 is rolled back with
 * a bill list that also names the synced bill. The test reads each bill's isvoucher flag, the rows
 * waiting in t_ap_taskcollaborate per request, and the ai_daptracker rows to see what each service
 * changed.
 */
package kd.fi.ap.mservice.kdtx.ec;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.junit.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.ext.fi.ai.VoucherOperation;
import kd.bos.host.Store;
import kd.bos.kdtx.common.CommonParam;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.ai.stub.DapTracker;
import kd.fi.ap.TestData;
import kd.fi.ap.writeback.DapVoucherWriteBackFinAp;

/** the voucher requests' EC services: a synced request lets its bills go, a rolled back one takes its vouchers back */
public class BillVchServicesTest {

    @Test
    public void syncedRequestLeavesItsVouchersAndRollbackTakesBackOnlyTheVouchersOfItsWaitingBills() throws Exception {
        DynamicObject a = TestData.of("ap_finapbill", "{billno:'W2T-A',billstatus:'C'}");
        DynamicObject b = TestData.of("ap_finapbill", "{billno:'W2T-B',billstatus:'C'}");
        DynamicObject c = TestData.of("ap_finapbill", "{billno:'W2T-C',billstatus:'C'}");
        SaveServiceHelper.save(new DynamicObject[]{a, b, c});
        // a and b share request 1 and c alone has request 2; the later counts show the write-back
        // leaves waiting rows per request.
        voucher(Arrays.asList(a.getLong("id"), b.getLong("id")), "W2T-REQ-1");
        voucher(Collections.singletonList(c.getLong("id")), "W2T-REQ-2");

        // Syncing request 2 is expected to clear all its waiting rows, which is what later keeps c
        // out of the rollback.
        new BillVchSyncServiceImpl().execute(param("W2T-REQ-2", "[" + c.getPkValue() + "]"), null);
        assertEquals(0, waiting("W2T-REQ-2"));
        // The rollback names a and c but carries request 1, so only a, which still waits under it,
        // is expected to lose its voucher; b is not in the list and c's request no longer waits.
        new BillVchRollBackServiceImpl().execute(param("W2T-REQ-1", "[" + a.getPkValue() + "," + c.getPkValue() + "]"), null);

        assertFalse(vouchered(a));
        assertTrue("not in the rolled back request", vouchered(b));
        assertTrue("its request was synced", vouchered(c));
        // The one row left waiting under request 1 is b's.
        assertEquals(1, waiting("W2T-REQ-1"));
        // The voucher tracker rows of a are expected to be removed as well.
        assertEquals(0, BusinessDataServiceHelper.load("ai_daptracker", "id",
                new kd.bos.orm.query.QFilter("sourcebillid", "=", a.getPkValue()).toArray()).length);
    }

    /**
     * Creates vouchers through the finance payable write-back with a Create operation, using a
     * tracker that ties the bill ids to the given request id.
     */
    private static void voucher(List<Long> ids, String request) {
        new DapVoucherWriteBackFinAp().writeBack(VoucherOperation.Create, "ap_finapbill", DapTracker.create("ap_finapbill", ids, null, request));
    }

    private static CommonParam param(String requestId, String billIds) {
        CommonParam param = new CommonParam();
        param.put("appId", "ap");
        param.put("requestId", requestId);
        param.put("billIds", billIds);
        return param;
    }

    /**
     * Counts rows, not distinct bills, waiting under the request.
     */
    private static int waiting(String requestId) {
        List<Map<String, Object>> rows = Store.get().select("select fbillid from t_ap_taskcollaborate where frequestid = ?", requestId);
        return rows.size();
    }

    /**
     * Reloads the bill so the flag reflects what the services stored.
     */
    private static boolean vouchered(DynamicObject bill) {
        return BusinessDataServiceHelper.loadSingle(bill.getPkValue(), "ap_finapbill").getBoolean("isvoucher");
    }
}
