/*
 * Checks which audited AP bills the two archive plugins pick. Each test bill is saved first so it
 * has an id, then passed to getArchiveData, and the returned map from entity name to id list is
 * compared with what the test expects. Finance payables are expected to go together with the
 * settle records that name them. Business payables are expected to go only when fully written off.
 */
package kd.fi.ap.mservice.archi;

import static org.junit.Assert.assertEquals;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.junit.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.ap.TestData;

/** what the data archive may move of the AP bills it offers */
public class ArchiPluginsTest {

    /**
     * Saves at once so the returned object carries its database id, which later records reference
     * through getPkValue.
     */
    private static DynamicObject saved(String entity, String json) {
        DynamicObject o = TestData.of(entity, json);
        SaveServiceHelper.save(new DynamicObject[]{o});
        return o;
    }

    @Test
    public void settledPayablesGoWithTheirSettleRecordsAndWrittenOffEstimatesGo() {
        DynamicObject settled = saved("ap_finapbill", "{billno:'A1T-F1',billstatus:'C',settlestatus:'settled'}");
        DynamicObject settledAsst = saved("ap_finapbill", "{billno:'A1T-F2',billstatus:'C',settlestatus:'settled'}");
        DynamicObject open = saved("ap_finapbill", "{billno:'A1T-F3',billstatus:'C',settlestatus:'partsettle'}");
        // SR1 names the settled bill as main bill. SR2's main bill is still open, but its entry
        // row points at the second settled bill. SR3 touches only the open bill, so it is expected
        // to stay behind.
        DynamicObject main = saved("ap_settlerecord", "{billno:'A1T-SR1',billentity:'ap_finapbill',mainbillid:" + settled.getPkValue() + "}");
        DynamicObject asst = saved("ap_settlerecord", "{billno:'A1T-SR2',billentity:'ap_finapbill',mainbillid:" + open.getPkValue()
                + ",entry:[{e_billentity:'ap_finapbill',billid:" + settledAsst.getPkValue() + "}]}");
        saved("ap_settlerecord", "{billno:'A1T-SR3',billentity:'ap_finapbill',mainbillid:" + open.getPkValue() + "}");

        Map<String, List<Long>> fin = new FinApBillArchiPlugin().getArchiveData(new DynamicObject[]{settled, settledAsst, open});

        // The partly settled bill is left out, and the list is expected in the order the bills
        // were passed.
        assertEquals(Arrays.asList(settled.getLong("id"), settledAsst.getLong("id")), fin.get("ap_finapbill"));
        assertEquals(Arrays.asList(main.getLong("id"), asst.getLong("id")), fin.get("ap_settlerecord"));

        // Of three business payables, only the audited one with nothing left to write off
        // (unwoffamt 0) is expected; 40 still open, or status A, keeps a bill out.
        DynamicObject woff = saved("ap_busbill", "{billno:'A1T-B1',billstatus:'C',unwoffamt:0}");
        DynamicObject left = saved("ap_busbill", "{billno:'A1T-B2',billstatus:'C',unwoffamt:40}");
        DynamicObject saved = saved("ap_busbill", "{billno:'A1T-B3',billstatus:'A',unwoffamt:0}");
        assertEquals(Collections.singletonMap("ap_busbill", Collections.singletonList(woff.getLong("id"))),
                new BusApBillArchiPlugin().getArchiveData(new DynamicObject[]{woff, left, saved}));
    }
}
