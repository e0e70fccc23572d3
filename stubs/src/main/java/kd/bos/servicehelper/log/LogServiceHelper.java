// Stand-in for the Cosmic platform: the application operation log (table t_bas_applog)
package kd.bos.servicehelper.log;

import kd.bos.context.RequestContext;
import kd.bos.host.Store;
import kd.bos.log.api.AppLogInfo;

public final class LogServiceHelper {
    private LogServiceHelper() {
    }

    public static void addLog(AppLogInfo info) {
        Store.get().execute("INSERT INTO t_bas_applog (fid, fbizappid, fbizobjid, fopname, fopdescription, fuserid, forgid, fopdate)"
                        + " VALUES (?, ?, ?, ?, ?, ?, ?, ?)", Store.get().nextId(), info.getBizAppID(), info.getBizObjID(),
                info.getOpName(), info.getOpDescription(), RequestContext.get().getCurrUserId(), RequestContext.get().getOrgId(),
                new java.util.Date());
    }
}
