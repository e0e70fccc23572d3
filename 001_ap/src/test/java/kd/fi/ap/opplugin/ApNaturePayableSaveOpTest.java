/*
 * Saves two payment properties, one given no status or enable flag and one given status A with
 * enable 0, and checks that each reloads with status C and enable 1.
 */
package kd.fi.ap.opplugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.ap.TestData;

/** a payment property (款项性质) saved is audited and enabled at once */
public class ApNaturePayableSaveOpTest {

    @Test
    public void savedPaymentPropertiesAreAuditedAndEnabledWhateverTheyWereGiven() {
        DynamicObject goods = TestData.of("ap_payproperty", "{number:'D1T-01',name:'Goods',isbasedonamt:true}");
        // This property is handed in as a draft and disabled, so the test shows the save overrides
        // the given values rather than only filling in blanks.
        DynamicObject prepay = TestData.of("ap_payproperty", "{number:'D1T-02',name:'Prepayment',status:'A',enable:'0'}");
        for (DynamicObject property : new DynamicObject[]{goods, prepay}) {
            assertTrue(TestData.operate("save", "ap_payproperty", property).isSuccess());
            // Reloads by key so the asserts see the stored row rather than the object handed to
            // the save.
            DynamicObject saved = BusinessDataServiceHelper.loadSingle(property.getPkValue(), "ap_payproperty");
            assertEquals("C", saved.getString("status"));
            assertEquals("1", saved.getString("enable"));
        }
    }
}
