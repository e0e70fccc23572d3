/*
 * Batch handle that copies payable business bill amounts into the estimated no-tax amount columns
 * of journal rows created from those bills. queryBillIdSql picks the journal source ids of type
 * ap_busbill within the configured date range. upgrade then reads famount and flocalamt for each
 * bill in the batch. It writes those values to every journal row whose fsourcebillid matches.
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
import kd.fi.arapcommon.util.DateUtils;
import kd.fi.arapcommon.vo.UpgradeConfigEntryVO;

/**
 * 处理预估暂估金额以及本位币预估暂估金额
 * 
 */
public class ApJournalBusAmountNoTaxUpgradeHandle extends AbstractUpgradeHandle {

    @Override
    protected void upgrade(List<Long> billIds) {
        String sql = "select fid,famount,flocalamt from t_ap_busbill where fid in (" + StringUtils.join(billIds.toArray(), ",") + ");";
        DataSet busBills = DB.queryDataSet("ApJournalBusAmountNoTaxUpgradeHandle.QueryBusBill", DBRouteConst.AP, sql);
        List<Object[]> updateParams = new ArrayList<>(billIds.size());
        // Each parameter row follows the placeholder order: amount, local amount, bill id.
        for (Row busbill : busBills) {
            // 流水预估的不含税金额取主表的金额
            updateParams.add(new Object[] {busbill.getBigDecimal("famount"), busbill.getBigDecimal("flocalamt"), busbill.getLong("fid")});
        }
        // The batch is skipped when no bill rows were found.
        if (!ObjectUtils.isEmpty(updateParams)) {
            String updateSql = "update t_ap_journal set festimatednotaxamt = ?, flocalestimatednotaxamt = ? where fsourcebillid = ? ";
            DB.executeBatch(DBRouteConst.AP, updateSql, updateParams);
        }
    }

    @Override
    protected String queryBillIdSql(UpgradeConfigEntryVO entryVO) {
        // Dates are formatted as yyyy-MM-dd HH:mm:ss text literals and compared with the column
        // named by getDateFieldName. Aliasing fsourcebillid as fid makes the result column be
        // named fid.
        String beginDate = DateUtils.formatString(entryVO.getDataStartDate(), "yyyy-MM-dd HH:mm:ss");
        // 查询出满足条件的数据id
        String filterSql = "select fsourcebillid fid from " + entryVO.getTableName() + " where fsourcebilltype = 'ap_busbill' and "
                + this.getDateFieldName() + " >= '" + beginDate + "'";
        // An end bound is added only when one is set; otherwise the range has no upper limit.
        if (entryVO.getDataEndTime() != null) {
            String endDate = DateUtils.formatString(entryVO.getDataEndTime(), "yyyy-MM-dd HH:mm:ss");
            filterSql += (" and " + this.getDateFieldName() + " <= '" + endDate + "'");
        }
        return filterSql;
    }

}
