/*
 * Fills fallocatedamt and funallocatedamt on financial payable detail entries whose two values
 * currently sum to zero. For each bill-id batch from the base handle, entry ids are gathered in
 * chunks of UPGRADE_ENTRY_NUMBER and passed to batchUpgrade. That method reads each entry's
 * fisallocate, fintercostamt and famountbase, sums fshareamount from t_cal_feerecordentry on the
 * CAL route for some entries, and picks one of four formulas per entry. Each chunk is written in
 * its own new transaction, so a failed chunk rolls back and is logged while later chunks still
 * run.
 */
package kd.fi.ap.mservice.upgrade;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.fi.arapcommon.consts.DBRouteConst;
import kd.fi.arapcommon.service.upgrade.AbstractUpgradeHandle;

public class FinApAllocatedFieldUpgradeHandle extends AbstractUpgradeHandle {

    private final Log logger = LogFactory.getLog(FinApAllocatedFieldUpgradeHandle.class);

    @Override
    protected void upgrade(List<Long> billIds){

        String selectFinEntryIdSql = "select fentryid from t_ap_finapbilldetailentry where fid in (" +
                StringUtils.join(billIds.toArray(), ",") + ")";
        DataSet finEntryIdSet = DB.queryDataSet("selectFinEntryIdSql", DBRouteConst.AP, selectFinEntryIdSql);
        Set<Long> entryIdSet = new HashSet<>(1024);
        for (Row row: finEntryIdSet) {
            Long entryId = row.getLong("fentryid");
            entryIdSet.add(entryId);
            // UPGRADE_ENTRY_NUMBER comes from AbstractUpgradeHandle; reaching it flushes the chunk
            // and clears the set, and the remainder is flushed after the loop.
            if (entryIdSet.size() == UPGRADE_ENTRY_NUMBER) {
                batchUpgrade(entryIdSet);
                entryIdSet.clear();
            }
        }
        if (entryIdSet.size() > 0) {
            batchUpgrade(entryIdSet);
        }
    }

    /**
     * Only rows returned by the query below get a parameter row, so entry ids in the chunk that
     * fail the join or the sum condition are left untouched.
     */
    private void batchUpgrade(Set<Long> entryIdSet) {

        // 查询是否分摊
        String selectFinSql = "select a.fisallocate as fisallocate,a.fintercostamt as fintercostamt,a.fentryid as fentryid," +
                "a.famountbase as famountbase from t_ap_finapbilldetailentry a inner join " +
                "t_ap_finapbilldetailentry_e b on a.fentryid = b.fentryid  where b.fallocatedamt + b.funallocatedamt = 0 " +
                "and a.fentryid in (" + StringUtils.join(entryIdSet.toArray(), ",") + ")";
        DataSet finSet = DB.queryDataSet("selectFinSql", DBRouteConst.AP, selectFinSql);
        Set<Long> isNotAllocateEntryIdSet = new HashSet<>(entryIdSet.size());
        Set<Long> isAllocateEntryIdSet = new HashSet<>(entryIdSet.size());
        Map<Long, BigDecimal> entryIdFinAmtMap = new HashMap<>(entryIdSet.size());
        List<Long> finEntryIdList = new ArrayList<>(8);
        Map<Long, BigDecimal> entryIdAndInterCostAmt = new HashMap<>(8);
        for (Row row: finSet) {
            Boolean isAllocate = row.getBoolean("fisallocate");
            BigDecimal interCostAmt = row.getBigDecimal("fintercostamt");
            Long entryId = row.getLong("fentryid");
            finEntryIdList.add(entryId);
            entryIdAndInterCostAmt.put(entryId, interCostAmt);
            // Entries that are not allocated, or have zero fintercostamt, go into the set used for
            // the fee-record query; an allocated entry with zero fintercostamt lands in both sets.
            if ((!isAllocate) || BigDecimal.ZERO.compareTo(interCostAmt) == 0) {
                isNotAllocateEntryIdSet.add(entryId);
            }
            if (isAllocate) {
                isAllocateEntryIdSet.add(entryId);
            }
            BigDecimal amount = row.getBigDecimal("famountbase");
            entryIdFinAmtMap.put(entryId, amount);
        }

        Map<Long, BigDecimal> entryIdVeriyAmtMap = new HashMap<>(entryIdSet.size());
        // The fee-record query runs only when the set is non-empty, so no empty IN list is built.
        if (!ObjectUtils.isEmpty(isNotAllocateEntryIdSet)) {
            // 查询费用记录中财务应付分录的分摊金额
            String selectRecordSql = "select fbillentryid,fshareamount from t_cal_feerecordentry where " +
                    "fbilltypeid = '688848270033699840' and fbillentryid in (" +
                    StringUtils.join(isNotAllocateEntryIdSet.toArray(), ",") + ")";
            DataSet calRecordSet = DB.queryDataSet("selectRecordSql", DBRouteConst.CAL, selectRecordSql);
            // Grouping gives one summed fshareamount per fbillentryid, which is then looked up by
            // entry id.
            calRecordSet = calRecordSet.groupBy(new String[]{"fbillentryid"}).sum("fshareamount").finish();
            for (Row row: calRecordSet) {
                Long finApEntryId = row.getLong("fbillentryid");
                BigDecimal verifyAmt = row.getBigDecimal("fshareamount");
                entryIdVeriyAmtMap.put(finApEntryId, verifyAmt);
            }
        }

        // 更新已分摊、未分摊金额
        List<Object[]> updateParams = new ArrayList<>(entryIdSet.size());
        for (Long entryId: finEntryIdList) {
            Object[] params = new Object[3];
            BigDecimal interCostAmt = entryIdAndInterCostAmt.get(entryId);
            BigDecimal finApLocAmt = entryIdFinAmtMap.get(entryId);
            // Allocated entry with zero fintercostamt: allocated gets the fee-record sum, or
            // famountbase when no fee record exists, and unallocated gets 0. For example,
            // famountbase 500 with no fee rows gives (500, 0).
            if (isAllocateEntryIdSet.contains(entryId)) { // 分摊过，金额为财务应付单本位币
                if (BigDecimal.ZERO.compareTo(interCostAmt) == 0) {
                    BigDecimal verifyAmt = entryIdVeriyAmtMap.get(entryId);
                    if (verifyAmt == null) {
                        verifyAmt = finApLocAmt;
                    }
                    params[0] = verifyAmt;
                    params[1] = BigDecimal.ZERO;
                    params[2] = entryId;
                } else { // 内部往来
                    params[0] = interCostAmt;
                    params[1] = BigDecimal.ZERO;
                    params[2] = entryId;
                }
                updateParams.add(params);
            } else { // 未分摊
                // Not-allocated entry with zero fintercostamt: allocated gets the fee sum or 0,
                // and unallocated gets famountbase minus it. For example, 500 with fee sum 120
                // gives (120, 380).
                if (BigDecimal.ZERO.compareTo(interCostAmt) == 0) {
                    BigDecimal verifyAmt = entryIdVeriyAmtMap.get(entryId);
                    if (verifyAmt == null) {
                        verifyAmt = BigDecimal.ZERO;
                    }
                    params[0] = verifyAmt;
                    // 反向配平
                    params[1] = finApLocAmt.subtract(verifyAmt);
                    params[2] = entryId;
                } else {
                    // Not-allocated entry with nonzero fintercostamt: unallocated is fintercostamt
                    // minus the fee sum. For example, 300 with fee sum 100 gives (100, 200).
                    BigDecimal verifyAmt = entryIdVeriyAmtMap.get(entryId);
                    if (verifyAmt == null) {
                        verifyAmt = BigDecimal.ZERO;
                    }
                    params[0] = verifyAmt;
                    params[1] = interCostAmt.subtract(verifyAmt);
                    params[2] = entryId;
                }
                updateParams.add(params);
            }
        }

        String updateSql = "update t_ap_finapbilldetailentry_e set fallocatedamt = ?, funallocatedamt = ? where fentryid = ?";
        // requiresNew commits this chunk separately from any outer transaction; a failure is
        // logged and not rethrown, so the caller carries on with the next chunk.
        try (TXHandle tx = TX.requiresNew("updateFinAllocatedAmt")) {
            try {
                DB.executeBatch(DBRouteConst.AP, updateSql, updateParams);
            } catch (Throwable t) {
                tx.markRollback();
                logger.error("-----FinApAllocatedFieldUpgradeHandle upgrade allocateamt failed ----", t);
            }
        }
    }
}
