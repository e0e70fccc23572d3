/*
 * Batch handle that sets fclosestatus to 'B' on every entry row of each bill id it receives. It
 * also gives its base class a date column name and a bill-status filter text.
 */
package kd.fi.ap.mservice.upgrade;

import java.util.ArrayList;
import java.util.List;

import kd.bos.db.DB;
import kd.fi.arapcommon.consts.DBRouteConst;
import kd.fi.arapcommon.service.upgrade.AbstractUpgradeHandle;

public class ApplyBillRowCloseStatusUpgradeHandle  extends AbstractUpgradeHandle {

    @Override
    protected void upgrade(List<Long> billIds) {
        // Builds one single-element array per bill id, matching the statement's one placeholder.
        List<Object[]> updateParams = new ArrayList<>(billIds.size());
        for (Long billId : billIds) {
            Object[] params = new Object[1];
            params[0] = billId;
            updateParams.add(params);
        }
        String updateSql1 = "update t_ap_applypaybillentry set fclosestatus = 'B' where fid = ?;";
        // Skips the database call when the base class passes an empty id list.
        if (updateParams.size() > 0) {
            DB.executeBatch(DBRouteConst.AP, updateSql1, updateParams);
        }
    }

    @Override
    public String getDateFieldName() {
        return "fapplydate";
    }

    public String getQueryFilter() {
        return "fbillstatus = 'D'";
    }
}
