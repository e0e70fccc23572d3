/*
 * Fills two fields on payable liquidation entries whose fpaypropertyid is 0. It first computes the
 * local-currency liquidation amount from each liquidation bill's exchange rate and base currency
 * precision. It then copies the pay property of each source bill that loads as ap_finapbill onto
 * every entry with that source id. Distinct liquidation ids and source ids are collected in one
 * pass over the query, and the other steps work on separate copies of that DataSet.
 * beforeExecuteSqlWithResult runs this only when payables are initialized and puts the returned or
 * exception text in log and info.
 */
package kd.fi.ap.mservice.upgrade;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.orm.query.QFilter;
import kd.bos.service.upgrade.IUpgradeService;
import kd.bos.service.upgrade.UpgradeResult;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.arapcommon.consts.DBRouteConst;
import kd.fi.arapcommon.helper.ArApHelper;

/**
 * 核销记录升级，新增字段
 * 本位币核销金额，付款属性
 */
public class LqdDataUpgradePlugin implements IUpgradeService {

    /**
     * success is never set to false here, so a failure shows up only as stack trace text in log
     * and info.
     */
    @Override
    public UpgradeResult beforeExecuteSqlWithResult(String ver, String iteration, String dbKey, String sqlFileName) {

        // 判断应付是否已初始化，否则跳过升级
        if(ArApHelper.queryApIsNotInit()){
            Map<String, Object> resultMap = new HashMap<String, Object>(4);
            resultMap.put("info", "is not need Upgrade");
            resultMap.put("success", Boolean.TRUE);
            return new UpgradeResult(resultMap);
        }

        //升级结果信息：
        boolean success = true;
        String info = "Ap Liquidation Data Upgrade SUCCESS!";
        try {
            info = upgrade();
        }catch (Exception e){
            info = getStackTraceMessage(e);
        }
        Map<String, Object> resultMap = new HashMap<String, Object>(4);
        resultMap.put("success", success);
        resultMap.put("log", info);
        resultMap.put("el", "");
        resultMap.put("info", info);
        return new UpgradeResult(resultMap);
    }

    /**
     * 升级
     */
    public String upgrade(){
        // Returns a message counting the rows written by each batch, or a fixed message when no
        // entry matches.
        String info = "Ap Liquidation Data Upgrade SUCCESS!";
        //付款属性为0的核销记录：按汇率计算本位币核销金额flqdlocalamt
        //源单为财务应付单时，将fpaypropertyid更新为源单的付款属性
        String lqdQuerySql = "select fid,fentryid,fsourcebillid,funsettleamt from t_ap_liquidationentry where fpaypropertyid=0";
        // The copies are taken from the query result so that the id collection pass and the
        // per-bill passes each iterate their own DataSet.
        DataSet lqdDataSetTemp = DB.queryDataSet("AP.QUERYUPDATELQD", DBRouteConst.AP, lqdQuerySql);
        DataSet lqdDataSet = lqdDataSetTemp.copy();

        if (lqdDataSetTemp.isEmpty()) {
            info = "No data to upgrade was found.";
            return info;
        }
        DataSet lqdDataSet2 = lqdDataSet.copy();
        // 用于id去重
        Map<Long, Long> lqdIdsExist = new HashMap<>();
        Map<Long, Long> srcIdsExist = new HashMap<>();

        List<Long> lqdIds = new LinkedList<>();
        List<Long> srcIds = new LinkedList<>();
        for (Row row : lqdDataSet) {
            Long fid = row.getLong("fid");
            Long fsourcebillid = row.getLong("fsourcebillid");
            if (!lqdIdsExist.containsKey(fid)) {
                lqdIdsExist.put(fid, fid);
                lqdIds.add(fid);
            }
            if (!srcIdsExist.containsKey(fsourcebillid)) {
                srcIdsExist.put(fsourcebillid, fsourcebillid);
                srcIds.add(fsourcebillid);
            }
        }
        // Only bills with an exchange rate and a base currency take part; any other bill is
        // skipped by the check below.
        QFilter filter = new QFilter("id", "in", lqdIds);
        DynamicObject[] apLqdBills = BusinessDataServiceHelper.load("ap_liquidation",
                "id,exchangerate,basecurrency", filter.toArray());
        List<Object[]> lqdLocAmtParams = new LinkedList<>();
        for (DynamicObject apLqdBill : apLqdBills) {
            BigDecimal exchangerate = apLqdBill.getBigDecimal("exchangerate");
            DynamicObject bascur = apLqdBill.getDynamicObject("basecurrency");
            if (bascur == null || exchangerate == null) {
                continue;
            }
            int baseprecision = bascur.getInt("amtprecision");
            // A fresh copy is iterated for every loaded bill, so the work grows with bills times
            // entries.
            DataSet lqdDataSet3 = lqdDataSet2.copy();
            for (Row row : lqdDataSet3) {
                if (row.getLong("fid").longValue() == apLqdBill.getLong("id")) {
                    // Example: funsettleamt 33.33 at rate 1.5 gives 49.995, which HALF_UP rounds
                    // to 50.00 when the base currency precision is 2.
                    BigDecimal lqdlocalamt = row.getBigDecimal("funsettleamt").multiply(exchangerate).setScale(baseprecision,
                            RoundingMode.HALF_UP);
                    // The element order matches updateLqdLocAmtSql: the amount, then fid, then
                    // fentryid.
                    Object[] param = {lqdlocalamt, row.getLong("fid"), row.getLong("fentryid")};
                    lqdLocAmtParams.add(param);
                }
            }
        }

        // 执行sql
        String updateLqdLocAmtSql = "update t_ap_liquidationentry set flqdlocalamt=? where fid=? and fentryid=?";
        if (lqdLocAmtParams.size() > 0) {
            DB.executeBatch(DBRouteConst.AP, updateLqdLocAmtSql, lqdLocAmtParams);
        }

        // Source ids that are not financial payable bills do not load, so their entries keep pay
        // property 0.
        QFilter finapFilter = new QFilter("id", "in", srcIds);
        DynamicObject[] finapBills = BusinessDataServiceHelper.load("ap_finapbill",
                "id" + "," + "payproperty", finapFilter.toArray());
        List<Object[]> paypropertyParams = new LinkedList<>();
        for (DynamicObject finapBill : finapBills) {
            DynamicObject payproperty = finapBill.getDynamicObject("payproperty");
            if (payproperty == null) {
                continue;
            }else{
                long paypropertyid = payproperty.getLong("id");
                // The UPDATE matches only on fsourcebillid, so it sets the pay property on every
                // liquidation entry with that source, not only the entries selected above.
                Object[] param = {paypropertyid, finapBill.getLong("id")};
                paypropertyParams.add(param);
            }
        }
        // 执行sql
        String updateLqdPaypropertySql = "update t_ap_liquidationentry set fpaypropertyid=? where fsourcebillid=?";
        if (paypropertyParams.size() > 0) {
            DB.executeBatch(DBRouteConst.AP, updateLqdPaypropertySql, paypropertyParams);
        }
        // The two counts are the numbers of parameter rows in each batch, not the number of rows
        // the database changed.
        info = String.format("Ap Liquidation Data Upgrade flqdlocalamt[%s],fpaypropertyid[%s] SUCCESS!",lqdLocAmtParams.size(),paypropertyParams.size());

        return info;
    }

    /**
     * 获取异常堆栈信息
     *
     * @return 异常堆栈信息
     */
    private String getStackTraceMessage (Exception e){
        return ArApHelper.getStackTraceMessage(e);
    }
}
