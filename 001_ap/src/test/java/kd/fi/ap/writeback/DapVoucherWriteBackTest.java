/*
 * Uses DapTracker to make one voucher for two finance AP bills and then delete it, and runs
 * DapVoucherWriteBackFinAp.writeBack after each step. After the create, both bills carry
 * isvoucher, an invoice used with an amount turns waitsynchro, and the cost record of the first
 * bill takes the voucher id. After the delete, the flags and the cost record's voucher id are
 * cleared again.
 */
package kd.fi.ap.writeback;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.junit.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.ext.fi.ai.Voucher;
import kd.bos.ext.fi.ai.VoucherOperation;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.ai.stub.DapTracker;
import kd.fi.ap.TestData;

/** the accounting platform's write-back after it made, then deleted, a voucher of two finance AP bills */
public class DapVoucherWriteBackTest {

    @Test
    public void voucherOfTwoPayablesMarksThemAndTheInvoiceOneUsedAndItsDeletionUnmarksThemAndTheCostRecords() {
        // Both invoices start at synstatus synchro; only the create write-back is expected to
        // change one of them.
        DynamicObject usedInvoice = TestData.of("ap_invoice", "{billno:'W1T-INV-1',serialno:'W1T-SN-1',synstatus:'synchro'}");
        DynamicObject otherInvoice = TestData.of("ap_invoice", "{billno:'W1T-INV-2',serialno:'W1T-SN-2',synstatus:'synchro'}");
        SaveServiceHelper.save(new DynamicObject[]{usedInvoice, otherInvoice});
        // The first bill uses the first invoice for 113 and the second for 0; only the invoice
        // with a used amount turns waitsynchro.
        DynamicObject first = TestData.of("ap_finapbill", String.format("{billno:'W1T-FIN-1',billstatus:'C',bizdate:'2026-02-02',"
                + "inventry:[{invid:%s,i_usedamt:113},{invid:%s,i_usedamt:0}]}", usedInvoice.getPkValue(), otherInvoice.getPkValue()));
        DynamicObject second = TestData.of("ap_finapbill", "{billno:'W1T-FIN-2',billstatus:'C',bizdate:'2026-02-03'}");
        SaveServiceHelper.save(new DynamicObject[]{first, second});
        // The cost record belongs to the first bill through bizbillid.
        DynamicObject costRecord = TestData.of("cal_costrecord_subentity", "{bizbillid:" + first.getPkValue() + "}");
        SaveServiceHelper.save(new DynamicObject[]{costRecord});
        List<Long> ids = Arrays.asList(first.getLong("id"), second.getLong("id"));

        Map<Long, Voucher> made = DapTracker.create("ap_finapbill", ids, null, null);
        new DapVoucherWriteBackFinAp().writeBack(VoucherOperation.Create, "ap_finapbill", made);

        assertTrue(load(first, "ap_finapbill").getBoolean("isvoucher"));
        assertTrue(load(second, "ap_finapbill").getBoolean("isvoucher"));
        assertEquals("waitsynchro", load(usedInvoice, "ap_invoice").getString("synstatus"));
        assertEquals("synchro", load(otherInvoice, "ap_invoice").getString("synstatus"));
        // Both bills share one voucher: the id made for the first bill is the one the delete
        // reports for the second.
        long voucherId = made.get(first.getLong("id")).getId();
        assertEquals(voucherId, load(costRecord, "cal_costrecord_subentity").getLong("fivoucherid"));

        Map<Long, Voucher> deleted = DapTracker.delete("ap_finapbill", ids);
        assertEquals(voucherId, deleted.get(second.getLong("id")).getId());
        new DapVoucherWriteBackFinAp().writeBack(VoucherOperation.Delete, "ap_finapbill", deleted);

        assertFalse(load(first, "ap_finapbill").getBoolean("isvoucher"));
        assertFalse(load(second, "ap_finapbill").getBoolean("isvoucher"));
        // The delete write-back resets the cost record's voucher id to 0.
        assertEquals(0L, load(costRecord, "cal_costrecord_subentity").getLong("fivoucherid"));
    }

    private static DynamicObject load(DynamicObject o, String entity) {
        return BusinessDataServiceHelper.loadSingle(o.getPkValue(), entity);
    }
}
