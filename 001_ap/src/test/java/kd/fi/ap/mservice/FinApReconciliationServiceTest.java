/*
 * Tests the reconciliation service's getApDapRelation, which for business AP bills of one org and
 * period returns one row per bill and voucher. Each of three bills reaches its voucher a different
 * way: through the voucher tracker written back for the bill itself, through a cost record of its
 * source bill, or, for an adjusting bill, through the voucher of the finance bill it points to.
 * The test saves base data, bills and cost records, writes vouchers back with the two write-back
 * classes, calls the service through the dispatcher and groups the returned rows by source bill
 * id.
 */
package kd.fi.ap.mservice;

import static org.junit.Assert.assertEquals;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.junit.Test;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.ext.fi.ai.VoucherOperation;
import kd.bos.host.Store;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.ai.stub.DapTracker;
import kd.fi.ap.TestData;
import kd.fi.ap.writeback.DapVoucherWriteBackBusAp;
import kd.fi.ap.writeback.DapVoucherWriteBackFinAp;

/** which vouchers the estimated AP bills of a period went into */
public class FinApReconciliationServiceTest {

    @Test
    public void busBillsFindTheirVoucherByTheTrackerTheirSourcesCostRecordAndTheirFinanceBillsCostRecord() {
        DynamicObject org = TestData.base("bos_org", "Q1T-ORG");
        DynamicObject period = TestData.of("bd_period", "{number:'Q1T-P',name:'Q1T-P',begindate:'2026-05-01',enddate:'2026-05-31'}");
        DynamicObject book = TestData.of("bd_accountbookstype", "{number:'Q1T-BOOK',name:'Q1T-BOOK',accounttype:'1'}");
        DynamicObject account = TestData.of("cal_bd_costaccount", "{number:'Q1T-CA',name:'Q1T-CA',ismainaccount:true}");
        // The cost account is tied to the org before it is saved, and both cost records below
        // carry this org and account.
        account.set("calorg", org);
        SaveServiceHelper.save(new DynamicObject[]{period, book, account});
        // Writes the org's parameter row straight through SQL, with dischargetype C in its data,
        // before any bill is saved.
        Store.get().execute("insert into t_bas_sysparameter(fappid, forgid, fdata) values ('/KIUHEXROK3D', ?, '{\"dischargetype\": \"C\"}')",
                org.getPkValue());
        DynamicObject fin = TestData.of("ap_finapbill", "{billno:'Q1T-FIN',org:'Q1T-ORG',billstatus:'C',bizdate:'2026-05-03'}");
        SaveServiceHelper.save(new DynamicObject[]{fin});
        DynamicObject vouchered = bus("Q1T-BUS-1", "");
        // The source id is the finance bill's id plus 900000, so an id of 5 gives 900005. The
        // second cost record uses the same id with voucher 4401, and that record is this bill's
        // only route to a voucher.
        DynamicObject fromInBill = bus("Q1T-BUS-2", ",sourcebillid:" + (fin.getLong("id") + 900_000) + ",sourcebilltype:'im_purinbill'");
        // Marked adjusting and pointing at the finance bill, so its expected voucher is the
        // finance bill's.
        DynamicObject adjusting = bus("Q1T-BUS-3", ",isadjust:true,srcfinbillid:" + fin.getPkValue());
        // The finance bill's own cost record holds voucher 0, and the invented in-bill id holds
        // 4401. They are saved here because costRecord does not save them.
        SaveServiceHelper.save(new DynamicObject[]{
                costRecord(org, account, fin.getLong("id"), 0L), costRecord(org, account, fin.getLong("id") + 900_000, 4401L)});
        // Only the first bill gets a tracker voucher, under book Q1T-BOOK.
        new DapVoucherWriteBackBusAp().writeBack(VoucherOperation.Create, "ap_busbill",
                DapTracker.create("ap_busbill", Collections.singletonList(vouchered.getLong("id")), "Q1T-BOOK", null));
        // The map is kept so that the last assertion can read the finance bill's voucher id.
        Map<Long, kd.bos.ext.fi.ai.Voucher> finVoucher = DapTracker.create("ap_finapbill", Collections.singletonList(fin.getLong("id")), null, null);
        new DapVoucherWriteBackFinAp().writeBack(VoucherOperation.Create, "ap_finapbill", finVoucher);

        Map<String, Object> param = new HashMap<>();
        param.put("billType", "ap_busbill");
        param.put("org", org.getLong("id"));
        param.put("period", period.getLong("id"));
        param.put("billIds", new HashSet<>(Arrays.asList(vouchered.getLong("id"), fromInBill.getLong("id"), adjusting.getLong("id"))));
        DataSet relation = DispatchServiceHelper.invokeBizService("fi", "ap", "FinApReconciliationService", "getApDapRelation", param);

        // Voucher ids are grouped by source bill in sets, so repeated rows for one bill and
        // voucher collapse.
        Map<Long, Set<Long>> vouchers = new HashMap<>();
        for (Row row : relation) {
            assertEquals("ap_busbill", row.getString("entity"));
            vouchers.computeIfAbsent(row.getLong("sourcebillid"), k -> new HashSet<>()).add(row.getLong("voucherid"));
        }
        // Each of the three bills must appear at least once.
        assertEquals(3, vouchers.size());
        assertEquals(1, vouchers.get(vouchered.getLong("id")).size());
        assertEquals(Collections.singleton(4401L), vouchers.get(fromInBill.getLong("id")));
        // The expected id comes from the finance bill's tracker map, not the 0 on its cost record.
        assertEquals(Collections.singleton(finVoucher.get(fin.getLong("id")).getId()), vouchers.get(adjusting.getLong("id")));
    }

    /**
     * extra is pasted inside the braces, so it must be empty or begin with a comma. The bill is
     * saved at once so its id is set for the caller.
     */
    private static DynamicObject bus(String billno, String extra) {
        DynamicObject bill = TestData.of("ap_busbill", "{billno:'" + billno + "',org:'Q1T-ORG',billstatus:'C',bizdate:'2026-05-04'" + extra + "}");
        SaveServiceHelper.save(new DynamicObject[]{bill});
        return bill;
    }

    /**
     * Builds the record without saving it, so the caller can save several together.
     */
    private static DynamicObject costRecord(DynamicObject org, DynamicObject account, long billId, long voucherId) {
        DynamicObject record = TestData.of("cal_costrecord_subentity", "{bizbillid:" + billId + ",fivoucherid:" + voucherId + "}");
        record.set("calorg", org);
        record.set("costaccount", account);
        return record;
    }
}
