/*
 * Fills the source-bill id and source-entry id columns of payable bill detail entries from older
 * source fields that are read as strings. getQueryFilter limits bills to those whose
 * fsourcebilltype is not a single space. upgrade then selects those bills' extension rows whose
 * fsrcbillid is still 0 and joins each to its detail entry. It parses the two source values and
 * writes them back in batches through execute.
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

/**
 * 应付-处理上游单据内码
 */
public class FinApNewSrcIdFieldUpgradeHandle extends AbstractUpgradeHandle {

    @Override
    public String getQueryFilter() {
        return " fsourcebilltype != ' ' ";
    }

    @Override
    protected void upgrade(List<Long> billIds) {
        String qrySql = "select a.fentryid fentryid,b.fsourcebillid fsourcebillid,b.fsourcebillentryid fsourcebillentryid from t_ap_finapbilldetailentry_e a left join t_ap_finapbilldetailentry b on a.fentryid = b.fentryid where a.fsrcbillid = 0 and a.fid in (" + StringUtils.join(billIds.toArray(), ",") + ");";
        // 查询源单内码未升级的分录
        DataSet finApEntryDataSet = DB.queryDataSet("queryNeedUpgradeEntryData", DBRouteConst.AP, qrySql);
        // There are no entries left to upgrade in this batch of bills.
        if (!finApEntryDataSet.hasNext()) {
            return;
        }
        List<Object[]> updateParams = new ArrayList<>(billIds.size());
        for (Row finApEntry : finApEntryDataSet){
            // A row is skipped only when both source values are empty. If just one is empty, that
            // value becomes 0 and the row is still updated.
            if(ObjectUtils.isEmpty(finApEntry.getString("fsourcebillid")) && ObjectUtils.isEmpty(finApEntry.getString("fsourcebillentryid"))){
                // 此分录行来源字段为空，跳过
                continue;
            }
            Object[] params = new Object[3];
            // A value that does not parse as a long, such as null or text, becomes 0 instead of
            // stopping the batch.
            try {
                params[0] = Long.parseLong(finApEntry.getString("fsourcebillid"));
            }catch (Exception e){
                params[0] = 0L;
            }
            try {
                params[1] = Long.parseLong(finApEntry.getString("fsourcebillentryid"));
            }catch (Exception e){
                params[1] = 0L;
            }
            params[2] = finApEntry.getLong("fentryid");
            updateParams.add(params);
            // The list is flushed once it holds more than UPGRADE_ENTRY_NUMBER rows. execute
            // clears the list, so the count restarts and any remainder is flushed after the loop.
            if(updateParams.size() > UPGRADE_ENTRY_NUMBER){
                execute(updateParams);
            }
        }
        if(!updateParams.isEmpty()){
            execute(updateParams);
        }
    }

    /**
     * Runs one batch update keyed by fentryid, then empties the list it was given. The caller
     * depends on that clearing for its chunk counting.
     */
    private void execute(List<Object[]> updateParams){
        String updateSql = "update t_ap_finapbilldetailentry_e set fsrcbillid = ? , fsrcbillentryid = ? where fentryid = ? ";
        if(updateParams.size() > 0){
            DB.executeBatch(DBRouteConst.AP, updateSql, updateParams);
            updateParams.clear();
        }
    }
}
