/*
 * Runs the write-off amount upgrade over business payables saved through the normal save operation
 * and checks the unwritten-off figures it seeds. One test shows a new bill starting with its full
 * quantities and totals still to write off. The other shows that an adjusting bill counted by
 * quantity lowers what its source row has left. Each test first sets up the org, the currency and
 * a finished AP initialisation whose start date lies before the bills' date.
 */
package kd.fi.ap.mservice.upgrade;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.math.BigDecimal;

import org.junit.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.ap.TestData;

public class ApWoffAmtUpgradePluginTest {

    @Test
    public void unwrittenOffQuantitiesAndAmountsStartAtTheBillsQuantitiesAndTotals() {
        TestData.base("bos_org", "WOF-ORG");
        TestData.base("bd_currency", "WOF-CUR");
        TestData.operate("save", "ap_init", TestData.of("ap_init", "{org:'WOF-ORG',isfinishinit:true,startdate:'2026-01-01'}"));
        // The base total 1120 is seven times 160 although the rate is 1, so the expected 1120
        // later shows the upgrade takes pricetaxtotalbase as it stands rather than converting at
        // the rate.
        DynamicObject bill = TestData.of("ap_busbill", "{org:'WOF-ORG',bizdate:'2026-12-01',currency:'WOF-CUR',basecurrency:'WOF-CUR',"
                + "exchangerate:1,pricetaxtotal:160,pricetaxtotalbase:1120,entry:[{e_quantity:3,e_pricetaxtotal:100,"
                + "e_pricetaxtotalbase:700},{e_quantity:2,e_pricetaxtotal:60,e_pricetaxtotalbase:420}]}");
        assertTrue(TestData.operate("save", "ap_busbill", bill).isSuccess());

        // Only the after-SQL hook is run, with fixed version, app and script arguments.
        assertTrue(new ApWoffAmtUpgradePlugin().afterExecuteSqlWithResult("1.0", "1", "ap", "ap.sql").isSuccess());

        DynamicObject upgraded = BusinessDataServiceHelper.loadSingle(bill.getPkValue(), "ap_busbill");
        // compareTo ignores scale, so 160 and 160.00 both pass.
        assertEquals(0, new BigDecimal("160").compareTo(upgraded.getBigDecimal("unwoffamt")));
        assertEquals(0, new BigDecimal("1120").compareTo(upgraded.getBigDecimal("unwofflocamt")));
        // The second row shows the figures are seeded per row: quantity 2, amount 60, local amount
        // 420.
        DynamicObject second = upgraded.getDynamicObjectCollection("entry").get(1);
        assertEquals(0, new BigDecimal("2").compareTo(second.getBigDecimal("e_unwoffqty")));
        assertEquals(0, new BigDecimal("60").compareTo(second.getBigDecimal("e_unwoffamt")));
        assertEquals(0, new BigDecimal("420").compareTo(second.getBigDecimal("e_unwofflocamt")));
    }

    @Test
    public void adjustingBillsByQuantityLowerTheirSourceRowsLeftToWriteOff() {
        TestData.base("bos_org", "WOF-ORG2");
        TestData.base("bd_currency", "WOF-CUR");
        TestData.operate("save", "ap_init", TestData.of("ap_init", "{org:'WOF-ORG2',isfinishinit:true,startdate:'2026-01-01'}"));
        // A pay property with isbasedonamt false makes the adjustment below count by quantity.
        TestData.operate("save", "ap_payproperty", TestData.of("ap_payproperty", "{number:'WOF-BYQTY',isbasedonamt:false}"));
        String head = "org:'WOF-ORG2',bizdate:'2026-12-01',currency:'WOF-CUR',basecurrency:'WOF-CUR',exchangerate:1,";
        DynamicObject source = TestData.of("ap_busbill", "{" + head + "pricetaxtotal:100,pricetaxtotalbase:100,"
                + "entry:[{e_quantity:4,e_pricetaxtotal:100,e_pricetaxtotalbase:100}]}");
        TestData.operate("save", "ap_busbill", source);
        // The saved source row's id is what the adjusting row names as e_srcentryid.
        Object sourceRow = source.getDynamicObjectCollection("entry").get(0).getPkValue();
        DynamicObject adjust = TestData.of("ap_busbill", "{" + head + "isadjust:true,payproperty:'WOF-BYQTY',pricetaxtotal:-25,"
                + "pricetaxtotalbase:-25,entry:[{e_srcentryid:" + sourceRow + ",e_quantity:-1,e_pricetaxtotal:-25,e_pricetaxtotalbase:-25}]}");
        TestData.operate("save", "ap_busbill", adjust);

        // The hook's result is not asserted here; only the figures below are.
        new ApWoffAmtUpgradePlugin().afterExecuteSqlWithResult("1.0", "1", "ap", "ap.sql");

        DynamicObject upgraded = BusinessDataServiceHelper.loadSingle(source.getPkValue(), "ap_busbill");
        // Worked: the total of 100 less the adjustment's 25 leaves 75, and 4 units less 1 leaves
        // 3.
        assertEquals(0, new BigDecimal("75").compareTo(upgraded.getBigDecimal("unwoffamt")));
        DynamicObject row = upgraded.getDynamicObjectCollection("entry").get(0);
        assertEquals(0, new BigDecimal("3").compareTo(row.getBigDecimal("e_unwoffqty")));
        assertEquals(0, new BigDecimal("75").compareTo(row.getBigDecimal("e_unwoffamt")));
    }
}
