/*
 * Upgrade step that fills the local-currency tax amount on recent AP finance bills and their
 * detail entries. doUpgrade reads one row per detail entry for bills with nonzero tax in the date
 * window, derives header and entry values, and collects them in two maps keyed by bill id and
 * entry id. updateBill and updateBillEntry write each map as a batch whenever it reaches
 * MAX_PROCESSNUMBER keys and once more at the end. The same skip-if-not-initialized and
 * exception-capture wrapper as FinApTaxDeductionUpgradePlugin surrounds the work.
 */
package kd.fi.ap.mservice.upgrade;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.service.upgrade.IUpgradeService;
import kd.bos.service.upgrade.UpgradeResult;
import kd.fi.arapcommon.helper.ArApHelper;
import kd.fi.arapcommon.util.DateUtils;

public class FinApTaxLocUpgradePlugin implements IUpgradeService {

	private static final int MAX_PROCESSNUMBER = 10000;
	
	@Override
	public UpgradeResult afterExecuteSqlWithResult(String ver, String iteration, String dbKey, String sqlFileName) {
	    // Returns success without touching data when ArApHelper.queryApIsNotInit() is true; an
	    // exception from doUpgrade is returned as stack-trace text under log and info.
	    if (ArApHelper.queryApIsNotInit()) {
	        Map<String, Object> resultMap = new HashMap<>(4);
            resultMap.put("info", "is not need Upgrade");
            resultMap.put("success", Boolean.TRUE);
            return new UpgradeResult(resultMap);
        }
	    Map<String, Object> resultMap = new HashMap<>(4);
        boolean success = true;
        try {
            doUpgrade();
        } catch (Exception e) {
            String log = ArApHelper.getStackTraceMessage(e);
            resultMap.put("success", success);
            resultMap.put("log", log);
            resultMap.put("el", "");
            resultMap.put("info", log);
        }
       
        return new UpgradeResult(resultMap);
	}
	
	private void doUpgrade() {
	    // 单据ID-本位币税额
	    Map<Long, BigDecimal> billToTaxLoc = new HashMap<>(64);
	    // 分录ID-本位币税额
	    Map<Long, BigDecimal> entryToTaxLoc = new HashMap<>(64);
	    List<Object> queryArgs = new ArrayList<>(2);
	    Date beginDate = DateUtils.getNextDay(new Date(), -180);
	    queryArgs.add(beginDate);
	    // The joins pair each bill with each of its detail entries and its _e row, so a bill with
	    // three entries yields three rows.
	    String queryIsTaxSql = "select a.fid,a.ftax,a.fexchangerate,b.fentryid,a.fpricetaxtotalbase,c.famountbase,"
	            + "b.fpricetaxtotalbase as entrytotal,b.famountbase as entryamount,b.ftax as entrytax"
	            + " from t_ap_finapbill a,t_ap_finapbilldetailentry b,t_ap_finapbill_e c"
	            + " where a.fid = b.fid and a.fid = c.fid and fbizdate > ? and a.ftax <> 0";
	    DataSet allFinDataSet = DB.queryDataSet("FinApTaxLocUpgradePlugin", DBRoute.of("ap"), queryIsTaxSql,
            queryArgs.toArray());
	    for (Row finRow : allFinDataSet) {
	        BigDecimal exchangerate = finRow.getBigDecimal("fexchangerate");
	        // With an exchange rate of exactly 1 the original tax is taken as is; otherwise local
	        // tax is local price-tax total minus local amount, e.g. 113.00 - 100.00 = 13.00, for
	        // header and entry alike.
	        if (exchangerate.compareTo(BigDecimal.ONE) == 0) {
	            billToTaxLoc.put(finRow.getLong("fid"), finRow.getBigDecimal("ftax"));
	            entryToTaxLoc.put(finRow.getLong("fentryid"), finRow.getBigDecimal("entrytax"));
            } else {
                billToTaxLoc.put(finRow.getLong("fid"),
                    finRow.getBigDecimal("fpricetaxtotalbase").subtract(finRow.getBigDecimal("famountbase")));
                entryToTaxLoc.put(finRow.getLong("fentryid"),
                    finRow.getBigDecimal("entrytotal").subtract(finRow.getBigDecimal("entryamount")));
            }
            // Repeated rows of one bill overwrite the same key, so the map size counts distinct
            // bills; a bill split across a flush is written again with the same value.
            if (billToTaxLoc.size() == MAX_PROCESSNUMBER) {
                updateBill(billToTaxLoc);
                billToTaxLoc.clear();
            }
            if (entryToTaxLoc.size() == MAX_PROCESSNUMBER) {
                updateBillEntry(entryToTaxLoc);
                entryToTaxLoc.clear();
            }
	    }
	    if (billToTaxLoc.size() > 0) {
	        updateBill(billToTaxLoc);
        }
	    if (entryToTaxLoc.size() > 0) {
            updateBillEntry(entryToTaxLoc);
        }
	}
	
	/**
	 * 单据表
	 */
	private void updateBill(Map<Long, BigDecimal> billToTaxLoc) {
	    // Writes ftaxlocamt for each bill id in one batch, value first then id to match the SQL.
	    if (billToTaxLoc.size() == 0) {
            return;
        }
	    List<Object[]> updateFinBillParams = new ArrayList<>(billToTaxLoc.size());
        for (Map.Entry<Long, BigDecimal> entrySet : billToTaxLoc.entrySet()) {
            Object[] param = new Object[2];
            param[0] = entrySet.getValue();
            param[1] = entrySet.getKey();
            updateFinBillParams.add(param);
        }
        String updateSql = "update t_ap_finapbill a set ftaxlocamt = ? where fid = ?";
        DB.executeBatch(new DBRoute("ap"), updateSql, updateFinBillParams);
	}
	
	/**
	 * 单据分录表
	 */
	private void updateBillEntry(Map<Long, BigDecimal> entryToTaxLoc) {
	    // Writes ftaxlocalamt for each detail entry id in one batch, value first then fentryid to
	    // match the SQL.
	    if (entryToTaxLoc.size() == 0) {
            return;
        }
	    List<Object[]> updateFinBillParams = new ArrayList<>(entryToTaxLoc.size());
        for (Map.Entry<Long, BigDecimal> entrySet : entryToTaxLoc.entrySet()) {
            Object[] param = new Object[2];
            param[0] = entrySet.getValue();
            param[1] = entrySet.getKey();
            updateFinBillParams.add(param);
        }
        String updateSql = "update t_ap_finapbilldetailentry set ftaxlocalamt = ? where fentryid = ?";
        DB.executeBatch(new DBRoute("ap"), updateSql, updateFinBillParams);
    }

}
