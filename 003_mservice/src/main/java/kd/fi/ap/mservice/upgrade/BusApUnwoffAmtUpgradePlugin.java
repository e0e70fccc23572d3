/*
 * Recomputes the four funwoff* amount fields on t_ap_busbill entries and headers, for bills dated
 * in the last 180 days that have at least one entry with nonzero funwoffamt.
 * beforeExecuteSqlWithResult skips all work when ArApHelper.queryApIsNotInit() returns true;
 * otherwise it runs busWoffUpgrade inside one transaction. busWoffUpgrade streams bill ids in
 * batches to updateWoffBills. That method splits each batch's entries into two groups, those where
 * funwoffamt equals fpricetaxtotal and all others, and updates each group with its own batch
 * statement. It then sums the entry values up to the bill header, which has to happen after the
 * entry updates so the sums pick up the new values.
 */
package kd.fi.ap.mservice.upgrade;

import java.math.BigDecimal;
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
import kd.fi.arapcommon.helper.ArApHelper;
import kd.fi.arapcommon.util.DateUtils;

public class BusApUnwoffAmtUpgradePlugin implements IUpgradeService {

    /**
     * Cap on the size of each id set (bill ids, full-match entry ids and other entry ids); a set
     * is flushed when it reaches exactly this size, so no IN list or batch holds more than 10000
     * ids.
     */
    private static final int MAX_PROCESSNUMBER = 10000;

    @Override
    public UpgradeResult beforeExecuteSqlWithResult(String ver, String iteration, String dbKey, String sqlFileName) {
            // When the helper returns true, success is returned with an info message and no data
            // is touched.
            if(ArApHelper.queryApIsNotInit()){
                Map<String,Object> resultMap = new HashMap<>(4);
                resultMap.put("info","is not need Upgrade");
                resultMap.put("success",Boolean.TRUE);
                return new UpgradeResult(resultMap);
            }

        String log = "";
        // TX.required makes every batch join one transaction, and any exception marks it for
        // rollback, so a failure part-way leaves none of the batches applied.
        try(TXHandle txHandle = TX.required()){
            try {
                busWoffUpgrade();
            } catch (Exception e){
                txHandle.markRollback();
                log = getStackTraceMessage(e);
            }
        }
        // Success is set to true on both paths; a failure shows only as a non-empty log holding
        // the stack trace.
        UpgradeResult upgradeResult = new UpgradeResult();
            upgradeResult.setSuccess(true);
            upgradeResult.setLog(log);
        return upgradeResult;
    }

    /**
     * Runs the same upgrade directly, without the init check or the transaction opened above.
     */
    public void test(){
        busWoffUpgrade();
    }

    public  void busWoffUpgrade(){

        // Start date is 180 days before now; bills with fbizdate on or after it are selected.
        Date beginDate = DateUtils.getNextDay(new Date(), -180);
        List<Object> queryArgs =  new ArrayList<>(2);
        queryArgs.add(beginDate);
        // Because the WHERE clause filters on b.funwoffamt<>0, only bills with at least one such
        // entry survive the left join; distinct gives one row per bill.
        String qrySql="select distinct a.fid from t_ap_busbill a left join t_ap_busbillentry b on a.fid =b.fid "+
        "where b.funwoffamt<>0 and a.fbizdate>=?";
        DataSet needUpgradeBills = DB.queryDataSet("BusApUnwoffAmtUpgradePlugin",new DBRoute("fi"),qrySql,queryArgs.toArray());
        Set<Long> needUpgradeBillIds = new HashSet<>(64);
        for (Row row:needUpgradeBills) {
            long id = row.getLong("fid");
            needUpgradeBillIds.add(id);
            // Flush-and-clear keeps batches bounded: 25000 ids give two flushes of 10000 here and
            // a last call with 5000 below.
            if(needUpgradeBillIds.size() == MAX_PROCESSNUMBER) {
                updateWoffBills(needUpgradeBillIds);
                needUpgradeBillIds.clear();
            }
        }
        if (!needUpgradeBillIds.isEmpty())
            updateWoffBills(needUpgradeBillIds);
    }

    /**
     * Runs one batch of bill ids through the entry updates and then the header roll-up; callers
     * only pass a non-empty set, which the IN list built from it needs.
     */
    private void updateWoffBills(Set<Long> needUpgradeBillIds){
        /*查询单据是否有完全未核销的单据分录*/
        String qrySql1 = "select funwoffamt,fpricetaxtotal,fentryid from t_ap_busbillentry where funwoffamt<>0 and "+
                     "fid in ("+StringUtils.join(needUpgradeBillIds.toArray(),",")+");";
        DataSet needUpgradeBillentrys = DB.queryDataSet("BusApUnwoffAmtUpgradePlugin",new DBRoute("fi"),qrySql1);
        Set<Long> allUnWoffBillEntryIds = new HashSet<>(64);
        Set<Long> partWoffBillEntryIds = new HashSet<>(64);

        for (Row row:needUpgradeBillentrys) {
            BigDecimal unwoffamt = row.getBigDecimal("funwoffamt");
            BigDecimal pricetaxtotal = row.getBigDecimal("fpricetaxtotal");
            long entryid = row.getLong("fentryid");
            // compareTo ignores scale, so 100.00 against 100 counts as equal and goes to the
            // full-match group, while 40 against 100 goes to the other group.
            if(unwoffamt.compareTo(pricetaxtotal) == 0){
                allUnWoffBillEntryIds.add(entryid);
                if(allUnWoffBillEntryIds.size() == MAX_PROCESSNUMBER) {
                    updateAllUnWoffEntry(allUnWoffBillEntryIds);
                    allUnWoffBillEntryIds.clear();
                }
            }
            else{
                partWoffBillEntryIds.add(entryid);
                if(partWoffBillEntryIds.size() == MAX_PROCESSNUMBER) {
                    updatePartWoffEntry(partWoffBillEntryIds);
                    partWoffBillEntryIds.clear();
                }
            }
        }
        // Leftovers below the cap are flushed here, before the header roll-up reads the entries.
        if(!allUnWoffBillEntryIds.isEmpty()){
            updateAllUnWoffEntry(allUnWoffBillEntryIds);
        }
        if(!partWoffBillEntryIds.isEmpty()){
            updatePartWoffEntry(partWoffBillEntryIds);
        }

        // Each header column becomes the sum of that column over all entries of the bill,
        // including entries that were not updated in this batch.
        String updatesql = "update t_ap_busbill a set funwoffnotaxamt=(select sum(funwoffnotaxamt) from t_ap_busbillentry b where a.fid=b.fid),funwoffnotaxlocamt=(select sum(funwoffnotaxlocamt) from t_ap_busbillentry c where a.fid =c.fid),"+
        "funwofftax=(select sum(funwofftax) from t_ap_busbillentry d where a.fid =d.fid),funwofftaxlocal=(select sum(funwofftaxlocal) from t_ap_busbillentry e where a.fid =e.fid) where fid in ("+StringUtils.join(needUpgradeBillIds.toArray(),",")+");";
        DB.execute(new DBRoute("fi"),updatesql);

    }

    /**
     * For entries in the partial group, finds other busbill entries with fiswriteoff='0' whose
     * fsrcentryid points at them. Each such entry's four fields are set to its own amount plus the
     * linked sums; for example, famount 100 with linked famount summing to -60 gives
     * funwoffnotaxamt 40.
     */
    private void updatePartWoffEntry(Set<Long> partWoffBillEntryIds){
        /*查询未核销的非完全核销单据分录的付款分录ID，未核销金额为核销金额-关联付款核销金额*/

        String qrySql="select fsrcentryid,famount,flocalamt,ftax,ftaxlocalamt from t_ap_busbillentry where fiswriteoff='0' and fsrcentryid in ("+StringUtils.join(partWoffBillEntryIds.toArray(),",")+");";
        DataSet busBillinfo = DB.queryDataSet("BusApUnwoffAmtUpgradePlugin",new DBRoute("fi"),qrySql);
        // Grouping by fsrcentryid yields one row per source entry, carrying the sums of all four
        // amount columns.
        busBillinfo =  busBillinfo.groupBy(new String[]{"fsrcentryid"}).sum("famount").sum("flocalamt").sum("ftax").sum("ftaxlocalamt").finish();

        List<Object[]> updateParams = new ArrayList<>(8);
                    // Source entries that have no linked rows produce no parameter row, so they
                    // are left unchanged.
                    for (Row row :busBillinfo) {
                        Object[] param = new Object[5];  /*修改未核销的核销金额*/
                        param[0] = row.getBigDecimal("famount");
                        param[1] = row.getBigDecimal("flocalamt");
                        param[2] = row.getBigDecimal("ftax");
                        param[3] = row.getBigDecimal("ftaxlocalamt");
                        param[4] = row.getLong("fsrcentryid");
                        updateParams.add(param);
                    }

        String updatesql="update t_ap_busbillentry set funwoffnotaxamt=famount+?,funwoffnotaxlocamt=flocalamt+?,funwofftax=ftax+?,funwofftaxlocal=ftaxlocalamt+? where fentryid = ?;";
        // An empty parameter list skips the batch call.
        if (updateParams.size() > 0) {
            DB.executeBatch(new DBRoute("fi"), updatesql, updateParams);
        }
    }

    /**
     * For full-match entries, copies famount, flocalamt, ftax and ftaxlocalamt into the matching
     * four funwoff* fields, with one batch row per entry id.
     */
    private void updateAllUnWoffEntry(Set<Long> allUnWoffBillEntryIds){
        List<Object[]> updateParams = new ArrayList<>(allUnWoffBillEntryIds.size());
                    for (Long id:allUnWoffBillEntryIds) {
                            Object[] param = new Object[1];  /*修改未核销的核销金额*/
                            param[0] = id;
                            updateParams.add(param);
                        }
        String updateEntrySql = "update t_ap_busbillentry set funwoffnotaxamt=famount,funwoffnotaxlocamt=flocalamt,funwofftax=ftax,funwofftaxlocal=ftaxlocalamt where fentryid = ?;";
        if (updateParams.size() > 0) {
            DB.executeBatch(new DBRoute("fi"), updateEntrySql, updateParams);
        }
    }

    /**
     * Delegates to ArApHelper so this class and the other upgrade classes format stack traces the
     * same way.
     */
    public String getStackTraceMessage(Exception ex) {
        return ArApHelper.getStackTraceMessage(ex);
    }
}
