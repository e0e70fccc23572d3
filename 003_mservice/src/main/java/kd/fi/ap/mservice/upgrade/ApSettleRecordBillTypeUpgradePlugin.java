/*
 * Fills in the blank bill-type field on AP settlement records, and on their entries, wherever the
 * referenced bill is an AP finance bill (ap_finapbill). The same steps run once for the header
 * table and once for the entry table. First the bill ids whose FBILLTYPE is blank are collected.
 * Those bills are then loaded to read their bill-type number, and each row is batch-updated by
 * bill id. The work runs before the upgrade SQL and is skipped when ArApHelper reports that AP is
 * not enabled. Any exception is caught and reported through the result map.
 */
package kd.fi.ap.mservice.upgrade;

import java.util.ArrayList;
import java.util.HashMap;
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
import kd.bos.util.StringUtils;
import kd.fi.arapcommon.consts.DBRouteConst;
import kd.fi.arapcommon.helper.ArApHelper;

/**
 * @Description:应付结算记录单据类型生成
 */
public class ApSettleRecordBillTypeUpgradePlugin implements IUpgradeService {

    @Override
    public UpgradeResult beforeExecuteSqlWithResult(String ver, String iteration, String dbKey, String sqlFileName) {
        // When AP is not enabled, a success result carrying only an info message is returned, and
        // neither table is read or written.
        if (ArApHelper.queryApIsNotInit()) {  //未启用应付
            Map<String, Object> resultMap = new HashMap<>(4);
            resultMap.put("info", "is not need Upgrade");
            resultMap.put("success", Boolean.TRUE);
            return new UpgradeResult(resultMap);
        }
        return new UpgradeResult(beforeExecuteSql(ver, iteration, dbKey, sqlFileName));
    }

    public Map<String, Object> beforeExecuteSql(String ver, String iteration, String dbKey, String sqlFileName) {
        // success stays true on every path; an exception shows up only because its stack trace
        // replaces the success text in log and info.
        boolean success = true;
        String log = "Ap SettleRecord BillType Upgrade SUCCESS!";
        String info = "Ap SettleRecord BillType Upgrade SUCCESS!";
        try {
            //更新应付结算记录
            upgrade();
        } catch (Exception e) {
            log = getStackTraceMessage(e);
            info = log;
        }

        Map<String, Object> resultMap = new HashMap<>(4);
        resultMap.put("success", success);
        resultMap.put("log", log);
        resultMap.put("el", "");
        resultMap.put("info", info);
        return resultMap;
    }

    /**
     * 刷新应付结算记录单类型标识
     */
    private void upgrade() {
        //更新T_AP_SETTLERECORD的主单类型
        String settleRecordQuerySql = "SELECT FMAINBILLID FROM T_AP_SETTLERECORD " + "WHERE FBILLTYPE = ' ' AND FMAINBILLENTITY = 'ap_finapbill'";
        // The filter matches FBILLTYPE equal to a single space. Rows whose bill type is already
        // filled are not selected.
        DataSet settleRecordDataSet = DB.queryDataSet("AP.QUERYSETTLERECORD", DBRouteConst.AP, settleRecordQuerySql);
        List<Long> apbillPks = new ArrayList<>(100);
        for (Row row : settleRecordDataSet) {
            apbillPks.add(row.getLong("FMAINBILLID"));
        }
        String settleRecordUpadateSql = "UPDATE T_AP_SETTLERECORD SET FBILLTYPE = ?  " + "WHERE FMAINBILLID = ?";

        QFilter filter = new QFilter("id", "in", apbillPks);
        DynamicObject[] bills = BusinessDataServiceHelper.load("ap_finapbill", "id,billtypeid", filter.toArray());
        List<Object[]> params = new ArrayList<>(100);
        for (DynamicObject bill : bills) {
            // The number is read through the billtypeid reference. A bill without a number, or
            // without an id, gets no parameter, so its settlement records keep the blank value.
            String billtype = bill.getString("billtypeid.number");
            Long id = bill.getLong("id");
            if (StringUtils.isNotEmpty(billtype) && id != null) {
                // Parameter order follows the placeholders in the update: bill-type number first,
                // then bill id. For example, bill 1001 of type ApFin_pur_BT_S yields
                // {"ApFin_pur_BT_S", 1001}.
                Object[] param = {billtype, id};
                params.add(param);
            }
        }
        // The batch update is skipped when no bill produced a parameter, for example when no blank
        // rows were found.
        if (params.size() > 0) {
            // The WHERE clause uses only FMAINBILLID, so every header row with that main bill id
            // gets the number, whatever its current FBILLTYPE.
            DB.executeBatch(DBRouteConst.AP, settleRecordUpadateSql, params);
        }

        //更新T_AP_SETTLERECORDENTRY的单据类型
        String settleRecordEntryQuerySql = "SELECT FBILLID FROM T_AP_SETTLERECORDENTRY " + "WHERE FBILLTYPE = ' ' AND FBILLENTITY = 'ap_finapbill'";
        // The same collect, load and update steps are repeated for entry rows, which are keyed by
        // FBILLID and FBILLENTITY instead of the main-bill columns.
        DataSet settleRecordEntryDataSet = DB.queryDataSet("AP.QUERYSETTLERECORDENTRY", DBRouteConst.AP, settleRecordEntryQuerySql);
        List<Long> apbillPks0 = new ArrayList<>(100);
        for (Row row : settleRecordEntryDataSet) {
            apbillPks0.add(row.getLong("FBILLID"));
        }
        String settleRecordEntryUpadateSql = "UPDATE T_AP_SETTLERECORDENTRY SET FBILLTYPE = ?  " + "WHERE FBILLID = ?";

        QFilter filter0 = new QFilter("id", "in", apbillPks0);
        DynamicObject[] bills0 = BusinessDataServiceHelper.load("ap_finapbill", "id,billtypeid", filter0.toArray());
        List<Object[]> params0 = new ArrayList<>(100);
        for (DynamicObject bill : bills0) {
            String billtype = bill.getString("billtypeid.number");
            Long id = bill.getLong("id");
            if (StringUtils.isNotEmpty(billtype) && id != null) {
                Object[] param = {billtype, id};
                params0.add(param);
            }
        }
        if (params0.size() > 0) {
            // Each entry row with a matching FBILLID receives the loaded bill-type number.
            DB.executeBatch(DBRouteConst.AP, settleRecordEntryUpadateSql, params0);
        }
    }

    /**
     * Formatting of the stack trace is delegated to ArApHelper.
     */
    private String getStackTraceMessage(Exception e) {
        return ArApHelper.getStackTraceMessage(e);
    }
}
