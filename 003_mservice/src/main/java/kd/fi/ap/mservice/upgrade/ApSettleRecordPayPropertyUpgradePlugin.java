/*
 * Sets the business-partner type and id (FPAYPROPERTYTYPE, FPAYPROPERTYFIELD) on settlement
 * records and their entries. The process first reads every row and groups the bill ids by bill
 * entity name. It then maps each entity to the field that holds its business-partner reference and
 * loads those bills. From each loaded bill it batch-updates the rows with the reference's entity
 * name and id. Headers are handled first, then entries, by the same steps. The work is skipped
 * only when ArApHelper reports that both AP and AR are not enabled.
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
import kd.fi.arapcommon.consts.DBRouteConst;
import kd.fi.arapcommon.helper.ArApHelper;

/**
 * @Description:结算记录业务往来信息升级
 */
public class ApSettleRecordPayPropertyUpgradePlugin implements IUpgradeService {

    @Override
    public UpgradeResult beforeExecuteSqlWithResult(String ver, String iteration, String dbKey, String sqlFileName) {
        // Both checks must hold to skip, so the upgrade runs if either AP or AR is enabled.
        if (ArApHelper.queryApIsNotInit() && ArApHelper.queryArIsNotInit()) {  //未启用应付和应收
            Map<String, Object> resultMap = new HashMap<>(4);
            resultMap.put("info", "is not need Upgrade");
            resultMap.put("success", Boolean.TRUE);
            return new UpgradeResult(resultMap);
        }
        return new UpgradeResult(beforeExecuteSql(ver, iteration, dbKey, sqlFileName));
    }

    public Map<String, Object> beforeExecuteSql(String ver, String iteration, String dbKey, String sqlFileName) {
        // success is never set to false; a caught exception is reported only by replacing log and
        // info with its stack trace.
        boolean success = true;
        String log = "Ap SettleRecord PayProperty Upgrade SUCCESS!";
        String info = "Ap SettleRecord PayProperty Upgrade SUCCESS!";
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
     * 刷新结算记录业务往来类型和业务往来标识
     */
    private void upgrade() {
        // 更新业务往来类型、业务往来标识赋值
        //查出所有的结算记录和明细，通过单据id和单据标识查询对应的业务往来并更新
        String settleRecordQuerySql = "SELECT FMAINBILLID,FMAINBILLENTITY FROM T_AP_SETTLERECORD";
        // There is no WHERE clause, so every header row is read, including rows already filled,
        // and a rerun rewrites their values.
        DataSet settleRecordDataSet = DB.queryDataSet("AP.QUERYSETTLERECORD", DBRouteConst.AP, settleRecordQuerySql);
        Map<String, List<Long>> map = new HashMap<>();
        // Grouping example: rows (1, ap_finapbill), (2, cas_paybill), (3, ap_finapbill) give
        // {ap_finapbill: [1, 3], cas_paybill: [2]}. A repeated bill id is added again.
        for (Row row : settleRecordDataSet) {
           String billIdentity = row.getString("FMAINBILLENTITY");
           if (!map.containsKey(billIdentity)){
               List<Long> billIds = new ArrayList<>();
               billIds.add(row.getLong("FMAINBILLID"));
               map.put(billIdentity,billIds);
           }else{
               map.get(billIdentity).add(row.getLong("FMAINBILLID"));
           }
        }
        List<Object[]> params = new ArrayList<>();
        String settleRecordUpadateSql = "UPDATE T_AP_SETTLERECORD SET FPAYPROPERTYTYPE = ? ,FPAYPROPERTYFIELD = ? WHERE FMAINBILLID = ?";
        // Each entity group is loaded separately because BusinessDataServiceHelper.load takes one
        // entity name per call. All groups append to the shared params list.
        map.forEach((key,value) ->{
            QFilter filter = new QFilter("id", "in", value);
            String payPropertyType = getSelectorByBillIdentity(key);
            // An entity without a known selector is skipped, so its rows keep their current
            // values.
            if (!"".equals(payPropertyType)){
                // The selector is added to the field list so the reference object is loaded
                // together with each bill's id.
                DynamicObject[] bills = BusinessDataServiceHelper.load(key, "id," + payPropertyType, filter.toArray());
                for (DynamicObject bill : bills) {
                    // A bill whose reference field is empty gives no parameter.
                    DynamicObject payPropertyDO = bill.getDynamicObject(payPropertyType);
                    if (payPropertyDO != null){
                        long payPropertyId = payPropertyDO.getLong("id");
                        // The values match the placeholders in order: the entity type name of the
                        // referenced object, its id, and the bill id that the WHERE clause
                        // matches.
                        Object[] param = {payPropertyDO.getDataEntityType().getName(),payPropertyId, bill.getLong("id")};
                        params.add(param);
                    }
                }
            }

        });
        if (params.size() > 0) {
            // The WHERE clause uses only FMAINBILLID, so every header row with that id gets the
            // values, whatever its FMAINBILLENTITY.
            DB.executeBatch(DBRouteConst.AP, settleRecordUpadateSql, params);
        }

        //更新T_AP_SETTLERECORDENTRY的业务往来信息
        String settleRecordEntryQuerySql = "SELECT FBILLID,FBILLENTITY FROM T_AP_SETTLERECORDENTRY";
        // The entry table gets the same treatment, grouped by FBILLENTITY and keyed by FBILLID.
        DataSet settleRecordEntryDataSet = DB.queryDataSet("AP.QUERYSETTLERECORDENTRY", DBRouteConst.AP, settleRecordEntryQuerySql);
        Map<String, List<Long>> entryMap = new HashMap<>();
        for (Row row : settleRecordEntryDataSet) {
            String billIdentity = row.getString("FBILLENTITY");
            if (!entryMap.containsKey(billIdentity)){
                List<Long> billIds = new ArrayList<>();
                billIds.add(row.getLong("FBILLID"));
                entryMap.put(billIdentity,billIds);
            }else{
                entryMap.get(billIdentity).add(row.getLong("FBILLID"));
            }
        }
        List<Object[]> params0 = new ArrayList<>();
        String settleRecordEntryUpadateSql = "UPDATE T_AP_SETTLERECORDENTRY SET FPAYPROPERTYTYPE = ?,FPAYPROPERTYFIELD = ? WHERE FBILLID = ?";
        entryMap.forEach((key,value) ->{
            QFilter filter = new QFilter("id", "in", value);
            String payPropertyType = getSelectorByBillIdentity(key);
            if (!"".equals(payPropertyType)) {
                DynamicObject[] bills = BusinessDataServiceHelper.load(key, "id," + payPropertyType, filter.toArray());
                for (DynamicObject bill : bills) {
                    DynamicObject payPropertyDO = bill.getDynamicObject(payPropertyType);
                    if (payPropertyDO != null) {
                        long payPropertyId = payPropertyDO.getLong("id");
                        Object[] param = {payPropertyDO.getDataEntityType().getName(), payPropertyId, bill.getLong("id")};
                        params0.add(param);
                    }
                }
            }
        });
        // The batch update runs only when at least one entry bill produced parameters.
        if (params0.size() > 0) {
            DB.executeBatch(DBRouteConst.AP, settleRecordEntryUpadateSql, params0);
        }
    }

    /**
     * The AR and AP finance bills keep the reference in payproperty, receipt bills in
     * receivingtype, and payment bills in paymenttype. Any other entity, null included, gets an
     * empty string, which the callers treat as "skip this group".
     */
    private String getSelectorByBillIdentity(String billIdentity) {
        if ("ar_finarbill".equals(billIdentity) || "ap_finapbill".equals(billIdentity)){
            return "payproperty";
        } else if ("cas_recbill".equals(billIdentity)){
            return "receivingtype";
        } else if ("cas_paybill".equals(billIdentity)){
            return "paymenttype";
        } else {
            return "";
        }
    }

    /**
     * Formatting of the stack trace is delegated to ArApHelper.
     */
    private String getStackTraceMessage(Exception e) {
        return ArApHelper.getStackTraceMessage(e);
    }
}
