/*
 * Copies business date values onto the fsrcbizdate column of business payable bills for one batch
 * of bill ids. Each query row supplies a date and a fid, and the update writes that date to every
 * bill whose fsourcebillid equals that fid. The first pass pushes the selected bills' own fbizdate
 * to the bills sourced from them. The second pass reads the bills sourced from the selected ones,
 * takes their fsrcbizdate as the date, and pushes it one level further down the same way.
 */
package kd.fi.ap.mservice.upgrade;

import java.util.ArrayList;
import java.util.List;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.orm.query.QFilter;
import kd.fi.arapcommon.consts.DBRouteConst;
import kd.fi.arapcommon.service.upgrade.AbstractUpgradeHandle;

public class BusApSrcBizDateUpgradeHandle extends AbstractUpgradeHandle {


	@Override
	protected void upgrade(List<Long> billIds) {
	   //更新冲销单
        String qrySql = "select fid,fbizdate from t_ap_busbill where fid in ("+ StringUtils.join(billIds.toArray(), ",")+");" ;
        updateWoffSrcBizDate(billIds, qrySql);
        //更新被冲销单
        String qrySql1 = "select fid,fsrcbizdate as fbizdate from t_ap_busbill where fsourcebillid in ('"+StringUtils.join(billIds.toArray(), "','")+"');";
        updateWoffSrcBizDate(billIds, qrySql1);

    }

    private void updateWoffSrcBizDate(List<Long> billIds, String qrySql) {
        DataSet bizdateDatas = DB.queryDataSet(BusApSrcBizDateUpgradePlugin.class.getSimpleName(),new DBRoute("fi"), qrySql);
        List<Object[]> updateParams = new ArrayList<>(billIds.size());
        for(Row bizdateData : bizdateDatas){
            Object[] params = new Object[2];
            params[0] = bizdateData.getDate("fbizdate");
            // The fid is passed as a string because fsourcebillid is compared to it in the update.
            params[1] = bizdateData.getLong("fid").toString();
            updateParams.add(params);
        }
        String updateSql = "update t_ap_busbill set fsrcbizdate=? where fsourcebillid = ?;";
        // Skips the database call when the query returned no rows.
        if(updateParams.size() > 0){
            DB.executeBatch(DBRouteConst.AP, updateSql,updateParams);
        }
    }

    @Override
    public QFilter getQFilter() {
        // The filter handed to the base handle selects bills whose isadjust is '0'.
        return new QFilter("isadjust", "=", '0');
    }

}
