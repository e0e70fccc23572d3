/*
 * Creates the AP standard-config entry verify.apbilltype, which lists the AP finance bill-type
 * numbers that take part in verification, when that entry does not yet exist. The list is the five
 * default preset types plus every ap_finapbill bill type that is not one of the eight presets. The
 * work runs after the upgrade SQL, inside a new transaction, and only when AP is enabled. Errors
 * from the work are written into the result map that is returned.
 */
package kd.fi.ap.mservice.upgrade;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.orm.query.QFilter;
import kd.bos.service.upgrade.IUpgradeService;
import kd.bos.service.upgrade.UpgradeResult;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.arapcommon.helper.ArApHelper;

public class ApVerifyBillTypeUpgradePlugin implements IUpgradeService {

    @Override
    public UpgradeResult afterExecuteSqlWithResult(String ver, String iteration, String dbKey, String sqlFileName) {
        // When AP is not enabled, a success result carrying only an info message is returned, and
        // no config is read or written.
        if (ArApHelper.queryApIsNotInit()) {  //未启用应付
            Map<String, Object> resultMap = new HashMap<>(4);
            resultMap.put("info", "is not need Upgrade");
            resultMap.put("success", Boolean.TRUE);
            return new UpgradeResult(resultMap);
        }
        // log and info are preset to the success text; upgrade overwrites them in place when it
        // catches an exception.
        Map<String, Object> resultMap = new HashMap<>(4);
        boolean success = true;
        String log = "ApVerifyBillType Upgrade SUCCESS!";
        String info = "ApVerifyBillType Upgrade SUCCESS!";
        resultMap.put("log", log);
        resultMap.put("info", info);
        try {
            upgrade(resultMap);
        } catch (Exception e) {
            log = getStackTraceMessage(e);
            info = log;

            resultMap.put("success", success);
            resultMap.put("log", log);
            resultMap.put("el", "");
            resultMap.put("info", info);
        }
        return new UpgradeResult(resultMap);
    }


    private void upgrade(Map<String, Object> resultMap) {
        // requiresNew opens a separate transaction, and try-with-resources closes it when the
        // block exits.
        try (TXHandle tx = TX.requiresNew("upgrade_apverifybilltype")) {
            DynamicObject apBillTypeParam = BusinessDataServiceHelper.loadSingle("ap_stdconfig", "key,value", new QFilter[]{new QFilter("key", "=", "verify.apbilltype")});
            // The entry is written only when no row with this key exists, so an existing value is
            // left unchanged and a rerun changes nothing.
            if (apBillTypeParam == null) {
                // 系统默认参与核销的单据类型
                List<String> apVerifyBillTypes = apVerifyBillTypes();
                // 系统预置的应付单单据类型
                List<String> apAllBillTypes = apAllBillTypes();
                DynamicObject[] apBillTypes = BusinessDataServiceHelper.load("bos_billtype", "number", new QFilter[]{new QFilter("billformid", "=", "ap_finapbill")});
                // 非系统预置的应付单单据类型也参与核销
                for (DynamicObject apBillType : apBillTypes) {
                    String number = apBillType.getString("number");
                    if (!apAllBillTypes.contains(number))
                        apVerifyBillTypes.add(number);
                }
                DynamicObject stdconfig = BusinessDataServiceHelper.newDynamicObject("ap_stdconfig");
                stdconfig.set("key", "verify.apbilltype");
                // The stored value is the five defaults in list order, then the custom types in
                // load order, joined by commas, for example
                // "ApFin_pur_BT_S,ap_finapbill_asset_BT_S,ApFin_service_BT_S,ApFin_product_BT_S,ApFin_fee_BT_S,X".
                stdconfig.set("value", String.join(",", apVerifyBillTypes));
                // The description is loaded as a localized resource string under the key
                // ApVerifyBillTypeUpgradePlugin_0.
                stdconfig.set("desc", ResManager.loadKDString("财务应付单参与核销的单据类型", "ApVerifyBillTypeUpgradePlugin_0", "fi-ap-mservice", new Object[0]));
                SaveServiceHelper.save(new DynamicObject[]{stdconfig});
            }
        } catch (Exception e) {
            // The stack trace goes into both log and info of the caller's map, which
            // afterExecuteSqlWithResult then returns.
            resultMap.put("log", getStackTraceMessage(e));
            resultMap.put("el", "");
            resultMap.put("info", getStackTraceMessage(e));
        }
    }

    private String getStackTraceMessage(Exception e){
        return ArApHelper.getStackTraceMessage(e);
    }

    /**
     * These eight preset numbers are used only to tell preset bill types apart from custom ones.
     */
    private List<String> apAllBillTypes() {
        List<String> apAllBillTypes = new ArrayList<>(8);
        apAllBillTypes.add("ApFin_borr_BT_S");
        apAllBillTypes.add("ApFin_fee_BT_S");
        apAllBillTypes.add("ApFin_other_BT_S");
        apAllBillTypes.add("ApFin_product_BT_S");
        apAllBillTypes.add("ApFin_pur_BT_S");
        apAllBillTypes.add("ApFin_purfee_BT_S");
        apAllBillTypes.add("ApFin_service_BT_S");
        apAllBillTypes.add("ap_finapbill_asset_BT_S");
        return apAllBillTypes;
    }

    /**
     * A new list is built on each call because upgrade appends custom types to it.
     */
    private List<String> apVerifyBillTypes() {
        List<String> apVerifyBillTypes = new ArrayList<>(5);
        apVerifyBillTypes.add("ApFin_pur_BT_S");
        apVerifyBillTypes.add("ap_finapbill_asset_BT_S");
        apVerifyBillTypes.add("ApFin_service_BT_S");
        apVerifyBillTypes.add("ApFin_product_BT_S");
        apVerifyBillTypes.add("ApFin_fee_BT_S");
        return apVerifyBillTypes;
    }
}
