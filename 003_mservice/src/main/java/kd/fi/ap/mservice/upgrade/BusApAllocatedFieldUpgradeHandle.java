/*
 * Fills in the allocated and unallocated amounts on expense bill entry extension rows whose two
 * amounts still sum to zero. initUpgradeArgs builds a map from costing org to whether that org's
 * cost policy supports tax amounts. upgrade collects the entry ids of the given bills and passes
 * them to batchUpgrade in chunks of UPGRADE_ENTRY_NUMBER. batchUpgrade takes each entry's allocate
 * flag, inter cost amount and local amount, adds fee record share amounts and linked cost estimate
 * rows, and batch-updates the extension table in its own transaction. batchUpgrade reads the org
 * map, so initUpgradeArgs must have filled it first.
 */
package kd.fi.ap.mservice.upgrade;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.fi.arapcommon.consts.DBRouteConst;
import kd.fi.arapcommon.helper.BOTPHelper;
import kd.fi.arapcommon.service.upgrade.AbstractUpgradeHandle;

/**
 * @description:费用升级分摊字段脚本
 **/
public class BusApAllocatedFieldUpgradeHandle extends AbstractUpgradeHandle {

    private final Log logger = LogFactory.getLog(BusApAllocatedFieldUpgradeHandle.class);

    /**
     * Maps a costing org id to its policy's supports-tax flag. An org absent from the map counts
     * as not tax-supporting, so the untaxed estimate amounts are summed for it.
     */
    private Map<Long, Boolean> orgIdAndIsTaxMap = new HashMap<>(64);

    @Override
    protected void initUpgradeArgs() {
        // Only each org's main cost account is joined (fismainaccount bound to '1'), so each org's
        // flag comes from the policy of that account.
        String sql = "select b.fcalorgid　as fcalorgid, a.fsupporttaxamt as fsupporttaxamt from t_cal_calpolicy a inner join t_cal_costaccount b on  b.fismainaccount = ? and a.fid = b.fcalpolicyid";
        DataSet accountDataSet = DB
                .queryDataSet("FinApTaxDeductionUpgradePlugin", new DBRoute("cal"), sql, new Object[] {'1'});
        for (Row account : accountDataSet) {
            Long orgId = account.getLong("fcalorgid");
            // Rows with org id 0 are skipped. putIfAbsent keeps the first flag read when one org
            // appears on several rows.
            if (orgId != 0) {
                orgIdAndIsTaxMap.putIfAbsent(orgId, account.getBoolean("fsupporttaxamt"));
            }
        }
    }

    @Override
    protected void upgrade(List<Long> billIds) {
        String selectBusEntryIdSql = "select fentryid from t_ap_busbillentry where fid in (" + StringUtils.join(billIds.toArray(), ",") + ")";
        DataSet busEntryIdSqlSet = DB.queryDataSet("selectBusIdSql", DBRouteConst.AP, selectBusEntryIdSql);
        Set<Long> entryIdSet = new HashSet<>(8);
        for (Row row : busEntryIdSqlSet) {
            Long fentrid = row.getLong("fentryid");
            entryIdSet.add(fentrid);
            // Flushes each full chunk and clears the set for reuse. If the constant were 1000,
            // then 2500 entries would run as batches of 1000, 1000 and 500.
            if (entryIdSet.size() == UPGRADE_ENTRY_NUMBER) {
                batchUpgrade(entryIdSet);
                entryIdSet.clear();
            }
        }
        // Sends the remaining entries that did not fill a whole chunk.
        if (entryIdSet.size() > 0) {
            batchUpgrade(entryIdSet);
        }
    }

    private void batchUpgrade(Set<Long> entryIdSet) {
        // The zero-sum filter keeps only extension rows not yet given amounts, so a rerun skips
        // entries an earlier run already updated.
        String selectBusSql = "select a.forgid as forgid,b.fisallocate as fisallocate,b.fintercostamt as fintercostamt,b.fentryid as fentryid, b.flocalamt as flocalamt "
                + "from t_ap_busbillentry b inner join t_ap_busbill a on a.fid = b.fid  inner join t_ap_busbillentry_e c on c.fentryid = b.fentryid "
                + "where c.fallocatedamt + c.funallocatedamt = 0 and b.fentryid in (" + StringUtils.join(entryIdSet.toArray(), ",") + ")";

        DataSet busSet = DB.queryDataSet("selectBusSql", DBRouteConst.AP, selectBusSql);
        Set<Long> isNotAllocateEntryIdSet = new HashSet<>(entryIdSet.size());
        Set<Long> isAllocateEntryIdSet = new HashSet<>(entryIdSet.size());
        Map<Long, BigDecimal> entryIdBusAmtMap = new HashMap<>(entryIdSet.size());
        List<Long> busEntryIdList = new ArrayList<>(8);
        Map<Long, BigDecimal> entryIdAndInterCostAmt = new HashMap<>(8);
        Map<Long, Long> entryIdAndOrgId = new HashMap<>(8);
        // Every returned entry goes into busEntryIdList. It goes into the not-allocate set when it
        // is unflagged or its inter cost is zero, and into the allocate set when flagged. A
        // flagged entry with zero inter cost is in both sets.
        for (Row row : busSet) {
            Long orgId = row.getLong("forgid");
            Boolean isAllocate = row.getBoolean("fisallocate");
            BigDecimal interCostAmt = row.getBigDecimal("fintercostamt");
            Long entryId = row.getLong("fentryid");
            busEntryIdList.add(entryId);
            entryIdAndInterCostAmt.put(entryId, interCostAmt);
            entryIdAndOrgId.put(entryId, orgId);
            if (!isAllocate || BigDecimal.ZERO.compareTo(interCostAmt) == 0) {
                isNotAllocateEntryIdSet.add(entryId);
            }
            if (isAllocate) {
                isAllocateEntryIdSet.add(entryId);
            }
            BigDecimal amount = row.getBigDecimal("flocalamt");
            entryIdBusAmtMap.put(entryId, amount);
        }

        //费用记录中已分摊的金额
        Map<Long, BigDecimal> entryIdVeriyAmtMap = new HashMap<>(entryIdSet.size());
        if (!ObjectUtils.isEmpty(isNotAllocateEntryIdSet)) {
            // Fee record lines of one fixed bill type are read only for entries in the
            // not-allocate set, because only zero-cost or unflagged entries ever use them.
            String selectRecordSql = "select fbillentryid,fshareamount from t_cal_feerecordentry where fbilltypeid = '688833926805888000' and fbillentryid in ("
                    + StringUtils.join(isNotAllocateEntryIdSet.toArray(), ",") + ")";

            DataSet calRecordSet = DB.queryDataSet("selectRecordSql", DBRouteConst.CAL, selectRecordSql);
            // One entry can have several fee record lines, so their share amounts are summed per
            // entry id before the lookup map is built.
            calRecordSet = calRecordSet.groupBy(new String[] {"fbillentryid"}).sum("fshareamount").finish();
            for (Row row : calRecordSet) {
                Long busApEntryId = row.getLong("fbillentryid");
                BigDecimal verifyAmt = row.getBigDecimal("fshareamount");
                entryIdVeriyAmtMap.put(busApEntryId, verifyAmt);
            }
        }

        //ap费用行对应的成本预估行id
        Map<Long, Map<String, BigDecimal>> casEntryIdFieldMap = new HashMap<>(entryIdSet.size());
        // Follows bill links from the not-allocate entries to cost estimate bill rows, giving each
        // entry the set of estimate row ids it produced.
        Map<Long, Set<Long>> busEntryIdCasEntryIdMap =
                BOTPHelper.loadTargetRowIdsMap("ap_busbill", "entry", isNotAllocateEntryIdSet.toArray(new Long[0]), "cal_costestimatebill");

        if (!ObjectUtils.isEmpty(busEntryIdCasEntryIdMap)) {
            // Flattens every linked estimate row id into one set so that their amounts load in a
            // single query.
            Set<Long> casIdSet = busEntryIdCasEntryIdMap.values().stream().flatMap(Collection::stream).collect(Collectors.toSet());
            if (!ObjectUtils.isEmpty(casIdSet)) {
                String selectCostSql = "select fentryid,festimateamount,festimatetaxamount from t_cal_costesbillexpense where fentryid in ("
                        + StringUtils.join(casIdSet.toArray(), ",") + ")";

                DataSet costSet = DB.queryDataSet("selectRecordSql", DBRouteConst.CAL, selectCostSql);
                for (Row row : costSet) {
                    Long casEntryId = row.getLong("fentryid");
                    BigDecimal estimateAmt = row.getBigDecimal("festimateamount");
                    BigDecimal estimateTaxAmt = row.getBigDecimal("festimatetaxamount");
                    // Keeps the untaxed and taxed estimate amounts for each estimate row, so the
                    // org's tax flag can choose between them later.
                    Map<String, BigDecimal> casFieldMap = new HashMap<>(entryIdSet.size());
                    casFieldMap.put("estimateAmt", estimateAmt);
                    casFieldMap.put("estimateTaxAmt", estimateTaxAmt);
                    casEntryIdFieldMap.put(casEntryId, casFieldMap);
                }
            }
        }

        // Each parameter array holds the allocated amount, the unallocated amount and the entry
        // id, in the order of the update statement's placeholders.
        List<Object[]> updateParams = new ArrayList<>(entryIdSet.size());
        for (Long entryId : busEntryIdList) {
            Object[] params = new Object[3];
            Long orgId = entryIdAndOrgId.get(entryId);
            BigDecimal interCostAmt = entryIdAndInterCostAmt.get(entryId);
            BigDecimal busApLocAmt = entryIdBusAmtMap.get(entryId);
            if (isAllocateEntryIdSet.contains(entryId)) {
                // A flagged entry with zero inter cost gets its allocated amount from a chain of
                // fallbacks. The summed fee record share is used first. If there is none, the sum
                // of linked estimate amounts is used. With no linked rows, the local amount is
                // used. The unallocated amount is always zero.
                if (BigDecimal.ZERO.compareTo(interCostAmt) == 0) {//分摊金额为零
                    BigDecimal verifyAmt = entryIdVeriyAmtMap.get(entryId);
                    if (verifyAmt == null) {
                        Set<Long> casEntryIdSet = busEntryIdCasEntryIdMap.get(entryId);
                        if (!ObjectUtils.isEmpty(busEntryIdCasEntryIdMap) && !ObjectUtils.isEmpty(casEntryIdSet)) {
                            // For two linked estimate rows with amounts 100 and 50 and tax amounts
                            // 113 and 56.5, a tax-supporting org gets 169.5; any other org gets
                            // 150.
                            Boolean isTax = orgIdAndIsTaxMap.get(orgId);
                            if (isTax != null && isTax) {
                                for (Long casEntryId : casEntryIdSet) {
                                    Map<String, BigDecimal> casFieldMap = casEntryIdFieldMap.get(casEntryId);
                                    BigDecimal estimateTaxAmt = casFieldMap.get("estimateTaxAmt");
                                    if (verifyAmt == null) {
                                        verifyAmt = estimateTaxAmt;
                                    } else {
                                        verifyAmt = verifyAmt.add(estimateTaxAmt);
                                    }
                                }
                            } else {
                                for (Long casEntryId : casEntryIdSet) {
                                    Map<String, BigDecimal> casFieldMap = casEntryIdFieldMap.get(casEntryId);
                                    BigDecimal estimateAmt = casFieldMap.get("estimateAmt");
                                    if (verifyAmt == null) {
                                        verifyAmt = estimateAmt;
                                    } else {
                                        verifyAmt = verifyAmt.add(estimateAmt);
                                    }
                                }

                            }
                        } else { //无上下游
                            verifyAmt = busApLocAmt;
                        }
                    }

                    params[0] = verifyAmt;
                    params[1] = BigDecimal.ZERO;
                    params[2] = entryId;
                } else {//已生成分摊单
                    // A flagged entry with non-zero inter cost already has its allocation, so that
                    // cost becomes the allocated amount.
                    params[0] = interCostAmt;
                    params[1] = BigDecimal.ZERO;
                    params[2] = entryId;
                }
                updateParams.add(params);
            } else {//未分摊
                // An unflagged entry with zero inter cost gets its unallocated amount from its
                // linked estimate rows, starting from zero. With no linked rows, its local amount
                // is used. Its allocated amount is zero.
                if (BigDecimal.ZERO.compareTo(interCostAmt) == 0) {
                    Set<Long> casEntryIdSet = busEntryIdCasEntryIdMap.get(entryId);
                    if (!ObjectUtils.isEmpty(busEntryIdCasEntryIdMap) && !ObjectUtils.isEmpty(casEntryIdSet)) {
                        BigDecimal verifyAmt = BigDecimal.ZERO;
                        Boolean isTax = orgIdAndIsTaxMap.get(orgId);
                        if (isTax != null && isTax) {
                            for (Long casEntryId : casEntryIdSet) {
                                Map<String, BigDecimal> casFieldMap = casEntryIdFieldMap.get(casEntryId);
                                BigDecimal estimateTaxAmt = casFieldMap.get("estimateTaxAmt");
                                verifyAmt = verifyAmt.add(estimateTaxAmt);
                            }
                        } else {
                            for (Long casEntryId : casEntryIdSet) {
                                Map<String, BigDecimal> casFieldMap = casEntryIdFieldMap.get(casEntryId);
                                BigDecimal estimateAmt = casFieldMap.get("estimateAmt");
                                verifyAmt = verifyAmt.add(estimateAmt);
                            }
                        }
                        params[0] = BigDecimal.ZERO;
                        params[1] = verifyAmt;
                        params[2] = entryId;
                    } else {
                        params[0] = BigDecimal.ZERO;
                        params[1] = busApLocAmt;
                        params[2] = entryId;
                    }
                } else {
                    // An unflagged entry with non-zero inter cost records that cost as still
                    // unallocated.
                    params[0] = BigDecimal.ZERO;
                    params[1] = interCostAmt;
                    params[2] = entryId;
                }
                updateParams.add(params);
            }
        }

        String updateSql = "update t_ap_busbillentry_e set fallocatedamt = ?, funallocatedamt = ? where fentryid = ?";
        // Each batch writes in its own new transaction. A failure marks it for rollback and is
        // only logged, so later batches still run and no exception reaches upgrade.
        try (TXHandle tx = TX.requiresNew("updateBusAllocatedAmt")) {
            try {
                DB.executeBatch(DBRouteConst.AP, updateSql, updateParams);
            } catch (Throwable t) {
                tx.markRollback();
                logger.error("-----BusApAllocatedFieldUpgradeHandle upgrade allocateamt failed ----", t);
            }
        }
    }

}
