// Stand-in for the AR/AP common module: write-back of written-off (red) payable bills to their source bills
package kd.fi.arapcommon.helper;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.arapcommon.service.bus.WoffHelper;
import kd.fi.arapcommon.service.helper.BusBillServiceHelper;

public final class WriteOffBillWriteBackHelper {
    private static final String BUS = "ap_busbill";

    private WriteOffBillWriteBackHelper() {
    }

    /**
     * after a written-off (冲销) bill was saved: its source bill, when it was made from business bills, takes back the
     * write-off (冲回) of those (its write-off business bills go); other bills have nothing to write back
     */
    public static void writeBackForSave(DynamicObject[] bills, boolean flag) {
        DynamicObject[] sources = sourcesFromBusBills(bills);
        if (sources.length > 0) {
            BusBillServiceHelper.getInstance().deleteWriteOff(sources, BUS);
        }
    }

    /**
     * before a written-off bill is unaudited (reversal taken back): its source writes its business bills off again, as its
     * audit did (setting newWoffService: "true" whole bills, "null" none)
     */
    public static void writeBackForUnAudit(DynamicObject[] bills, boolean flag) {
        String woff = WoffHelper.newWoffService();
        DynamicObject[] sources = "null".equalsIgnoreCase(woff) ? new DynamicObject[0] : sourcesFromBusBills(bills);
        if (sources.length > 0) {
            BusBillServiceHelper.getInstance().writeOff(sources, BUS, "true".equalsIgnoreCase(woff));
        }
    }

    /** the source bills of the written-off bills that were made from business bills */
    private static DynamicObject[] sourcesFromBusBills(DynamicObject[] bills) {
        List<Long> srcIds = new ArrayList<>();
        for (DynamicObject bill : bills) {
            if (bill.getBoolean("iswrittenoff") && bill.getLong("sourcebillid") != 0L) {
                srcIds.add(bill.getLong("sourcebillid"));
            }
        }
        if (srcIds.isEmpty()) {
            return new DynamicObject[0];
        }
        return BusinessDataServiceHelper.load("ap_finapbill", "id,bizdate,sourcebilltype,detailentry.id,detailentry.quantity,"
                + "detailentry.e_sourcebillid,detailentry.e_sourcebillentryid", new QFilter[]{new QFilter("id", "in", srcIds),
                new QFilter("sourcebilltype", "=", BUS)});
    }
}
