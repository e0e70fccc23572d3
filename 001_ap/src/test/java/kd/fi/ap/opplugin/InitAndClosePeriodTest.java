/*
 * Drives AP initialisation and period closing through ListView and the setting form, the way a
 * user of the ap_init list would. Base data shared by every test is made once. It covers the
 * currency, rate table, a period type with the periods for January to March 2026, a supplier and a
 * function permission for the current user. Each test works on its own org numbers. initSet starts
 * an org with January as its start period, openingBill adds opening bills, and onList runs submit,
 * anticloseinit, closeperiod or anticloseperiod on the org's row. The tests then read ap_init,
 * bill statuses, journals, close records and the ap_newbalance rows.
 */
package kd.fi.ap.opplugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.math.BigDecimal;
import java.util.Arrays;

import org.junit.BeforeClass;
import org.junit.Test;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.FormView;
import kd.bos.host.Values;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.unittest.ListView;
import kd.fi.ap.TestData;
import kd.fi.arapcommon.helper.SystemParameterHelper;

/** Initialisation, finishing and undoing it, closing and reopening the period, entered as the list would. */
public class InitAndClosePeriodTest {
    /**
     * A batch action as the list's toolbar would send it, a click on the set_btn item, which opens
     * the initialisation setting form as a child view.
     */
    private static final String SET_BTN = "[{key:'toolbarap',methodName:'itemClick',args:['set_btn','']}]";

    @BeforeClass
    public static void baseData() {
        TestData.base("bd_currency", "IPC-CNY");
        TestData.base("bd_exratetable", "IPC-RATES");
        DynamicObject type = TestData.base("bd_period_type", "IPC-PT");
        // February is given the 28th as its end date and the other two months the 31st, so the
        // three periods run back to back.
        for (String month : new String[]{"01", "02", "03"}) {
            DynamicObject period = TestData.base("bd_period", "IPC-2026" + month);
            period.set("periodtype", type);
            period.set("begindate", Values.parseDate("2026-" + month + "-01"));
            period.set("enddate", Values.parseDate("2026-" + month + ("02".equals(month) ? "-28" : "-31")));
            SaveServiceHelper.save(new DynamicObject[]{period});
        }
        DynamicObject supplier = TestData.base("bd_supplier", "IPC-SUP");
        // The supplier's masterid is pointed at its own primary key before it is saved again.
        supplier.set("masterid", supplier.getPkValue());
        SaveServiceHelper.save(new DynamicObject[]{supplier});
        // A function permission row on ap_init in the ap app for the user running the tests, so
        // the list operations below run under that user's rights.
        DynamicObject permission = BusinessDataServiceHelper.newDynamicObject("bos_funcpermission");
        permission.set("user", RequestContext.get().getCurrUserId());
        permission.set("app", "ap");
        permission.set("entity", "ap_init");
        permission.set("permitem", "4730fc9f000005ae");
        SaveServiceHelper.save(new DynamicObject[]{permission});
    }

    /** the orgs, initialised through the list's set_btn and the setting form's btnok; answers the messages shown */
    private static String initSet(String settleModel, String... orgNumbers) {
        // The list is selected with a filter on id 0 rather than on an org's row, and set_btn is
        // clicked from there.
        ListView list = new ListView();
        list.select("ap_init", new QFilter("id", "=", 0L));
        list.batchInvokeAction(SET_BTN);
        // The setting form is taken as the first child view the click opened.
        FormView setting = list.getChildViews().get(0);
        DynamicObjectCollection orgs = new DynamicObjectCollection();
        for (String number : orgNumbers) {
            orgs.add(TestData.base("bos_org", number));
        }
        setting.getModel().setValue("orgs", orgs);
        setting.getModel().setValue("periodtype", TestData.base("bd_period_type", "IPC-PT"));
        setting.getModel().setValue("startperiod", TestData.base("bd_period", "IPC-202601"));
        setting.getModel().setValue("standardcurrency", TestData.base("bd_currency", "IPC-CNY"));
        setting.getModel().setValue("exratetable", TestData.base("bd_exratetable", "IPC-RATES"));
        // The settle model is written to the org's AP parameter ap_003, as the first test checks.
        setting.getModel().setValue("settlemodel", settleModel);
        // Returns the messages the click shows, one line per initialised org.
        return setting.batchInvokeAction("[{key:'btnok',methodName:'click',args:[]}]");
    }

    private static DynamicObject init(String orgNumber) {
        return BusinessDataServiceHelper.loadSingle("ap_init", "id", new QFilter("org.number", "=", orgNumber).toArray());
    }

    /** the operation on the org's row of the list of ap_init (or of the close-account form ap_closeaccount) */
    private static OperationResult onList(String entity, String opKey, String orgNumber, String closeDate) {
        ListView list = new ListView();
        // Selects the org's rows by org number, so the operation applies to that org alone.
        list.select(entity, new QFilter("org.number", "=", orgNumber));
        OperateOption option = OperateOption.create();
        // closedate is only set for close account; the ap_init operations are run without it.
        if (closeDate != null) {
            option.setVariableValue("closedate", closeDate);
        }
        return list.invokeOperation(opKey, option);
    }

    /** a submitted opening bill of the supplier, dated before the start period */
    private static DynamicObject openingBill(String entity, String billNo, String orgNumber, int amount) {
        DynamicObject bill = BusinessDataServiceHelper.newDynamicObject(entity);
        bill.set("billno", billNo);
        bill.set("org", TestData.base("bos_org", orgNumber));
        bill.set("currency", TestData.base("bd_currency", "IPC-CNY"));
        bill.set("billstatus", "B");
        // Dated 20 December 2025, before the January 2026 start period, so it counts as an opening
        // bill.
        bill.set("bizdate", Values.parseDate("2025-12-20"));
        // A paid bill records its amount as a payment to the supplier payee. Other entities record
        // it as a period bill with the supplier as the related account, and the book date equals
        // bizdate.
        if ("ap_paidbill".equals(entity)) {
            bill.set("payeetype", "bd_supplier");
            bill.set("payee", TestData.base("bd_supplier", "IPC-SUP"));
            bill.set("actpayamt", amount);
            bill.set("localamt", amount);
        } else {
            bill.set("isperiod", Boolean.TRUE);
            bill.set("bookdate", bill.get("bizdate"));
            bill.set("asstacttype", "bd_supplier");
            bill.set("asstact", TestData.base("bd_supplier", "IPC-SUP"));
            bill.set("pricetaxtotal", amount);
            bill.set("pricetaxtotalbase", amount);
        }
        SaveServiceHelper.save(new DynamicObject[]{bill});
        return bill;
    }

    private static String status(DynamicObject bill) {
        // Reloads by the bill's own entity name, so one helper serves fin, paid and business
        // bills.
        return BusinessDataServiceHelper.loadSingle(bill.getPkValue(), bill.getDataEntityType().getName()).getString("billstatus");
    }

    private static DynamicObject[] balances(String orgNumber) {
        // Sorted by stopdate, which the tests rely on when they index the array.
        return BusinessDataServiceHelper.load("ap_newbalance", "id", new QFilter("org.number", "=", orgNumber).toArray(), "stopdate");
    }

    @Test
    public void e1InitSettingInitialisesEachChosenOrgAndSetBtnRefusesAnOrgWithBills() {
        String shown = initSet("2", "IPC-E1A", "IPC-E1B");

        // One shown line per org, two orgs here.
        assertEquals(2, shown.split("\n").length);
        for (String org : new String[]{"IPC-E1A", "IPC-E1B"}) {
            DynamicObject init = init(org);
            assertFalse(init.getBoolean("isfinishinit"));
            assertEquals("IPC-202601", init.getDynamicObject("startperiod").getString("number"));
            assertEquals(Values.parseDate("2026-01-01"), init.getDate("startdate"));
            assertEquals("2", SystemParameterHelper.getAPAppParameter(init.getLong("org.id"), "ap_003"));
        }
        openingBill("ap_busbill", "IPC-E1-BUS", "IPC-E1A", 10);
        ListView list = new ListView();
        list.select("ap_init", new QFilter("org.number", "=", "IPC-E1A"));
        // The business bill in org IPC-E1A makes set_btn refuse that org, and no setting form is
        // opened.
        assertTrue(list.batchInvokeAction(SET_BTN).contains("该组织存在业务单据，不能重新设置"));
        assertTrue(list.getChildViews().isEmpty());
    }

    @Test
    public void e2FinishingAuditsTheOpeningBillsAndBuildsJournalsCloseRecordAndOpeningBalanceButNotWithASavedOne() {
        initSet("1", "IPC-E2");
        DynamicObject fin = openingBill("ap_finapbill", "IPC-E2-FIN", "IPC-E2", 300);
        DynamicObject paid = openingBill("ap_paidbill", "IPC-E2-PAID", "IPC-E2", 50);
        // Status A makes the fin bill a saved and not a submitted opening bill, which the first
        // submit must refuse.
        fin.set("billstatus", "A");
        SaveServiceHelper.save(new DynamicObject[]{fin});

        OperationResult refused = onList("ap_init", "submit", "IPC-E2", null);
        fin.set("billstatus", "B");
        SaveServiceHelper.save(new DynamicObject[]{fin});
        // The same submit succeeds once the bill is set back to B.
        OperationResult finished = onList("ap_init", "submit", "IPC-E2", null);

        assertEquals("存在暂存状态的期初单据，请提交后再结束初始化。", refused.getAllErrorOrValidateInfo().get(0).getMessage());
        assertTrue(finished.isSuccess());
        DynamicObject init = init("IPC-E2");
        assertTrue(init.getBoolean("isfinishinit"));
        assertEquals("IPC-202601", init.getDynamicObject("curperiod").getString("number"));
        // Finishing audits both opening bills to C and writes one journal for each of them, two in
        // all.
        assertEquals("C", status(fin));
        assertEquals("C", status(paid));
        assertEquals(2, QueryServiceHelper.query("ap_journal", "id", new QFilter("sourcebillid", "in",
                Arrays.asList(fin.getPkValue(), paid.getPkValue())).toArray()).size());
        assertTrue(QueryServiceHelper.exists("ap_closerecord", new QFilter[]{new QFilter("org", "=", init.getLong("org.id")),
                new QFilter("closedate", "=", Values.parseDate("2025-12-31"))}));
        // The first balance row by stopdate has no startdate. It holds the fin bill's 300 as
        // finamt and the paid bill's 50 as prepaidbalance.
        DynamicObject balance = balances("IPC-E2")[0];
        assertNull(balance.getDate("startdate"));
        assertEquals(0, new BigDecimal(300).compareTo(balance.getBigDecimal("finamt")));
        assertEquals(0, new BigDecimal(50).compareTo(balance.getBigDecimal("prepaidbalance")));
    }

    @Test
    public void e3UndoingTheInitReopensTheOpeningBillsButASettledOne() {
        initSet("1", "IPC-E3");
        DynamicObject fin = openingBill("ap_finapbill", "IPC-E3-FIN", "IPC-E3", 200);
        DynamicObject bus = openingBill("ap_busbill", "IPC-E3-BUS", "IPC-E3", 80);
        onList("ap_init", "submit", "IPC-E3", null);
        // A settle record that names the fin bill as its main bill; the undo must not reopen a
        // bill that has one.
        DynamicObject settle = BusinessDataServiceHelper.newDynamicObject("ap_settlerecord");
        settle.set("billentity", "ap_finapbill");
        settle.set("mainbillid", fin.getPkValue());
        SaveServiceHelper.save(new DynamicObject[]{settle});

        OperationResult undone = onList("ap_init", "anticloseinit", "IPC-E3", null);

        assertTrue(undone.isSuccess());
        DynamicObject init = init("IPC-E3");
        assertFalse(init.getBoolean("isfinishinit"));
        assertNull(init.getDynamicObject("curperiod"));
        // The settled fin bill stays at C, while the business bill goes back to B and loses its
        // journal.
        assertEquals("C", status(fin));
        assertEquals("B", status(bus));
        assertFalse(QueryServiceHelper.exists("ap_journal", new QFilter("sourcebillid", "=", bus.getPkValue()).toArray()));
        assertFalse(QueryServiceHelper.exists("ap_closerecord", new QFilter("org", "=", init.getLong("org.id")).toArray()));
        // The undo also removes the org's close record and all its balance rows.
        assertEquals(0, balances("IPC-E3").length);
    }

    @Test
    public void e4ThePeriodClosesOnceItsAccountsAreClosedAndReopens() {
        initSet("1", "IPC-E4");
        openingBill("ap_finapbill", "IPC-E4-FIN", "IPC-E4", 300);
        onList("ap_init", "submit", "IPC-E4", null);

        // Before close account has run, closeperiod fails with an error message.
        OperationResult notClosed = onList("ap_init", "closeperiod", "IPC-E4", null);
        // Close account runs on the ap_closeaccount list with 31 January 2026 as the close date.
        OperationResult accounts = onList("ap_closeaccount", "closeaccount", "IPC-E4", "2026-01-31");
        OperationResult closed = onList("ap_init", "closeperiod", "IPC-E4", null);
        // Init and balances are read right away, before anticloseinit and anticloseperiod change
        // them again.
        DynamicObject closedInit = init("IPC-E4");
        DynamicObject[] closedBalances = balances("IPC-E4");
        OperationResult undoRefused = onList("ap_init", "anticloseinit", "IPC-E4", null);
        OperationResult reopened = onList("ap_init", "anticloseperiod", "IPC-E4", null);

        assertTrue(notClosed.getAllErrorInfo().get(0).getMessage().contains("未完成关账"));
        assertTrue(accounts.isSuccess());
        assertTrue(closed.isSuccess());
        // Closing January moves the current period to February, starting on 1 February.
        assertEquals("IPC-202602", closedInit.getDynamicObject("curperiod").getString("number"));
        assertEquals(Values.parseDate("2026-02-01"), closedInit.getDate("currentdate"));
        // Index 1 is January's row, since the rows are ordered by stopdate.
        DynamicObject january = closedBalances[1];
        assertEquals(Values.parseDate("2026-01-01"), january.getDate("startdate"));
        // The opening 300 appears as January's periodfinamt and its closing finbalance, while
        // January itself added no finamt.
        assertEquals(0, new BigDecimal(300).compareTo(january.getBigDecimal("periodfinamt")));
        assertEquals(0, BigDecimal.ZERO.compareTo(january.getBigDecimal("finamt")));
        assertEquals(0, new BigDecimal(300).compareTo(january.getBigDecimal("finbalance")));
        // Once a period is closed, undoing the initialisation is refused with an error message.
        assertTrue(undoRefused.getAllErrorOrValidateInfo().get(0).getMessage().contains("已经关账，不能反初始化"));
        assertTrue(reopened.isSuccess());
        assertEquals("IPC-202601", init("IPC-E4").getDynamicObject("curperiod").getString("number"));
        // Reopening returns the current period to January, removes January's balance row and drops
        // the 31 January close record.
        assertEquals(1, balances("IPC-E4").length);
        assertFalse(QueryServiceHelper.exists("ap_closerecord", new QFilter[]{new QFilter("org.number", "=", "IPC-E4"),
                new QFilter("closedate", "=", Values.parseDate("2026-01-31"))}));
    }
}
