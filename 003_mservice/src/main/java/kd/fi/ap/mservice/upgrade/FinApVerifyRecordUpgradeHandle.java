/*
 * Upgrade handler that, for a batch of verify record ids passed to upgrade, copies fcreatetime
 * into fverifydate wherever the verify date is empty. Updates are queued as date/id pairs and
 * written through executeBatch, which clears the list so it can refill. getDateFieldName names
 * fcreatetime as the date field for the AbstractUpgradeHandle base.
 */
package kd.fi.ap.mservice.upgrade;

import java.util.ArrayList;
import java.util.List;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.fi.arapcommon.consts.DBRouteConst;
import kd.fi.arapcommon.service.upgrade.AbstractUpgradeHandle;

public class FinApVerifyRecordUpgradeHandle extends AbstractUpgradeHandle {

	protected void upgrade(List<Long> billIds) {
		// The ids are joined straight into the IN list text, so billIds must hold only numeric
		// values.
		String queryEntrySql = "select fid,fverifydate,fcreatetime from t_ap_verifyrecord where fid in (" + StringUtils.join(billIds.toArray(), ",") + ")";
		DataSet verifyRecordDataSet = DB.queryDataSet("query_ap_verify", DBRouteConst.AP, queryEntrySql);
        List<Object[]> params = new ArrayList<>(1024);
        for (Row verifyRecordRow : verifyRecordDataSet) {
        	if(ObjectUtils.isEmpty(verifyRecordRow.getDate("fverifydate"))) {
	            Object[] param = {verifyRecordRow.getDate("fcreatetime"),verifyRecordRow.getLong("fid")};
	            params.add(param);
	            if(params.size() > UPGRADE_ENTRY_NUMBER){
	                executeBatch(params);
	            }
        	}
        }
        if(!params.isEmpty()){
            executeBatch(params);
        }
	}
	
	@Override
	public String getDateFieldName() {
	    return "fcreatetime";
	}
	
	 /**
     * 批量更新核销日期后清空参数列表
     * @param params 参数
     */
    private void executeBatch(List<Object[]> params) {
        String updateSql = "update t_ap_verifyrecord set fverifydate = ? where fid = ?;";
        DB.executeBatch(DBRouteConst.AP, updateSql, params);
        params.clear();
    }
}
