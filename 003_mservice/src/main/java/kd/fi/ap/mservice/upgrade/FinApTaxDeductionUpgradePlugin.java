/*
 * Upgrade step that marks recent historical AP finance bills as tax-deductible (fistaxdeduction
 * '1') and then copies that flag from source bills onto adjustment bills. prepareFilterData first
 * fills the shared org and bill-type sets and their '?' placeholder arrays from the cal and sys
 * databases. doUpgrade stops unless all of them are non-empty, then runs the in-verify, out-verify
 * and adjustment passes in that order, so adjustment bills read source flags after the first two
 * passes have written them. The first two passes select bill ids on the ap route and hand them to
 * updateFin in batches of at most MAX_PROCESSNUMBER, while the adjustment pass builds flag/id
 * pairs for executeBatch.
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
import kd.bos.service.upgrade.IUpgradeService;
import kd.bos.service.upgrade.UpgradeResult;
import kd.fi.ap.mservice.helper.VerifyServiceHelper;
import kd.fi.arapcommon.helper.ArApHelper;
import kd.fi.arapcommon.util.DateUtils;
import kd.fi.arapcommon.util.EmptyUtils;

public class FinApTaxDeductionUpgradePlugin implements IUpgradeService {

	/**
	 * Batch size: pending ids or parameter rows are flushed to the database whenever a list
	 * reaches this count, then cleared.
	 */
	private static final int MAX_PROCESSNUMBER = 10000;

	/**
	 * 需升级的核算组织（不支持税额核算的主核算账簿）
	 */
	private Set<Long> orgIds = new HashSet<>(64);
	/**
	 * One '?' per org id, built by prepareFilterData; only its length matters, since it is joined
	 * into the IN list text while orgIds supplies the bound values.
	 */
	private Object[] orgIdPara = null;
	/**
	 * 纳入核销的单据类型
	 */
	private Set<Long> partakeVerifyIds = new HashSet<>(32);
	/**
	 * Placeholders for partakeVerifyIds; stays null when VerifyServiceHelper returns no verify
	 * bill type numbers, which makes doUpgrade stop.
	 */
	private Object[] partakeVerifyPara = null;
	/**
	 * 不纳入核销的单据类型
	 */
	private Set<Long> unPartakeVerifyIds = new HashSet<>(32);
	/**
	 * Placeholders for unPartakeVerifyIds, set and left null under the same conditions as
	 * partakeVerifyPara.
	 */
	private Object[] unPartakeVerifyPara = null;

    @Override
	public UpgradeResult afterExecuteSqlWithResult(String ver, String iteration, String dbKey, String sqlFileName) {
	    // Skips the upgrade entirely and reports success when ArApHelper.queryApIsNotInit() is
	    // true.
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
	
	/**
     * 将符合条件的历史财务应付单“是否认证抵扣”升级为是
     */
    private void doUpgrade() {
        
        // 准备数据
        prepareFilterData();
        // An empty set would give an empty SQL IN list, so the whole upgrade, including the
        // adjustment pass, is skipped unless every org and bill-type list has entries.
        if (EmptyUtils.isEmpty(orgIdPara) || orgIds.isEmpty() || EmptyUtils.isEmpty(partakeVerifyPara)
                || EmptyUtils.isEmpty(unPartakeVerifyPara)) {
            return;
        }
        
        // 纳入核销的单据类型：无存货明细分录的单据
        upgradeInVerifyFinBill();
        
        // 不纳入核销的单据类型：无存货明细分录且含指定费用项目的单据
        upgradeOutVerifyFinBill();
        
        // 升级调整单
        upgradeAdjustSrcBill();
    }

	/**
     * 纳入核销的单据类型
     */
    private void upgradeInVerifyFinBill() {
        // Only bills whose fbizdate is after the date getNextDay returns for -180 from now are
        // considered.
        Date beginDate = DateUtils.getNextDay(new Date(), -180);
        List<Object> queryArgs = new ArrayList<>(2 + orgIds.size() + partakeVerifyIds.size());
        // Argument order must match the placeholders: the flag '0', the date, then one value per
        // org id, then one per bill type id.
        queryArgs.add('0');
        queryArgs.add(beginDate);
        queryArgs.addAll(orgIds);
        queryArgs.addAll(partakeVerifyIds);
        // The left join with b.fid is null keeps only bills with no t_ap_finapbillinventry row;
        // with 2 orgs and 3 types the text ends 'forgid in (?,?) and a.fbilltypeid in (?,?,?)'.
        String queryFinApSql = new StringBuilder()
            .append("select a.fid from t_ap_finapbill a left join t_ap_finapbillinventry b on a.fid = b.fid ")
            .append(" where b.fid is null and a.fistaxdeduction=? ").append("and a.fbizdate > ? and a.forgid in (")
            .append(StringUtils.join(orgIdPara, ',')).append(')').append(" and a.fbilltypeid in (")
            .append(StringUtils.join(partakeVerifyPara, ',')).append(')').toString();
        DataSet allFinDataSet = DB.queryDataSet("FinApTaxDeductionUpgradePlugin", DBRoute.of("ap"), queryFinApSql,
            queryArgs.toArray());
        List<Long> needUpdateFinIds = new ArrayList<>(64);
        // Ids are flushed every MAX_PROCESSNUMBER rows, so 25000 matches update as 10000, 10000,
        // then the remaining 5000 after the loop.
        for (Row finRow : allFinDataSet) {
            needUpdateFinIds.add(finRow.getLong("fid"));
            if (needUpdateFinIds.size() == MAX_PROCESSNUMBER) {
                updateFin(needUpdateFinIds);;
                needUpdateFinIds.clear();
            }
        }
        if (!needUpdateFinIds.isEmpty()) {
            updateFin(needUpdateFinIds);
        }
    }
    
    /**
     * 不纳入核销的单据类型
     */
    private void upgradeOutVerifyFinBill() {
        // 获取单据类型为 cal_costrecord_subentity 的费用项目
        String queryExpenseSql =
            "select a.FExpenseItemID from T_ER_ExpenseItemBill a left join t_er_billType b on a.FBillTypeID = b.fid where b.fnumber = ? and b.fenable = ?";
        // Reads expense item ids tied to the enabled expense bill type numbered
        // cal_costrecord_subentity; without any, no bill could match the expense IN list, so the
        // pass returns.
        DataSet expenseDataSet = DB.queryDataSet("FinApTaxDeductionUpgradePlugin", DBRoute.of("sys"), queryExpenseSql,
            new Object[] {"cal_costrecord_subentity", '1'});
        if (!expenseDataSet.hasNext()) {
            return;
        }
        Set<Long> expenseIds = new HashSet<>(64);
        for (Row expenseRow : expenseDataSet) {
            expenseIds.add(expenseRow.getLong("FExpenseItemID"));
        }
        List<String> pram = new ArrayList<>(64);
        // One '?' per distinct expense id, matching the expenseIds values appended last to
        // queryArgs.
        expenseIds.forEach(expenseId -> pram.add("?"));
        
        Date beginDate = DateUtils.getNextDay(new Date(), -180);
        List<Object> queryArgs = new ArrayList<>(2 + orgIds.size() + partakeVerifyIds.size() + pram.size());
        queryArgs.add('0');
        queryArgs.add(beginDate);
        queryArgs.addAll(orgIds);
        // Binding order is flag, date, org ids, non-verify type ids, then expense ids, the same
        // order as the placeholders.
        queryArgs.addAll(unPartakeVerifyIds);
        queryArgs.addAll(expenseIds);
        // A bill qualifies when it has no inventory entry and a detail entry whose expense item is
        // in the set; several matching entries return the bill more than once, which only repeats
        // the same update.
        String queryFinApSql = new StringBuilder()
            .append(
                "select a.fid from t_ap_finapbill a left join t_ap_finapbilldetailentry b on a.fid = b.fid ")
            .append(" left join t_ap_finapbillinventry c on a.fid = c.fid where c.fid is null and ")
            .append("a.fid = b.fid and a.fistaxdeduction = ? and a.fbizdate > ? and a.forgid in (")
            .append(StringUtils.join(orgIdPara, ',')).append(')').append(" and a.fbilltypeid in ( ")
            .append(StringUtils.join(unPartakeVerifyPara, ',')).append(')').append(" and b.fexpenseitemid in (")
            .append(StringUtils.join(pram.toArray(), ',')).append(')')
            .toString();
        DataSet allFinDataSet = DB.queryDataSet("FinApTaxDeductionUpgradePlugin", DBRoute.of("ap"), queryFinApSql,
            queryArgs.toArray());
        List<Long> needUpdateFinIds = new ArrayList<>(64);
        for (Row finRow : allFinDataSet) {
            needUpdateFinIds.add(finRow.getLong("fid"));
            if (needUpdateFinIds.size() == MAX_PROCESSNUMBER) {
                updateFin(needUpdateFinIds);
                needUpdateFinIds.clear();
            }
        }
        if (!needUpdateFinIds.isEmpty()) {
            updateFin(needUpdateFinIds);
        }
    }
	
	/**
     * 调整单同步原单据【是否认证抵扣】标记
     */
    private void upgradeAdjustSrcBill() {
        Date beginDate = DateUtils.getNextDay(new Date(), -180);
        // fsourcebillid != 0 keeps only bills pointing at a source bill; the type id is the one
        // prepareFilterData leaves out of both verify sets.
        String queryAdjustSql = "select fid,fsourcebillid from t_ap_finapbill where fbilltypeid = ? and fbizdate > ? and fsourcebillid != 0";
        DataSet adjustDataSet = DB.queryDataSet("FinApTaxDeductionUpgradePlugin", DBRoute.of("ap"), queryAdjustSql,
            new Object[] {535203350950479872L, beginDate});
        Map<Long, Long> adjustBillMap = new HashMap<>(64);
        for (Row adjustRow : adjustDataSet) {
            adjustBillMap.put(adjustRow.getLong("fid"), adjustRow.getLong("fsourcebillid"));
        }
        if (adjustBillMap.isEmpty()) {
            return;
        }
        // 源单据是否已认证
        Set<Long> srcBillIds = new HashSet<>(adjustBillMap.values());
        // Source ids are deduplicated, so the placeholder count equals srcBillIds.size(), the
        // number of bound values.
        Object[] ids = new Object[srcBillIds.size()];
        for (int j = 0; j < srcBillIds.size(); j++) {
            ids[j] = '?';
        }
        String querySrcBillSql = "select fid,fistaxdeduction from t_ap_finapbill where fid in (" + StringUtils.join(ids, ',') + ')';
        DataSet srcBillDataSet = DB.queryDataSet("FinApTaxDeductionUpgradePlugin", DBRoute.of("ap"), querySrcBillSql, srcBillIds.toArray());
        Map<Long, Boolean> adjustSrcDeductionMap = new HashMap<>(srcBillIds.size());
        for (Row adjustSrcRow : srcBillDataSet) {
            adjustSrcDeductionMap.put(adjustSrcRow.getLong("fid"), adjustSrcRow.getBoolean("fistaxdeduction"));
        }
        
        // 调整单的是否认证抵扣
        Map<Long, Boolean> adjustDeductionMap = new HashMap<>(srcBillIds.size());
        // Adjustment bills whose source row was not returned get no entry and stay unchanged;
        // adjustment 11 with source 5 flagged true yields 11 -> true.
        for (Map.Entry<Long, Long> entrySet : adjustBillMap.entrySet()) {
            Boolean isTaxDeduction = adjustSrcDeductionMap.get(entrySet.getValue());
            if (isTaxDeduction != null) {
                adjustDeductionMap.put(entrySet.getKey(), isTaxDeduction);
            }
        }
        if (adjustDeductionMap.isEmpty()) {
            return;
        }
        List<Object[]> updateFinBillParams = new ArrayList<>(adjustDeductionMap.size());
        for (Map.Entry<Long, Boolean> entrySet : adjustDeductionMap.entrySet()) {
            Object[] param = new Object[2];
            // The Boolean is written back as '1' or '0', the char form the other passes use, so
            // the example pair becomes ['1', 11].
            param[0] = Boolean.TRUE.equals(entrySet.getValue())? '1': '0';
            param[1] = entrySet.getKey();
            updateFinBillParams.add(param);
            if (updateFinBillParams.size() == MAX_PROCESSNUMBER) {
                executeBatch(updateFinBillParams);;
                updateFinBillParams.clear();
            }
        }
        if (!updateFinBillParams.isEmpty()) {
            executeBatch(updateFinBillParams);
        }
    }

    /**
     * Runs one batched update of FISTAXDEDUCTION, each row ordered flag then fid; null or empty
     * input does nothing.
     */
    private void executeBatch(List<Object[]> updateFinBillParams) {
        if (updateFinBillParams == null || updateFinBillParams.isEmpty()) {
            return;
        }
        String updateSql = "UPDATE T_AP_FINAPBILL SET FISTAXDEDUCTION=? WHERE fid=?";
        DB.executeBatch(new DBRoute("ap"), updateSql, updateFinBillParams);
    }
	
	/**
	 * Fills orgIds from calculation policies with fsupporttaxamt '0' joined to main cost accounts
	 * ('1'), then splits ap_finapbill bill types into verify and non-verify sets by whether their
	 * number is in VerifyServiceHelper.getVerifyBillTypeNum().
	 */
	private void prepareFilterData() {
		// 不支持税额核算的主核算账簿对应的核算组织
        String sql = "select b.fcalorgid from t_cal_calpolicy a left join t_cal_costaccount b on a.fsupporttaxamt=?" 
		        + " and b.fismainaccount = ? and a.fid = b.fcalpolicyid";
		DataSet accountDataSet = DB.queryDataSet("FinApTaxDeductionUpgradePlugin", new DBRoute("cal"),
            sql, new Object[] {'0','1'});
		for (Row account : accountDataSet) {
			Long orgId = account.getLong("fcalorgid");
			// The join conditions sit in the ON clause, so unmatched rows come back without an
			// org; null and 0 ids are dropped, and the set removes duplicates.
			if (orgId != null && orgId != 0L) {
				orgIds.add(orgId);
			}
		}
		orgIdPara = new Object[orgIds.size()];
		for (int i = 0; i < orgIds.size(); i++) {
			orgIdPara[i] = '?';
		}
		
		// 按核销单据类型编码区分纳入核销与不纳入核销的单据类型
		Set<String> verifyBillTypeNum = VerifyServiceHelper.getVerifyBillTypeNum();
		// Returning here leaves both type placeholder arrays null, which doUpgrade treats as
		// nothing to do.
		if (verifyBillTypeNum == null || verifyBillTypeNum.isEmpty()) {
			return;
		}
		
        DataSet billTypeDataSet =
            DB.queryDataSet("FinApTaxDeductionUpgradePlugin", new DBRoute("sys"),
                "select fid,fnumber from T_BAS_BILLTYPE where fbillformid = ? ",
                new Object[] {"ap_finapbill"});
        for (Row billTypeRow : billTypeDataSet) {
            // The type id skipped below is the one upgradeAdjustSrcBill queries, so those bills
            // fall in neither verify set.
            long typeId = billTypeRow.getLong("fid");
            // 调整单单据类型单独处理
            if (typeId == 535203350950479872L) {
                continue;
            }
            if (verifyBillTypeNum.contains(billTypeRow.getString("fnumber"))) {
                partakeVerifyIds.add(typeId);
            } else {
                unPartakeVerifyIds.add(typeId);
            }
        }
        
        partakeVerifyPara = new Object[partakeVerifyIds.size()];
        for (int i = 0; i < partakeVerifyIds.size(); i++) {
            partakeVerifyPara[i] = '?';
        }
        
        unPartakeVerifyPara = new Object[unPartakeVerifyIds.size()];
        for (int i = 0; i < unPartakeVerifyIds.size(); i++) {
            unPartakeVerifyPara[i] = '?';
        }
		
	}
	
	/**
	 * Sets FISTAXDEDUCTION to '1' for every given bill id in one batch of single-parameter rows;
	 * null or empty input does nothing.
	 */
	private void updateFin(List<Long> needUpdateBillIds) {
		if (needUpdateBillIds == null || needUpdateBillIds.isEmpty()) {
			return;
		}

		List<Object[]> updateFinBillParams = new ArrayList<>(needUpdateBillIds.size());
		for (Long billId : needUpdateBillIds) {
			Object[] param = new Object[1];
			param[0] = billId;
			updateFinBillParams.add(param);
		}

		String updateSql = "UPDATE T_AP_FINAPBILL SET FISTAXDEDUCTION='1' WHERE FID=?";
		DB.executeBatch(new DBRoute("ap"), updateSql, updateFinBillParams);
	}

}
