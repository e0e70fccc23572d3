// Stand-in for the AR/AP common module: operation log, saved as ap_oplog rows
package kd.fi.arapcommon.service.helper;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.arapcommon.service.log.OpLogInfo;

public final class OpLogServiceHelper {

    private OpLogServiceHelper() {
    }

    public static void addLog(OpLogInfo info) {
        save(info.getOpName(), info.getBillNo(), info.isIgnoreLogParam() ? info.getOpDescription()
                : info.getOpDescription() + " " + info.getObjJsonStr());
    }

    /** one row per bill; async is the caller's wish to log later, here it logs at once */
    public static void addLog(String opKey, DynamicObject[] bills, boolean async) {
        for (DynamicObject bill : bills) {
            save(opKey, bill.getString("billno"), bill.getDataEntityType().getName());
        }
    }

    /** one row per bill, describing the operation's param (scheme, match results ...) */
    public static void addLog(String opKey, Object param, DynamicObject[] bills, boolean async) {
        for (DynamicObject bill : bills) {
            save(opKey, bill.getString("billno"), String.valueOf(param));
        }
    }

    public static void addLog(String opKey, String description, List<Long> billIds, String entity) {
        save(opKey, entity + " " + billIds, description);
    }

    private static void save(String opName, String billNo, String description) {
        DynamicObject log = BusinessDataServiceHelper.newDynamicObject("ap_oplog");
        log.set("opname", opName);
        log.set("billno", billNo);
        log.set("opdescription", description);
        log.set("optime", new Date());
        List<DynamicObject> logs = new ArrayList<>(1);
        logs.add(log);
        SaveServiceHelper.save(logs.toArray(new DynamicObject[0]));
    }
}
