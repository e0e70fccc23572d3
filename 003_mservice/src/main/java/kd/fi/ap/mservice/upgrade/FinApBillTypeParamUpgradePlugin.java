/*
 * Runs as an upgrade service before the upgrade SQL. When accounts payable has been initialized,
 * it adjusts the business-type parameter rows of two ap_finapbill bill types. For each bill type
 * it loads the bd_billtypeparameter object and marks one business type as preset, or appends a row
 * for it. It also reloads another business type's reference from cache, then serializes the whole
 * object to JSON and saves it back. When AP is not initialized, it returns early with an info
 * message and success set to true.
 */
package kd.fi.ap.mservice.upgrade;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.serialization.DcJsonSerializer;
import kd.bos.dataentity.serialization.DynamicObjectSerializationBinder;
import kd.bos.param.ParameterWriter;
import kd.bos.service.upgrade.IUpgradeService;
import kd.bos.service.upgrade.UpgradeResult;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.parameter.SystemParamServiceHelper;
import kd.fi.arapcommon.helper.ArApHelper;

public class FinApBillTypeParamUpgradePlugin implements IUpgradeService {

    @Override
    public UpgradeResult beforeExecuteSqlWithResult(String ver, String iteration, String dbKey, String sqlFileName) {
        // 应付未初始化不需要升级
        if(ArApHelper.queryApIsNotInit()){
            Map<String, Object> resultMap = new HashMap<>(4);
            resultMap.put("info", "is not need Upgrade");
            resultMap.put("success", Boolean.TRUE);
            return new UpgradeResult(resultMap);
        }
        Map<String, Object> resultMap = new HashMap<>(4);
        boolean success = true;
        String log;
        String info;
        // If no exception occurs, the result map is returned empty. On an exception, the catch
        // puts the stack trace into both log and info, with success put as true.
        try {
            // 开启期初单内置业务类型预置参数
            doUpgrade("ap_finapbill", 1032360624543254528L);
            // The two bill types are handled one after another inside the same try, so if the
            // first call throws, this second one never runs.
            doUpgrade("ap_finapbill", 535203350950479872L);
        } catch (Exception e) {
            log = ArApHelper.getStackTraceMessage(e);
            info = log;
            resultMap.put("success", success);
            resultMap.put("log", log);
            resultMap.put("el", "");
            resultMap.put("info", info);
        }
        return new UpgradeResult(resultMap);
    }

    /**
     * 遍历业务类型参数，若存在【期初单】则设置预置值，不存在则增行
     */
    private void doUpgrade(String formId, Long billTypeId) {
        DynamicObject param = (DynamicObject)SystemParamServiceHelper.getBillTypeParameter(formId, "bd_billtypeparameter", billTypeId);
        // If no parameter is stored for this bill type, there is nothing to change or save.
        if(param == null){
            return;
        }
        DynamicObjectCollection entry = param.getDynamicObjectCollection("entryentity");
        boolean isExist = false;
        // 遍历业务类型，编码更新；检查是否已存在，若存在则更新是否预置，不存在则增行
        for(DynamicObject row : entry){
            long bizTypeId = row.getLong("biztypenumber.id");
            // Each matching row gets ispreset true. isExist records that the row is present, so no
            // new row is appended later.
            if(1006426561370713088L == bizTypeId){
                isExist = true;
                row.set("ispreset", Boolean.TRUE);
            }
            // This business type's row has its reference replaced with a freshly loaded copy, so
            // the saved JSON carries that type's current data.
            if(1002795213917594624L == bizTypeId){
                // 重新加载并赋值最新的业务类型
                row.set("biztypenumber", BusinessDataServiceHelper.loadSingleFromCache(1002795213917594624L, "bd_biztype"));
            }
        }
        // A row is appended only when no existing row had the preset business type. The new row is
        // preset but not default.
        if(!isExist){
            DynamicObject newRow = entry.addNew();
            newRow.set("biztypenumber", BusinessDataServiceHelper.loadSingleFromCache(1006426561370713088L, "bd_biztype"));
            newRow.set("isdefault", Boolean.FALSE);
            newRow.set("ispreset", Boolean.TRUE);
        }
        //设置序列化工具
        DynamicObjectSerializationBinder binder = new DynamicObjectSerializationBinder(param.getDynamicObjectType());
        // The binder is configured for all properties and default values, so the JSON written back
        // describes the whole parameter object and not only stored, non-default fields.
        binder.setOnlyDbProperty(false);
        binder.setSerializeDefaultValue(true);
        DcJsonSerializer serializer = new DcJsonSerializer(binder);
        String jsonString = serializer.serializeToString(param, null);
        // 更新数据
        ParameterWriter.saveBillTypeParameter(formId, billTypeId, jsonString);
    }
}
