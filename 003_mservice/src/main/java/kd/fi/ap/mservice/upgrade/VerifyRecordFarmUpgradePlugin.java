/*
 * Runs before the upgrade SQL when AP is initialised and fills fverifyintercostamt on AP verify
 * records from the last 180 days. Records linked to finance payable bill details are split by the
 * bill's tax-deduction flag. Deductible ones copy the local verified amount on the header and the
 * verified amount on the entry; non-deductible ones copy flocalverifytaxamt on both. Records of
 * bill type im_purinbill copy fverifylocalamt on the header and fverifyamount on the entry. All
 * updates run in one required transaction that is rolled back on any error.
 */
package kd.fi.ap.mservice.upgrade;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.service.upgrade.IUpgradeService;
import kd.bos.service.upgrade.UpgradeResult;
import kd.bos.xdb.hint.HintCondition;
import kd.bos.xdb.hint.ShardingHintContext;
import kd.bos.xdb.sharding.sql.FilterType;
import kd.fi.arapcommon.helper.ArApHelper;
import kd.fi.arapcommon.util.DateUtils;

public class VerifyRecordFarmUpgradePlugin implements IUpgradeService{

    //升级的最大条数
    private static final int MAX_PROCESSNUMBER=10000;

    @Override
    public UpgradeResult beforeExecuteSqlWithResult(String ver, String iteration, String dbKey, String sqlFileName) {
        // Only AP initialisation is checked; AR state does not matter here.
        if (ArApHelper.queryApIsNotInit()) {// 未启用AP的无需升级
            Map<String, Object> resultMap = new HashMap<>(4);
            resultMap.put("info", "is not need Upgrade");
            resultMap.put("success", Boolean.TRUE);
            return new UpgradeResult(resultMap);
        }
        String log = "";
        // 出错时标记回滚，释放事务
        try (TXHandle txHandle = TX.required()) {
            try {
                upgradeVerifyRecords();
            } catch (Exception e) {
                // The exception is captured but not rethrown, so the rollback is marked and the
                // stack trace goes into the log.
                txHandle.markRollback();
                log = getStackTraceMessage(e);
            }
        }
        UpgradeResult upgradeResult = new UpgradeResult();
        // The result always reports success; errors are seen only through the log.
        upgradeResult.setSuccess(true);
        upgradeResult.setLog(log);
        return upgradeResult;
    }

    /**
     * 只针对于最近半年的核销记录进行升级
     */
    public void upgradeVerifyRecords() {
        // All later date comparisons use a strict '>', so records dated exactly on beginDate are
        // not included.
        Date beginDate = DateUtils.getNextDay(new Date(), -180);// 设置查询范围为半年
        // 获取财务单主表数据
        List<Object> finDeQueryArgs = new ArrayList<>(2);
        finDeQueryArgs.add(beginDate);
        // Only detail lines with a nonzero verified quantity are read, because these are the ones
        // that have verify records.
        String finSql = "select a.fid,b.fentryid,a.fistaxdeduction from t_ap_finapbill a,t_ap_finapbilldetailentry b where a.fid = b.fid and fbizdate > ? and b.fverifyquantity != 0";
        DataSet finDeductionSet = DB.queryDataSet("FinApTaxDeductionUpgradePlugin", new DBRoute("fi"), finSql, finDeQueryArgs.toArray());
        Set<Long> finDeductionIds = new HashSet<Long>(64);
        Set<Long> finDeductionEntryIds = new HashSet<Long>(64);
        Set<Long> finNoDeductionIds = new HashSet<Long>(64);
        Set<Long> finNODeductionEntryIds = new HashSet<Long>(64);
        for (Row finRow : finDeductionSet) {
            Long finId = finRow.getLong("fid");
            Long finEntryId = finRow.getLong("fentryid");
            String isTaxDeduction = finRow.getString("fistaxdeduction");
            // Any value other than "1", including null, is treated as non-deductible.
            if ("1".equals(isTaxDeduction)) {// 可抵扣财务单数据
                finDeductionIds.add(finId);
                finDeductionEntryIds.add(finEntryId);
                // The flush is driven by the entry-id count. The bill-id set can be much smaller,
                // because many entries share one bill: 10000 entries from 40 bills give 40 fids.
                if (finDeductionEntryIds.size() == MAX_PROCESSNUMBER) {
                    updateFinVr(finDeductionIds, finDeductionEntryIds, true);
                    // Both sets are cleared together so that the next batch pairs bills and
                    // entries from the same rows.
                    finDeductionIds.clear();
                    finDeductionEntryIds.clear();
                }
            } else {// 不可抵扣财务单数据
                finNoDeductionIds.add(finId);
                finNODeductionEntryIds.add(finEntryId);
                if (finNODeductionEntryIds.size() == MAX_PROCESSNUMBER) {
                    updateFinVr(finNoDeductionIds, finNODeductionEntryIds, false);
                    finNoDeductionIds.clear();
                    finNODeductionEntryIds.clear();
                }
            }
        }
        // 处理数据不足MAX_PROCESSNUMBER的可抵扣数据
        if (!finDeductionEntryIds.isEmpty()) {
            // Flushes the remaining deductible rows, fewer than MAX_PROCESSNUMBER.
            updateFinVr(finDeductionIds, finDeductionEntryIds, true);
        }
        // 处理数据不足MAX_PROCESSNUMBER的不可抵扣数据
        if (!finNODeductionEntryIds.isEmpty()) {
            // Flushes the remaining non-deductible rows, fewer than MAX_PROCESSNUMBER.
            updateFinVr(finNoDeductionIds, finNODeductionEntryIds, false);
        }

        // 获取暂估应付单主表数据
        List<Object> purQueryArgs = new ArrayList<>(2);
        purQueryArgs.add(beginDate);
        // Both following queries share these arguments, in placeholder order: the date, then the
        // bill type.
        purQueryArgs.add("im_purinbill");
        Set<Long> mainVrIds = new HashSet<Long>(64);
        String mainVrsql = "select fid from t_ap_verifyrecord where fverifydate > ? and fbilltype = ?";
        // Header records are matched on the header's own fbilltype.
        DataSet imMainVrs = DB.queryDataSet("ImpurVerifyDeductionUpgradePlugin", new DBRoute("fi"), mainVrsql, purQueryArgs.toArray());
        for (Row mainRow : imMainVrs) {
            mainVrIds.add(mainRow.getLong("fid"));
            // Header ids are flushed in batches of MAX_PROCESSNUMBER, with the remainder handled
            // after the loop.
            if (mainVrIds.size() == MAX_PROCESSNUMBER) {
                updatePurVr(mainVrIds, true);
                mainVrIds.clear();
            }
        }
        if (!mainVrIds.isEmpty()) {
            updatePurVr(mainVrIds, true);
        }
        // 获取暂估应付单子表数据
        String asstVrSql = "select b.fentryid from t_ap_verifyrecord a,t_ap_verifyrecordentry b where a.fid = b.fid and a.fverifydate > ? and b.fbilltype = ?";
        // Entry rows are matched on the entry's fbilltype and dated by their header's fverifydate.
        DataSet imAsstVrs = DB.queryDataSet("ImpurVerifyDeductionUpgradePlugin", new DBRoute("fi"), asstVrSql, purQueryArgs.toArray());
        Set<Long> asstVrIds = new HashSet<Long>(64);
        for (Row asstRow : imAsstVrs) {
            asstVrIds.add(asstRow.getLong("fentryid"));
            // Entry ids are flushed in batches of MAX_PROCESSNUMBER, just like the header ids.
            if (asstVrIds.size() == MAX_PROCESSNUMBER) {
                updatePurVr(asstVrIds, false);
                asstVrIds.clear();
            }
        }
        if (!asstVrIds.isEmpty()) {
            updatePurVr(asstVrIds, false);
        }
    }


    /**
     * 更新暂估应付单
     * @param ids
     * @param isMain
     */
    private void updatePurVr(Set<Long> ids ,boolean isMain){
        //如果没有单据id，就不更新
        if (ids.size() == 0){
            // This guard returns early for empty input, even though callers already check for it.
            return;
        }
        // Each id becomes one single-parameter row, so executeBatch runs the update once per id.
        List<Object[]> updateFinBillParams = new ArrayList<>(ids.size());
        for (Long id : ids){
            Object[] param = new Object[1];
            param[0] = id;
            updateFinBillParams.add(param);
        }
        String updateSql="";
        if (isMain){
            // The sharding hint on fid covers only the ids in this batch and lasts only for this
            // try block.
            try (ShardingHintContext ctx = ShardingHintContext.createAndSet("t_ap_verifyrecord",
                        new HintCondition[]{
                                new HintCondition("fid", FilterType.in_range, ids)})) {
                // Header rows take their value from fverifylocalamt.
                updateSql="update t_ap_verifyrecord set fverifyintercostamt=fverifylocalamt where fid = ?";
                DB.executeBatch(new DBRoute("fi"),updateSql, updateFinBillParams);
            }
        }else {
            try (ShardingHintContext ctx = ShardingHintContext.createAndSet("t_ap_verifyrecordentry",
                        new HintCondition[]{
                                new HintCondition("fentryid", FilterType.in_range, ids)})) {
                // Entry rows take their value from fverifyamount, keyed by fentryid.
                updateSql="update t_ap_verifyrecordentry set fverifyintercostamt=fverifyamount where fentryid = ?";
                DB.executeBatch(new DBRoute("fi"), updateSql, updateFinBillParams);
            }
        }
    }


    /**
     * 更新应付云核销表
     * @param finDeductionIds
     * @param finDeductionEntryIds
     * @param isDeduction 是否为可抵扣
     */
    public void updateFinVr(Set<Long> finDeductionIds, Set<Long> finDeductionEntryIds, boolean isDeduction) {
        // Nothing is updated unless both bills and entries are present.
        if (finDeductionIds.size() == 0 || finDeductionEntryIds.size()==0){
            return;
        }
        // The ids are inlined into the SQL text, so a single statement can carry up to
        // MAX_PROCESSNUMBER entry ids.
        Object[] ids = finDeductionIds.toArray();
        Object[] entryIds = finDeductionEntryIds.toArray();
        String updateSql = "";
        String updateEntrySql = "";

        // 更新主表数据
        try (ShardingHintContext ctx = ShardingHintContext.createAndSet("t_ap_verifyrecord",
                    new HintCondition[]{
                            new HintCondition("fbillid", FilterType.in_range, ids)})) {

            // A row qualifies when its fbillid is in the bill set and its fbillentryid is in the
            // entry set; each condition is checked on its own.
            if (isDeduction) {// 可抵扣
                updateSql = new StringBuilder()
                        .append("update t_ap_verifyrecord set fverifyintercostamt=fverifylocalamt where fbillid in(")
                        .append(StringUtils.join(ids, ','))
                        .append(')')
                        .append("and fbillentryid in(")
                        .append(StringUtils.join(entryIds, ','))
                        .append(')')
                        .toString();
            } else {// 不可抵扣
                // Non-deductible header rows take their value from flocalverifytaxamt instead of
                // fverifylocalamt.
                updateSql = new StringBuilder()
                        .append("update t_ap_verifyrecord set fverifyintercostamt=flocalverifytaxamt where  fbillid in(")
                        .append(StringUtils.join(ids, ','))
                        .append(')')
                        .append("and fbillentryid in(")
                        .append(StringUtils.join(entryIds, ','))
                        .append(')')
                        .toString();
            }
            // This runs as a single statement with no parameters, because every value is already
            // in the text.
            DB.execute(new DBRoute("fi"), updateSql);
        }

        // 更新子表数据
        try (ShardingHintContext ctx1 = ShardingHintContext.createAndSet("t_ap_verifyrecordentry",
                    new HintCondition[]{
                            new HintCondition("fbillid", FilterType.in_range, ids)})) {
            // Deductible entry rows copy fverifyamount, matching the purchase-in entry update.
            if (isDeduction) {// 可抵扣
                updateEntrySql = new StringBuilder()
                        .append("update t_ap_verifyrecordentry set fverifyintercostamt=fverifyamount where fbillid in(")
                        .append(StringUtils.join(ids, ','))
                        .append(')')
                        .append("and fbillentryid in(")
                        .append(StringUtils.join(entryIds, ','))
                        .append(')')
                        .toString();
            } else {// 不可抵扣
                // Non-deductible entry rows copy flocalverifytaxamt, as the header update does.
                updateEntrySql = new StringBuilder()
                        .append("update t_ap_verifyrecordentry set fverifyintercostamt=flocalverifytaxamt where fbillid in(")
                        .append(StringUtils.join(ids, ','))
                        .append(')')
                        .append("and fbillentryid in(")
                        .append(StringUtils.join(entryIds, ','))
                        .append(')')
                        .toString();
            }
            DB.execute(new DBRoute("fi"), updateEntrySql);
        }
    }

    /**
     * Delegates to the shared helper so that the log text has the same format as the other upgrade
     * plugins.
     */
    public String getStackTraceMessage(Exception e) {
       return ArApHelper.getStackTraceMessage(e);
    }
}
