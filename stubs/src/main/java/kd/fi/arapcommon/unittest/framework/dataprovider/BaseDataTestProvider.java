// Stand-in for the AR/AP common module: base data of the unit-test scenes, found by number or made on first use
package kd.fi.arapcommon.unittest.framework.dataprovider;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

public final class BaseDataTestProvider {
    private BaseDataTestProvider() {
    }

    /** initialised org that settles by payment plan rows */
    public static DynamicObject getPlanInitOrg() {
        return initOrg("UNITTESTORG-0001", "单元测试专用组织-计划行(应收应付专用)", "2");
    }

    /** initialised org that settles by material (detail) rows */
    public static DynamicObject getDetailInitOrg() {
        return initOrg("UNITTESTORG-0002", "单元测试专用组织-物料行(应收应付专用)", "1");
    }

    public static DynamicObject getUnInitOrg2() {
        return initSetOrg("UNITTESTORG-0004", "单元测试专用组织-初始化专用1(应收应付专用)");
    }

    public static DynamicObject getUnInitOrg3() {
        return initSetOrg("UNITTESTORG-0005", "单元测试专用组织-初始化专用2(应收应付专用)");
    }

    public static DynamicObject getCurrencyCNY() {
        return getOrCreate("bd_currency", "CNY", "name", "人民币", "amtprecision", 2, "priceprecision", 2);
    }

    public static DynamicObject getCurrencyUSD() {
        return getOrCreate("bd_currency", "USD", "name", "美元", "amtprecision", 2, "priceprecision", 2);
    }

    public static DynamicObject getExtrateTable() {
        return getOrCreate("bd_exratetable", "arap-unittest-exratetable", "name", "单元测试汇率表");
    }

    /** the runtime supplier; the test tenant also has another ordinary supplier */
    public static DynamicObject getSupplier() {
        partner("bd_supplier", "arap-unittest-other-supplier", "单元测试供应商2", null);
        return partner("bd_supplier", "arap-unittest-runtime-supplier", "单元测试供应商", null);
    }

    /** supplier that is an internal company of the group */
    public static DynamicObject getCoordinationSupplier() {
        return partner("bd_supplier", "arap-unittest-coord-supplier", "单元测试协同供应商", getDetailInitOrg());
    }

    public static DynamicObject getCoordinationCustomer() {
        return partner("bd_customer", "arap-unittest-coord-customer", "单元测试协同客户", getDetailInitOrg());
    }

    static DynamicObject getCustomer() {
        return partner("bd_customer", "arap-unittest-runtime-customer", "单元测试客户", null);
    }

    static DynamicObject getUnit() {
        return getOrCreate("bd_measureunits", "arap-unittest-unit", "name", "个", "precision", 2);
    }

    static DynamicObject getMaterial() {
        return getOrCreate("bd_material", "arap-unittest-material", "name", "单元测试物料", "baseunit", getUnit(),
                "modelnum", "UT-01");
    }

    /** the current month; the periods of the following year are made with it */
    public static DynamicObject getPeriod() {
        DynamicObject type = getOrCreate("bd_period_type", "arap-unittest-periodtype", "name", "单元测试期间类型");
        Calendar month = Calendar.getInstance();
        month.setTime(Bills.today());
        month.set(Calendar.DAY_OF_MONTH, 1);
        DynamicObject current = null;
        for (int i = 0; i <= 12; i++) {
            Date begin = month.getTime();
            month.add(Calendar.MONTH, 1);
            Calendar end = (Calendar) month.clone();
            end.add(Calendar.DAY_OF_MONTH, -1);
            String number = "UT" + new SimpleDateFormat("yyyyMM").format(begin);
            DynamicObject period = getOrCreate("bd_period", number, "name", number, "periodtype", type,
                    "begindate", begin, "enddate", end.getTime(), "isadjustperiod", Boolean.FALSE);
            current = current == null ? period : current;
        }
        return current;
    }

    /** the record of that number, made with these field values when missing */
    static DynamicObject getOrCreate(String entity, String number, Object... fieldValues) {
        DynamicObject o = BusinessDataServiceHelper.loadSingle(entity, "id", new QFilter[]{new QFilter("number", "=", number)});
        if (o == null) {
            o = BusinessDataServiceHelper.newDynamicObject(entity);
            o.set("number", number);
            for (int i = 0; i < fieldValues.length; i += 2) {
                o.set((String) fieldValues[i], fieldValues[i + 1]);
            }
            SaveServiceHelper.save(new DynamicObject[]{o});
        }
        return o;
    }

    private static DynamicObject org(String number, String name) {
        return getOrCreate("bos_org", number, "name", name, "status", "C", "enable", "1");
    }

    /** an org for initialisation tests, whose initialisation the scene's user may finish (permission of ap_init) */
    private static DynamicObject initSetOrg(String number, String name) {
        DynamicObject org = org(number, name);
        QFilter granted = new QFilter("org", "=", org.getPkValue()).and(new QFilter("entity", "=", "ap_init"));
        if (!QueryServiceHelper.exists("bos_funcpermission", granted.toArray())) {
            DynamicObject permission = BusinessDataServiceHelper.newDynamicObject("bos_funcpermission");
            permission.set("user", RequestContext.get().getCurrUserId());
            permission.set("org", org);
            permission.set("app", "ap");
            permission.set("entity", "ap_init");
            permission.set("permitem", "4730fc9f000005ae");
            SaveServiceHelper.save(new DynamicObject[]{permission});
        }
        return org;
    }

    private static DynamicObject partner(String entity, String number, String name, DynamicObject company) {
        DynamicObject o = getOrCreate(entity, number, "name", name, "enable", "1", "internal_company", company);
        if (o.getLong("masterid") == 0L) {
            o.set("masterid", o.getPkValue());
            SaveServiceHelper.save(new DynamicObject[]{o});
        }
        return o;
    }

    /** an org whose payables are initialised (finished) in the current period */
    private static DynamicObject initOrg(String number, String name, String settleModel) {
        DynamicObject org = org(number, name);
        if (!QueryServiceHelper.exists("ap_init", new QFilter[]{new QFilter("org", "=", org.getPkValue())})) {
            DynamicObject period = getPeriod();
            DynamicObject init = BusinessDataServiceHelper.newDynamicObject("ap_init");
            init.set("org", org);
            init.set("isfinishinit", Boolean.TRUE);
            init.set("standardcurrency", getCurrencyCNY());
            init.set("exratetable", getExtrateTable());
            init.set("periodtype", period.get("periodtype"));
            init.set("settlemodel", settleModel);
            Bills.set(init, period, "startperiod", "curperiod");
            Bills.set(init, period.getDate("begindate"), "startdate", "currentdate");
            SaveServiceHelper.save(new DynamicObject[]{init});
        }
        return org;
    }
}
