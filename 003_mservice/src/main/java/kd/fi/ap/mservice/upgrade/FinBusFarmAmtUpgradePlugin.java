/*
 * Fills in the booked cost and the current deductible amount on the entries of payable bills whose
 * business date falls within the last 180 days. beforeExecuteSqlWithResult runs only once payables
 * are initialized, and it runs the business bill pass and then the financial bill pass inside one
 * transaction. Each pass reads bill ids and splits them into two lists, which are flushed in
 * batches of 10000 to a batch UPDATE keyed by bill id. The UPDATE formula depends on which list a
 * bill lands in.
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
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.service.upgrade.IUpgradeService;
import kd.bos.service.upgrade.UpgradeResult;
import kd.fi.arapcommon.helper.ArApHelper;
import kd.fi.arapcommon.util.DateUtils;

/**
 *  农产品进项税升级插件
 *  升级最近半年财务应付单、业务应付单分录的入账成本与本期可抵扣金额
 */
public class FinBusFarmAmtUpgradePlugin implements IUpgradeService {

    /**
     * Flush threshold for each id list; a list is written out when its size reaches exactly this
     * value, then cleared.
     */
    private static final int MAX_PROCESSNUMBER = 10000;


    /**
     * Returns early with success when payables are not initialized. Otherwise the business bills
     * are updated before the financial bills under TX.required, so both sets of updates are
     * committed together or rolled back together.
     */
    @Override
    public UpgradeResult beforeExecuteSqlWithResult(String ver, String iteration, String dbKey, String sqlFileName) {
        String log = "";
        // 判断应付是否已初始化，否则跳过升级
        if(ArApHelper.queryApIsNotInit()){
            Map<String, Object> resultMap = new HashMap<String, Object>(4);
            resultMap.put("info", "is not need Upgrade");
            resultMap.put("success", Boolean.TRUE);
            return new UpgradeResult(resultMap);
        }
        // 在同一事务中升级业务应付与财务应付，异常时回滚
        try (TXHandle txHandle = TX.required()) {
            try{
                upgradeBusBills();
                upgradeFinBills();
            }catch(Exception e){
                // Marking rollback undoes any batches already executed in either pass; the stack
                // trace becomes the log text of the result.
                txHandle.markRollback();
                log = getStackTraceMessage(e);
            }
        }
        // 生成升级结果
        UpgradeResult upgradeResult = new UpgradeResult();
        // The result is built the same way whether or not an exception was caught, and only the
        // log text differs.
        upgradeResult.setSuccess(true);
        upgradeResult.setLog(log);
        return upgradeResult;
    }


    /**
     * 财务应付单升级字段
     */
    public void upgradeFinBills() {
        // 根据是否农产品标识分批处理数据
        // 查询最近半年的单据
        List<Object> queryArgs  = new ArrayList<>(1);
        // 查询半年前的日期
        Date beginDate = DateUtils.getNextDay(new Date(), -180);
        // The cutoff date is the only bind parameter, so only bills with fbizdate later than it
        // are read.
        queryArgs.add(beginDate);
        String queryIsTaxSql = "select fid,fistaxdeduction from t_ap_finapbill where fbizdate > ? ";
        DataSet allFinDataSet = DB.queryDataSet("FinBusFarmAmtUpgradePlugin", DBRoute.of("ap"), queryIsTaxSql, queryArgs.toArray());
        List<Long> needUpdateFinTaxIds = new ArrayList<>(64);
        List<Long> needUpdateFinNoTaxIds = new ArrayList<>(64);
        // Each bill header row goes to exactly one of the two lists, according to its
        // fistaxdeduction flag.
        for (Row finRow : allFinDataSet) {
            // 是否农产品
            boolean isTaxDeduction = finRow.getBoolean("fistaxdeduction");
            // 根据标识拆分
            if (isTaxDeduction) {
                needUpdateFinTaxIds.add(finRow.getLong("fid"));
            } else {
                needUpdateFinNoTaxIds.add(finRow.getLong("fid"));
            }
            // 批量处理数据每一万条执行一次
            if (needUpdateFinTaxIds.size() == MAX_PROCESSNUMBER) {
                updateTaxFinEntry(needUpdateFinTaxIds, true);
                needUpdateFinTaxIds.clear();
            }
            if (needUpdateFinNoTaxIds.size() == MAX_PROCESSNUMBER) {
                updateTaxFinEntry(needUpdateFinNoTaxIds, false);
                needUpdateFinNoTaxIds.clear();
            }
        }
        // 剩余的数据最后执行一次
        if (!needUpdateFinTaxIds.isEmpty()) {
            updateTaxFinEntry(needUpdateFinTaxIds, true);
        }
        // 剩余的数据最后执行一次
        if (!needUpdateFinNoTaxIds.isEmpty()) {
            updateTaxFinEntry(needUpdateFinNoTaxIds, false);
        }
    }


    /**
     * 更新财务应付数据
     *
     * @param needUpdateBillIds 需要更新的单据id
     * @param isTax             是否农产品
     */
    private void updateTaxFinEntry(List<Long> needUpdateBillIds, boolean isTax) {
        // A null or empty list is a no-op, so callers can pass leftovers without checking.
        if (needUpdateBillIds == null || needUpdateBillIds.isEmpty()) {
            return;
        }
        List<Object[]> updateFinBillParams = new ArrayList<>(needUpdateBillIds.size());
        // 更新参数
        for (Long billId : needUpdateBillIds) {
            // Each parameter row holds one bill id, so the statement runs once per bill and
            // updates every detail entry with that fid.
            Object[] param = new Object[]{billId};
            updateFinBillParams.add(param);
        }
        // 构造sql语句
        String updateSql = "";
        // Example for the flagged case: famountbase 100 and fpricetaxtotalbase 109 give
        // fintercostamt 100 and fcurdeductibleamt 9. The other branch sets only fintercostamt and
        // leaves fcurdeductibleamt as it is.
        if (isTax) {
            // 是农产品，入账成本取本位币金额，本期可抵扣金额取本位币价税合计与本位币金额之差
            updateSql = "update t_ap_finapbilldetailentry set fintercostamt=famountbase,fcurdeductibleamt=fpricetaxtotalbase-famountbase where fid = ?";
        } else {
            // 非农产品，入账成本取本位币价税合计
            updateSql = "update t_ap_finapbilldetailentry set fintercostamt=fpricetaxtotalbase where fid = ?";
        }
        DB.executeBatch(new DBRoute("ap"), updateSql, updateFinBillParams);
    }


    /**
     * 供应链单据升级字段
     */
    public void upgradeBusBills() {
        // 获取增值税计入成本且为主账簿的成本账簿的核算组织
        String sql = "select b.fcalorgid from t_cal_calpolicy a left join t_cal_costaccount b on a.fsupporttaxamt=? and " +
                "b.fismainaccount = ? and a.fid = b.fcalpolicyid";
        // The two bind values are the char '1', matched against fsupporttaxamt and fismainaccount
        // in the join condition on the cal route.
        DataSet accountDataSet = DB.queryDataSet("FinApTaxDeductionUpgradePlugin", new DBRoute("cal"), sql,
                new Object[]{'1', '1'});
        // 构造成本核算组织数据
        Set taxOrgIds = new HashSet(10);
        for (Row account : accountDataSet) {
            Long orgId = account.getLong("fcalorgid");
            taxOrgIds.add(orgId);
        }
        // 通过成本核算组织更新供应链数据
        queryAndUpdateTaxEntry(taxOrgIds);
    }

    /**
     * 根据成本核算组织查询供应链数据
     *
     * @param taxOrgIds 成本核算组织
     */
    private void queryAndUpdateTaxEntry(Set taxOrgIds) {
        // 最近半年单据判断含税/不含税
        List<Object> queryArgs = new ArrayList<>(1 + taxOrgIds.size());
        // 查询半年前的日期
        Date beginDate = DateUtils.getNextDay(new Date(), -180);
        queryArgs.add(beginDate);
        // Only the bill id and org are needed, because the choice of branch depends solely on
        // whether the org is in taxOrgIds.
        String queryIsTaxSql = "select fid,forgid from t_ap_busbill where fbizdate > ? ";
        DataSet allFinDataSet = DB.queryDataSet("FinBusFarmAmtUpgradePlugin", DBRoute.of("ap"), queryIsTaxSql, queryArgs.toArray());
        List<Long> needUpdateBusTaxIds = new ArrayList<>(64);
        List<Long> needUpdateBusNoTaxIds = new ArrayList<>(64);
        for (Row finRow : allFinDataSet) {
            Long orgId = finRow.getLong("forgid");
            // 找到对应成本核算组织则为含税单
            if (taxOrgIds.size() > 0 && taxOrgIds.contains(orgId)) {
                needUpdateBusTaxIds.add(finRow.getLong("fid"));
            } else {
                needUpdateBusNoTaxIds.add(finRow.getLong("fid"));
            }
            // 批量处理数据每一万条执行一次
            if (needUpdateBusTaxIds.size() == MAX_PROCESSNUMBER) {
                updateTaxEntry(needUpdateBusTaxIds, true);
                needUpdateBusTaxIds.clear();
            }
            if (needUpdateBusNoTaxIds.size() == MAX_PROCESSNUMBER) {
                updateTaxEntry(needUpdateBusNoTaxIds, false);
                needUpdateBusNoTaxIds.clear();
            }
        }
        // 剩余的数据最后执行一次
        if (!needUpdateBusTaxIds.isEmpty()) {
            updateTaxEntry(needUpdateBusTaxIds, true);
        }
        // 剩余的数据最后执行一次
        if (!needUpdateBusNoTaxIds.isEmpty()) {
            updateTaxEntry(needUpdateBusNoTaxIds, false);
        }
    }


    /**
     * 更新供应链数据
     *
     * @param needUpdateBillIds 需要更新的单据id
     * @param isTax             是否含税
     */
    private void updateTaxEntry(List<Long> needUpdateBillIds, boolean isTax) {
        if (needUpdateBillIds == null || needUpdateBillIds.isEmpty()) {
            return;
        }
        List<Object[]> updateFinBillParams = new ArrayList<>(needUpdateBillIds.size());
        // 更新参数
        for (Long billId : needUpdateBillIds) {
            Object[] param = new Object[]{billId};
            updateFinBillParams.add(param);
        }
        // 构造sql语句
        String updateSql = "";
        if (isTax) {
            // 含税，入账成本取本位币金额，本期可抵扣金额取本位币税额
            updateSql = "update t_ap_busbillentry set fintercostamt=flocalamt,fcurdeductibleamt=ftaxlocalamt where fid = ?";
        } else {
            // 不含税，入账成本取本位币价税合计
            updateSql = "update t_ap_busbillentry set fintercostamt=fpricetaxtotalbase where fid = ?";
        }
        // This has the same batch shape as updateTaxFinEntry, with one parameter row per bill id
        // on the ap route.
        DB.executeBatch(new DBRoute("ap"), updateSql, updateFinBillParams);
    }


    /**
     * 获取异常堆栈信息
     *
     * @return 异常堆栈信息
     */
    public String getStackTraceMessage (Exception e){
        // Delegates to ArApHelper so the log text has the same format as the other upgrade
        // plugins.
        return ArApHelper.getStackTraceMessage(e);
    }
}
