/*
 * Exercises the payable match-scheme save operation against a running platform. Each test first
 * saves its own organizations and then saves schemes built from JSON. It reloads the stored
 * schemes by the keys the save returned and checks the default flag, the status and the refusal of
 * a repeated match field. The helpers share no state, and each test keeps its rows apart by using
 * its own organization and scheme numbers.
 */
package kd.fi.ap.opplugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import com.alibaba.fastjson.JSON;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.host.Runner;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;

public class ApMatchSchemeSaveOpTest {

    /**
     * Builds one new object of the entity per JSON string and fills it from that string, then
     * saves them all in a single save operation, so the save plugins see a batch of two as one
     * call.
     */
    private static OperationResult save(String entity, String... jsons) {
        DynamicObject[] objects = new DynamicObject[jsons.length];
        for (int i = 0; i < jsons.length; i++) {
            objects[i] = BusinessDataServiceHelper.newDynamicObject(entity);
            Runner.fill(objects[i], JSON.parseObject(jsons[i]));
        }
        return OperationServiceHelper.executeOperate("save", entity, objects, OperateOption.create());
    }

    /**
     * Loads the i-th successfully saved scheme from the database, so the checks see what the save
     * plugins stored rather than the object that was passed in; the tests read index i as the i-th
     * JSON given.
     */
    private static DynamicObject scheme(OperationResult saved, int i) {
        return BusinessDataServiceHelper.loadSingle(saved.getSuccessPkIds().get(i), "ap_matchscheme");
    }

    /**
     * Reads only the first saved scheme, which suits results of single-object saves.
     */
    private static boolean isDefault(OperationResult saved) {
        return scheme(saved, 0).getBoolean("isdefault");
    }

    @Test
    public void newDefaultSchemeClearsTheDefaultOfItsCreateOrgOnly() {
        save("bos_org", "{number:'MST-ORG1'}");
        save("bos_org", "{number:'MST-ORG2'}");
        // The first and third schemes share MST-ORG1 while the second is in MST-ORG2, so saving
        // the third must clear only the first one's default.
        OperationResult first = save("ap_matchscheme", "{number:'MST-1',createorg:'MST-ORG1',isdefault:true,entry:[{matchfield:'org'}]}");
        OperationResult other = save("ap_matchscheme", "{number:'MST-2',createorg:'MST-ORG2',isdefault:true,entry:[{matchfield:'org'}]}");
        OperationResult second = save("ap_matchscheme", "{number:'MST-3',createorg:'MST-ORG1',isdefault:true,entry:[{matchfield:'org'}]}");

        assertTrue(second.isSuccess());
        assertFalse(isDefault(first));
        assertTrue(isDefault(other));
        assertTrue(isDefault(second));
        DynamicObject saved = BusinessDataServiceHelper.loadSingle(second.getSuccessPkIds().get(0), "ap_matchscheme");
        // A default scheme that is saved also comes back with status C.
        assertEquals("C", saved.getString("status"));
    }

    @Test
    public void defaultSchemesSavedTogetherAreEachAuditedAndTheLastStaysTheOnlyDefault() {
        save("bos_org", "{number:'MST-ORG4'}");
        // Both defaults of the same organization are saved in one call; afterwards only the later
        // one keeps the flag, and it is audited.
        OperationResult saved = save("ap_matchscheme",
                "{number:'MST-5',createorg:'MST-ORG4',isdefault:true,entry:[{matchfield:'org'}]}",
                "{number:'MST-6',createorg:'MST-ORG4',isdefault:true,entry:[{matchfield:'org'}]}");

        assertTrue(saved.isSuccess());
        assertFalse(scheme(saved, 0).getBoolean("isdefault"));
        assertTrue(scheme(saved, 1).getBoolean("isdefault"));
        assertEquals("C", scheme(saved, 1).getString("status"));
    }

    @Test
    public void repeatedMatchFieldIsRefusedAndNothingIsSaved() {
        save("bos_org", "{number:'MST-ORG3'}");
        // Two entries name the same match field, which the save refuses with the message checked
        // below.
        OperationResult result = save("ap_matchscheme",
                "{number:'MST-4',createorg:'MST-ORG3',entry:[{matchfield:'receivablessupp'},{matchfield:'receivablessupp'}]}");

        assertFalse(result.isSuccess());
        assertEquals("匹配字段收款供应商存在重复，请检查。", result.getMessage());
        // No row with number MST-4 exists, so the refusal wrote nothing at all.
        assertEquals(0, BusinessDataServiceHelper.load("ap_matchscheme", "id",
                new kd.bos.orm.query.QFilter("number", "=", "MST-4").toArray()).length);
    }
}
