// Stand-in for the AR/AP common module: the bill's trading partner (base data with an enable status) must be enabled
package kd.fi.arapcommon.opplugin;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class BaseDataEnableValidator extends AbstractValidator {

    @Override
    public void validate() {
        for (ExtendedDataEntity data : getDataEntities()) {
            DynamicObject bill = data.getDataEntity();
            if (!bill.containsProperty("asstacttype") || !bill.containsProperty("asstact")) {
                continue;
            }
            String asstType = bill.getString("asstacttype");
            long asstId = bill.getLong("asstact.id");
            if (asstType == null || asstType.isEmpty() || asstId == 0L
                    || EntityMetadataCache.getDataEntityType(asstType).getProperty("enable") == null) {
                continue;
            }
            DynamicObject asst = QueryServiceHelper.queryOne(asstType, "name,enable",
                    new QFilter[]{new QFilter("id", "=", asstId)});
            if (asst != null && ("0".equals(asst.getString("enable")) || "false".equals(asst.getString("enable")))) {
                addErrorMessage(data, String.format(ResManager.loadKDString("往来户“%s”已禁用，不能%s。", "BaseDataEnableValidator_0",
                        "fi-arapcommon", new Object[0]), asst.getString("name"), getOperationName()));
            }
        }
    }
}
