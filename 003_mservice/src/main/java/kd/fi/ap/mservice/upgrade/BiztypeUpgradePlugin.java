/*
 * Adds preset business type rows to the entry list stored as JSON in bill type parameter records.
 * The entry method opens a transaction and runs upgradeBizType, which calls updateBizType once per
 * pair of form id and bill type id, each with a fragment of rows. updateBizType reads the stored
 * fdata through the sys route and appends only rows whose biztypenumber_id is not already listed.
 * It renumbers their seq after the existing rows and writes the whole document back. A second run
 * adds nothing to a record whose rows are all present.
 */
package kd.fi.ap.mservice.upgrade;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.List;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.service.upgrade.IUpgradeService;
import kd.bos.service.upgrade.UpgradeResult;
import kd.fi.arapcommon.helper.ArApHelper;

/**
 * Keeps no fields, so each run works only from what the database holds at that moment.
 */
public class BiztypeUpgradePlugin implements IUpgradeService {

    /**
     * Runs all six updates in one required transaction, so an exception from any of them marks the
     * whole transaction for rollback. The exception is caught and not rethrown. Its stack trace
     * text becomes the log, and the result is still marked successful, so a caller learns of a
     * failure only by reading the log.
     */
    @Override
    public UpgradeResult beforeExecuteSqlWithResult(String ver, String iteration, String dbKey, String sqlFileName) {
        String log = "";
        // Closing the handle at the end of this block ends the transaction, so markRollback has to
        // run before that close for the writes to be undone.
        try (TXHandle txHandle = TX.required()) {
            try {
                upgradeBizType();
            } catch (Exception e) {
                txHandle.markRollback();
                log = getStackTraceMessage(e);
            }
        }
        UpgradeResult upgradeResult = new UpgradeResult();
        // Success is true on both paths; when nothing is thrown, the log stays the empty string
        // set above.
        upgradeResult.setSuccess(true);
        upgradeResult.setLog(log);
        return upgradeResult;
    }

    /**
     * Applies fixed row sets to six bill type parameter records, split across ap_busbill and
     * ap_finapbill. The calls are independent, and a record with no fdata is skipped without
     * error.
     */
    public void upgradeBizType() {
        // Three entry objects joined by commas, with no enclosing brackets; updateBizType wraps
        // them in an array. The seq values inside are replaced on append, and biztypenumber_id is
        // the key checked for duplicates.
        String insertdata = "{\"_Type_\":\"entryentity\",\"biztypenumber\":{\"number\":\"4011\",\"masterid\":966651870204521472,\"_Type_\":\"bd_biztype\",\"multilanguagetext\":[{\"_Type_\":\"locale\",\"pkid\":\"1/Q3QMIUP=+F\",\"name\":\"普通委外\",\"description\":\"普通委外\",\"localeid\":\"zh_CN\"},{\"_Type_\":\"locale\",\"pkid\":\"1/Q3QMIUP=+G\",\"name\":\"普通委外\",\"description\":\"普通委外\",\"localeid\":\"zh_TW\"},{\"_Type_\":\"locale\",\"pkid\":\"26/ZY/Y5R2HQ\",\"name\":\"Generic Subcontracting\",\"description\":\"Generic Subcontracting\",\"localeid\":\"en_US\"}],\"ispreset\":true,\"name\":{\"zh_TW\":\"普通委外\",\"en_US\":\"Generic Subcontracting\",\"GLang\":\"普通委外\",\"zh_CN\":\"普通委外\"},\"id\":966651870204521472},\"ispreset\":true,\"biztypenumber_id\":966651870204521472,\"id\":0,\"isdefault\":false,\"seq\":2},{\"_Type_\":\"entryentity\",\"biztypenumber\":{\"number\":\"WX110\",\"masterid\":1002795213917594624,\"_Type_\":\"bd_biztype\",\"multilanguagetext\":[{\"_Type_\":\"locale\",\"pkid\":\"1459ZJQN6FCV\",\"name\":\"產品委外\",\"description\":\"\",\"localeid\":\"zh_TW\"},{\"_Type_\":\"locale\",\"pkid\":\"26/ZY/Y5R35=\",\"name\":\"Product Subcontracting\",\"description\":\"\",\"localeid\":\"en_US\"},{\"_Type_\":\"locale\",\"pkid\":\"1459ZJQN6FCU\",\"name\":\"产品委外\",\"description\":\"\",\"localeid\":\"zh_CN\"}],\"ispreset\":true,\"name\":{\"zh_TW\":\"產品委外\",\"en_US\":\"Product Subcontracting\",\"GLang\":\"产品委外\",\"zh_CN\":\"产品委外\"},\"id\":1002795213917594624},\"ispreset\":true,\"biztypenumber_id\":1002795213917594624,\"id\":0,\"isdefault\":false,\"seq\":3},{\"_Type_\":\"entryentity\",\"biztypenumber\":{\"number\":\"115\",\"masterid\":1442618928659432448,\"_Type_\":\"bd_biztype\",\"multilanguagetext\":[{\"_Type_\":\"locale\",\"pkid\":\"2I6F4FH7DPFN\",\"name\":\"委外采购\",\"description\":\"\",\"localeid\":\"zh_CN\"},{\"_Type_\":\"locale\",\"pkid\":\"2I6F4FH7DPFO\",\"name\":\"委外采購\",\"description\":\"\",\"localeid\":\"zh_TW\"}],\"ispreset\":true,\"name\":{\"zh_TW\":\"委外采購\",\"zh_CN\":\"委外采购\"},\"id\":1442618928659432448},\"ispreset\":true,\"biztypenumber_id\":1442618928659432448,\"id\":0,\"isdefault\":false,\"seq\":4}";
        updateBizType("ap_busbill", 688833926805888000L, insertdata);

        // The same three rows as above, applied to an ap_finapbill record.
        String insertdata2 = "{\"_Type_\":\"entryentity\",\"biztypenumber\":{\"number\":\"4011\",\"masterid\":966651870204521472,\"_Type_\":\"bd_biztype\",\"multilanguagetext\":[{\"_Type_\":\"locale\",\"pkid\":\"1/Q3QMIUP=+F\",\"name\":\"普通委外\",\"description\":\"普通委外\",\"localeid\":\"zh_CN\"},{\"_Type_\":\"locale\",\"pkid\":\"1/Q3QMIUP=+G\",\"name\":\"普通委外\",\"description\":\"普通委外\",\"localeid\":\"zh_TW\"},{\"_Type_\":\"locale\",\"pkid\":\"26/ZY/Y5R2HQ\",\"name\":\"Generic Subcontracting\",\"description\":\"Generic Subcontracting\",\"localeid\":\"en_US\"}],\"ispreset\":true,\"name\":{\"zh_TW\":\"普通委外\",\"en_US\":\"Generic Subcontracting\",\"GLang\":\"普通委外\",\"zh_CN\":\"普通委外\"},\"id\":966651870204521472},\"ispreset\":true,\"biztypenumber_id\":966651870204521472,\"id\":0,\"isdefault\":false,\"seq\":2},{\"_Type_\":\"entryentity\",\"biztypenumber\":{\"number\":\"WX110\",\"masterid\":1002795213917594624,\"_Type_\":\"bd_biztype\",\"multilanguagetext\":[{\"_Type_\":\"locale\",\"pkid\":\"1459ZJQN6FCV\",\"name\":\"產品委外\",\"description\":\"\",\"localeid\":\"zh_TW\"},{\"_Type_\":\"locale\",\"pkid\":\"26/ZY/Y5R35=\",\"name\":\"Product Subcontracting\",\"description\":\"\",\"localeid\":\"en_US\"},{\"_Type_\":\"locale\",\"pkid\":\"1459ZJQN6FCU\",\"name\":\"产品委外\",\"description\":\"\",\"localeid\":\"zh_CN\"}],\"ispreset\":true,\"name\":{\"zh_TW\":\"產品委外\",\"en_US\":\"Product Subcontracting\",\"GLang\":\"产品委外\",\"zh_CN\":\"产品委外\"},\"id\":1002795213917594624},\"ispreset\":true,\"biztypenumber_id\":1002795213917594624,\"id\":0,\"isdefault\":false,\"seq\":3},{\"_Type_\":\"entryentity\",\"biztypenumber\":{\"number\":\"115\",\"masterid\":1442618928659432448,\"_Type_\":\"bd_biztype\",\"multilanguagetext\":[{\"_Type_\":\"locale\",\"pkid\":\"2I6F4FH7DPFN\",\"name\":\"委外采购\",\"description\":\"\",\"localeid\":\"zh_CN\"},{\"_Type_\":\"locale\",\"pkid\":\"2I6F4FH7DPFO\",\"name\":\"委外采購\",\"description\":\"\",\"localeid\":\"zh_TW\"}],\"ispreset\":true,\"name\":{\"zh_TW\":\"委外采購\",\"zh_CN\":\"委外采购\"},\"id\":1442618928659432448},\"ispreset\":true,\"biztypenumber_id\":1442618928659432448,\"id\":0,\"isdefault\":false,\"seq\":4}";
        updateBizType("ap_finapbill", 688848270033699840L, insertdata2);

        // Two rows for another ap_busbill record; their seq values are overwritten on append.
        String insertdata3 = "{\"_Type_\":\"entryentity\",\"biztypenumber\":{\"number\":\"604\",\"masterid\":1448629546520676352,\"_Type_\":\"bd_biztype\",\"multilanguagetext\":[{\"_Type_\":\"locale\",\"pkid\":\"2IY86Q/DDEGT\",\"name\":\"工序委外\",\"description\":\"\",\"localeid\":\"zh_CN\"},{\"_Type_\":\"locale\",\"pkid\":\"2IY86Q/DDEGU\",\"name\":\"工序委外\",\"description\":\"\",\"localeid\":\"zh_TW\"}],\"ispreset\":true,\"name\":{\"zh_TW\":\"工序委外\",\"GLang\":\"工序委外\",\"zh_CN\":\"工序委外\"},\"id\":1448629546520676352},\"ispreset\":true,\"biztypenumber_id\":1448629546520676352,\"id\":0,\"isdefault\":false,\"seq\":3},{\"_Type_\":\"entryentity\",\"biztypenumber\":{\"number\":\"6041\",\"masterid\":1448630870343681024,\"_Type_\":\"bd_biztype\",\"multilanguagetext\":[{\"_Type_\":\"locale\",\"pkid\":\"2IY8FC7WXX=S\",\"name\":\"工序委外退货\",\"description\":\"\",\"localeid\":\"zh_CN\"},{\"_Type_\":\"locale\",\"pkid\":\"2IY8FC7WXX=T\",\"name\":\"工序委外退貨\",\"description\":\"\",\"localeid\":\"zh_TW\"}],\"ispreset\":true,\"name\":{\"zh_TW\":\"工序委外退貨\",\"GLang\":\"工序委外退货\",\"zh_CN\":\"工序委外退货\"},\"id\":1448630870343681024},\"ispreset\":true,\"biztypenumber_id\":1448630870343681024,\"id\":0,\"isdefault\":false,\"seq\":4}";
        updateBizType("ap_busbill", 1312173819812665344L, insertdata3);

        // The same two rows, applied to an ap_finapbill record.
        String insertdata4 = "{\"_Type_\":\"entryentity\",\"biztypenumber\":{\"number\":\"604\",\"masterid\":1448629546520676352,\"_Type_\":\"bd_biztype\",\"multilanguagetext\":[{\"_Type_\":\"locale\",\"pkid\":\"2IY86Q/DDEGT\",\"name\":\"工序委外\",\"description\":\"\",\"localeid\":\"zh_CN\"},{\"_Type_\":\"locale\",\"pkid\":\"2IY86Q/DDEGU\",\"name\":\"工序委外\",\"description\":\"\",\"localeid\":\"zh_TW\"}],\"ispreset\":true,\"name\":{\"zh_TW\":\"工序委外\",\"GLang\":\"工序委外\",\"zh_CN\":\"工序委外\"},\"id\":1448629546520676352},\"ispreset\":true,\"biztypenumber_id\":1448629546520676352,\"id\":0,\"isdefault\":false,\"seq\":3},{\"_Type_\":\"entryentity\",\"biztypenumber\":{\"number\":\"6041\",\"masterid\":1448630870343681024,\"_Type_\":\"bd_biztype\",\"multilanguagetext\":[{\"_Type_\":\"locale\",\"pkid\":\"2IY8FC7WXX=S\",\"name\":\"工序委外退货\",\"description\":\"\",\"localeid\":\"zh_CN\"},{\"_Type_\":\"locale\",\"pkid\":\"2IY8FC7WXX=T\",\"name\":\"工序委外退貨\",\"description\":\"\",\"localeid\":\"zh_TW\"}],\"ispreset\":true,\"name\":{\"zh_TW\":\"工序委外退貨\",\"GLang\":\"工序委外退货\",\"zh_CN\":\"工序委外退货\"},\"id\":1448630870343681024},\"ispreset\":true,\"biztypenumber_id\":1448630870343681024,\"id\":0,\"isdefault\":false,\"seq\":4}";
        updateBizType("ap_finapbill", 1032360624543254528L, insertdata4);

        // A single object, so this fragment adds at most one row; the same row goes to an
        // ap_finapbill record next.
        String insertdata5 = "{\"_Type_\":\"entryentity\",\"biztypenumber\":{\"number\":\"115\",\"masterid\":1442618928659432448,\"_Type_\":\"bd_biztype\",\"multilanguagetext\":[{\"_Type_\":\"locale\",\"pkid\":\"2I6F4FH7DPFN\",\"name\":\"委外采购\",\"description\":\"\",\"localeid\":\"zh_CN\"},{\"_Type_\":\"locale\",\"pkid\":\"2I6F4FH7DPFO\",\"name\":\"委外采購\",\"description\":\"\",\"localeid\":\"zh_TW\"}],\"ispreset\":true,\"name\":{\"zh_TW\":\"委外采購\",\"zh_CN\":\"委外采购\"},\"id\":1442618928659432448},\"ispreset\":true,\"biztypenumber_id\":1442618928659432448,\"id\":0,\"isdefault\":false,\"seq\":6}";
        updateBizType("ap_busbill", 683777200847102976L, insertdata5);

        String insertdata6 = "{\"_Type_\":\"entryentity\",\"biztypenumber\":{\"number\":\"115\",\"masterid\":1442618928659432448,\"_Type_\":\"bd_biztype\",\"multilanguagetext\":[{\"_Type_\":\"locale\",\"pkid\":\"2I6F4FH7DPFN\",\"name\":\"委外采购\",\"description\":\"\",\"localeid\":\"zh_CN\"},{\"_Type_\":\"locale\",\"pkid\":\"2I6F4FH7DPFO\",\"name\":\"委外采購\",\"description\":\"\",\"localeid\":\"zh_TW\"}],\"ispreset\":true,\"name\":{\"zh_TW\":\"委外采購\",\"zh_CN\":\"委外采购\"},\"id\":1442618928659432448},\"ispreset\":true,\"biztypenumber_id\":1442618928659432448,\"id\":0,\"isdefault\":false,\"seq\":6}";
        updateBizType("ap_finapbill",535198337297582080L, insertdata6);
    }

    // Appends the given business type rows to the bill type parameter, skipping those already present
    private void updateBizType(String formid, long billtypeid, String insertdata) {
        // Precondition: insertdata must be zero or more entry objects separated by commas, because
        // it is spliced between square brackets further down. Only the first matching row's fdata
        // is read.
        String querysql = "select fdata from t_bas_billtypeparameter WHERE FFORMID =? and FBILLTYPEID =?;";
        // When no record matches, the handler returns an empty string, which the check below
        // treats the same as a null fdata column.
        String data = DB.query(DBRoute.of("sys"), querysql, new Object[]{formid, billtypeid}, resultSet -> {
            if (resultSet.next()) {
                return resultSet.getString("fdata");
            }
            return "";
        });

        // With no record or no data there is nothing to extend, so the table is left untouched and
        // no row is created.
        if (data == null || data.isEmpty()) {
            return;
        }
        JSONObject dataObject = JSONObject.parseObject(data);
        JSONArray entryentity = dataObject.getJSONArray("entryentity");
        int count = entryentity.size();
        // Holds each stored row's biztypenumber_id as parsed. A new row counts as present only
        // when its parsed id equals one of these.
        List<Object> existBizTypes = new ArrayList<>(count);
        for (Object row : entryentity) {
            existBizTypes.add(((JSONObject) row).get("biztypenumber_id"));
        }

        // Wrapping the fragment gives it the same shape as the stored document, so its rows can be
        // read back as a JSONArray.
        String appenddata = "{\"_Type_\":\"bd_billtypeparameter\",\"entryentity\":["+insertdata+"]}";
        JSONObject appenddataObject = JSONObject.parseObject(appenddata);
        JSONArray appenddataentity = appenddataObject.getJSONArray("entryentity");
        for (Object row : appenddataentity) {
            // The list of existing ids is not extended inside this loop. The check therefore
            // compares only against rows stored before the call, not against rows appended earlier
            // in the same loop.
            if (!existBizTypes.contains(((JSONObject) row).get("biztypenumber_id"))) {
                JSONObject object = ((JSONObject) row);
                // count began at the stored row count, so appended rows are numbered after it.
                // With 5 stored rows and a fragment of three where one id is already stored, the
                // two new rows get seq 6 and 7.
                count++;
                object.put("seq", count);
                entryentity.add(row);
            }
        }

        // entryentity is the array taken from dataObject, so it already holds the appended rows;
        // the put keeps it under the same key before serializing.
        dataObject.put("entryentity", entryentity);
        String fdata = JSONObject.toJSONString(dataObject);

        String updatesql = "update t_bas_billtypeparameter set fdata= ? WHERE FFORMID = ? and FBILLTYPEID = ?;";
        // Overwrites fdata for the same form id and bill type id pair that was read, with the
        // whole reserialized document rather than just the new rows.
        DB.execute(new DBRoute("sys"), updatesql, new Object[]{fdata, formid, billtypeid});
    }

    /**
     * Delegates to ArApHelper to turn the exception's stack trace into text for the upgrade log.
     */
    public String getStackTraceMessage(Exception e) {
        return ArApHelper.getStackTraceMessage(e);
    }


}
