// Stand-in for the accounting platform (fi/ai, DAP): the vouchers it makes from bills, tracked per bill in ai_daptracker
package kd.fi.ai.stub;

import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.exception.KDBizException;
import kd.bos.ext.fi.ai.Voucher;
import kd.bos.host.CodeRules;
import kd.bos.host.Store;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

public final class DapTracker {
    private static final String TRACKER = "ai_daptracker";
    /** the bill date a voucher's period is taken from, the first the entity has */
    private static final String[] DATES = {"bookdate", "bizdate", "settledate", "verifydate", "applydate", "issuedate"};

    private DapTracker() {
    }

    /**
     * makes one voucher of the bills and tracks it for each (org, period of the bill's date, book type by number); a request id
     * also leaves the bills in AP's task collaboration rows until the request is synced or rolled back
     */
    public static Map<Long, Voucher> create(String entity, List<Long> billIds, String bookType, String requestId) {
        Voucher voucher = new Voucher(Store.get().nextId(), CodeRules.next("ai_voucher"));
        Object billType = entityObject(entity);
        Object book = bookType == null ? null : idOf("bd_accountbookstype", bookType);
        Map<Long, Voucher> billToVch = new LinkedHashMap<>();
        List<DynamicObject> rows = new ArrayList<>();
        for (DynamicObject bill : BusinessDataServiceHelper.load(entity, "id", new QFilter[]{new QFilter("id", "in", billIds)})) {
            DynamicObject row = BusinessDataServiceHelper.newDynamicObject(TRACKER);
            row.set("billtype", billType);
            row.set("booktype", book);
            row.set("org", bill.containsProperty("org") ? bill.get("org") : null);
            row.set("period", period(bill));
            row.set("sourcebillid", bill.getLong("id"));
            row.set("voucherid", voucher.getId());
            row.set("voucherno", voucher.getVoucherNo());
            rows.add(row);
            billToVch.put(bill.getLong("id"), voucher);
            if (requestId != null) {
                DB.execute(DBRoute.of("ap"), "insert into t_ap_taskcollaborate(fid, fbillid, frequestid) values (?, ?, ?)",
                        new Object[]{Store.get().nextId(), bill.getLong("id"), requestId});
            }
        }
        SaveServiceHelper.save(rows.toArray(new DynamicObject[0]));
        return billToVch;
    }

    /** the vouchers made of the bills, which are deleted: they are no longer tracked; a bill without one is refused */
    public static Map<Long, Voucher> delete(String entity, List<Long> billIds) {
        QFilter[] filters = {new QFilter("billtype.number", "=", entity), new QFilter("sourcebillid", "in", billIds)};
        Map<Long, Voucher> billToVch = new LinkedHashMap<>();
        for (DynamicObject row : BusinessDataServiceHelper.load(TRACKER, "sourcebillid,voucherid,voucherno", filters)) {
            billToVch.put(row.getLong("sourcebillid"), new Voucher(row.getLong("voucherid"), row.getString("voucherno")));
        }
        for (Long billId : billIds) {
            if (!billToVch.containsKey(billId)) {
                throw new KDBizException("The bill " + billId + " of " + entity + " has no voucher to delete.");
            }
        }
        DeleteServiceHelper.delete(TRACKER, filters);
        return billToVch;
    }

    /** the platform's entity object of the entity number (made when the first voucher of the entity is tracked) */
    private static Object entityObject(String entity) {
        DynamicObject[] found = BusinessDataServiceHelper.load("bos_entityobject", "id", new QFilter[]{new QFilter("number", "=", entity)});
        if (found.length > 0) {
            return found[0].getPkValue();
        }
        DynamicObject object = BusinessDataServiceHelper.newDynamicObject("bos_entityobject");
        object.set("number", entity);
        object.set("name", entity);
        SaveServiceHelper.save(new DynamicObject[]{object});
        return object.getPkValue();
    }

    private static Object idOf(String entity, String number) {
        DynamicObject[] found = BusinessDataServiceHelper.load(entity, "id", new QFilter[]{new QFilter("number", "=", number)});
        if (found.length == 0) {
            throw new KDBizException(entity + " '" + number + "' does not exist");
        }
        return found[0].getPkValue();
    }

    /** the period whose dates hold the bill's date */
    private static Object period(DynamicObject bill) {
        Date date = null;
        for (int i = 0; date == null && i < DATES.length; i++) {
            date = bill.containsProperty(DATES[i]) ? bill.getDate(DATES[i]) : null;
        }
        if (date == null) {
            return null;
        }
        DynamicObject[] periods = BusinessDataServiceHelper.load("bd_period", "id", new QFilter[]{
                new QFilter("begindate", "<=", date), new QFilter("enddate", ">=", date)});
        return periods.length == 0 ? null : periods[0].getPkValue();
    }
}
