// Stand-in for the cost-accounting application (fi/cal): cost business services (estimate delete, purchase write-off)
package kd.fi.cal.stub;

import java.util.Collection;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

public class CalBizService {
    private static final String PURWRITEOFF = "PURWRITEOFF";

    /** runs a cost-accounting business flow on bills: PURWRITEOFF on AP verify records, COSTESTIMATEDELETE on estimated AP bills */
    public Object doService(String bizType, Object param, Object bills) {
        if ("COSTESTIMATEDELETE".equals(bizType)) {
            // the bills' cost estimate bills in saved state are deleted
            CostEstimateBills.delete((DynamicObject[]) bills);
            return null;
        }
        if (!PURWRITEOFF.equals(bizType)) {
            throw new IllegalArgumentException("No cost-accounting business type " + bizType);
        }
        writeOff((DynamicObject[]) bills);
        return null;
    }

    /** runs a cost-accounting business flow on ids of an entity: PURWRITEOFF on verify record ids */
    public Object doService(String bizType, Object param, Object ids, String entity) {
        if (!PURWRITEOFF.equals(bizType)) {
            throw new IllegalArgumentException("No cost-accounting business type " + bizType);
        }
        writeOff(BusinessDataServiceHelper.load(entity, "id,org,billid,billtype,verifyqty,verifyamount",
                new QFilter[]{new QFilter("id", "in", (Collection<?>) ids)}));
        return null;
    }

    /** each verify record becomes a write-off row of the cost record of its in-stock bill (made when missing) */
    private static void writeOff(DynamicObject[] verifyRecords) {
        for (DynamicObject record : verifyRecords) {
            DynamicObject costRecord = BusinessDataServiceHelper.loadSingle("cal_costrecord_subentity",
                    "id,bizbillid,bizentityobject,calorg,costaccount,ischargeoff,entry.writeoffid,entry.writeoffqty,entry.writeoffamount",
                    new QFilter[]{new QFilter("bizbillid", "=", record.getLong("billid")), new QFilter("ischargeoff", "=", Boolean.FALSE)});
            if (costRecord == null) {
                costRecord = BusinessDataServiceHelper.newDynamicObject("cal_costrecord_subentity");
                costRecord.set("bizbillid", record.getLong("billid"));
                costRecord.set("bizentityobject", idOf("bos_entityobject", new QFilter("number", "=", record.getString("billtype"))));
                costRecord.set("calorg", record.get("org"));
                costRecord.set("costaccount", idOf("cal_bd_costaccount", new QFilter("calorg", "=", record.getLong("org.id"))
                        .and(new QFilter("ismainaccount", "=", Boolean.TRUE))));
            }
            DynamicObject row = costRecord.getDynamicObjectCollection("entry").addNew();
            row.set("writeoffid", record.getPkValue());
            row.set("writeoffqty", record.getBigDecimal("verifyqty"));
            row.set("writeoffamount", record.getBigDecimal("verifyamount"));
            SaveServiceHelper.save(new DynamicObject[]{costRecord});
        }
    }

    private static Object idOf(String entity, QFilter filter) {
        DynamicObject found = QueryServiceHelper.queryOne(entity, "id", filter.toArray());
        return found == null ? null : found.get("id");
    }
}
