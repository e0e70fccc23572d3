/*
 * Checks whether a source bill's business date falls before the accounts-payable close date of its
 * organization, for use when a bill is un-audited. The close record for each organization is read
 * once and kept in a per-instance map, so one instance can check many bills with one load per
 * organization. An empty string means the check passed; otherwise a localized message is returned.
 */
package kd.fi.ap.validator.validatorService;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class ApValidatorService {
    /**
     * Holds close records by organization id for the life of this instance; it is filled lazily by
     * closeAccountValidate.
     */
    private Map<Long, DynamicObject> closeAccountMap = new HashMap<>(8);


    /**
     * 账期校验
     *
     * @param bill        源头单据
     * @param entity      源头单据标识
     * @param bizdateKey  日期字段
     */
    public String closeAccountValidate(ExtendedDataEntity bill, String entity, String bizdateKey) {
        if (bill != null) {
            // With no business date there is nothing to compare, so the bill passes.
            Date bizdate = bill.getDataEntity().getDate(bizdateKey);
            if (bizdate == null) {
                return "";
            }
            DynamicObject org = (DynamicObject) bill.getValue("org");
            long orgId = org.getLong("id");
            DynamicObject closeAccountObject = closeAccountMap.get(orgId);
            if (closeAccountObject == null) {
                QFilter qFilter = new QFilter("org", "=", orgId);
                // Only the init flag and current date are loaded, since those are the only fields
                // the comparison reads.
                closeAccountObject = BusinessDataServiceHelper.loadSingle("ap_closeaccount", "isfinishinit, currentdate", new QFilter[]{qFilter});
                closeAccountMap.put(orgId, closeAccountObject);
            }
            if (closeAccountObject != null) {
                Boolean isfinishinit = closeAccountObject.getBoolean("isfinishinit");
                if (isfinishinit) {
                    Date currentdate = closeAccountObject.getDate("currentdate");
                    // This blocks only when the close date is strictly later than the business
                    // date; a bill dated on the close date itself passes.
                    if (currentdate.compareTo(bizdate) > 0) {
                        return ResManager.loadKDString("已关账，业务日期小于当前日期即关账日期，无法执行反审核操作。", "ApValidatorService_0", "fi-ap-opplugin", new Object[0]);
                    }
                }
            }
        }
        return "";
    }
}
