/*
 * Validates batch account closing per organization. A record fails if initialization is
 * unfinished, if the close date is earlier than the organization's current date, or if the helper
 * reports blocking bills up to the close date. The close date must be set through setCloseDate
 * before validate runs, because every record is checked against it.
 */
package kd.fi.ap.validator;

import java.util.Date;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.arapcommon.helper.CloseAccountHelper;

/**
 * 批量关账校验
 */
public class CloseAccountValidator extends AbstractValidator {

    /**
     * One close date shared by all records in a validation run.
     */
    private Date CloseDate;

    @Override
    public void validate() {
        ExtendedDataEntity[] datas = this.getDataEntities();
        for (ExtendedDataEntity data : datas) {
            DynamicObject closeAccountsInfo = data.getDataEntity();
            DynamicObject org = closeAccountsInfo.getDynamicObject("org");
            // 已初始化
            boolean isFinishInit = closeAccountsInfo.getBoolean("isfinishinit");
            if (!isFinishInit) {
                String message = ResManager.loadKDString("组织“%s”未结束初始化，无法进行关账操作。", "CloseAccountValidator_0", "fi-ap-opplugin", org.getString("name"));
                this.addErrorMessage(data, message);
                continue;
            }
            Date currentDate = closeAccountsInfo.getDate("currentdate");
            // before() is strict, so a close date equal to the current date passes.
            if (CloseDate.before(currentDate)) {
                String message = ResManager.loadKDString("组织“%s”关账日期不可小于该组织当前日期。", "CloseAccountValidator_1", "fi-ap-opplugin", org.getString("name"));
                this.addErrorMessage(data, message);
                continue;
            }
            // A non-empty list means there are unapproved bills, or approved cash-purchase bills
            // not yet settled, between the current date and the close date.
            List<Map<String, Object>> allValidateInfos = CloseAccountHelper.getAllValidateInfos(false, (Long) org.getPkValue(),
                    CloseDate, currentDate);
            if (!allValidateInfos.isEmpty()) {
                // The failure details are bound to the record's entries and saved, so they are
                // stored even though this record then gets an error.
                CloseAccountHelper.bindFailedInfoToEntityEntry(closeAccountsInfo, allValidateInfos);
                SaveServiceHelper.save(closeAccountsInfo.getDataEntityType(), new DynamicObject[]{closeAccountsInfo});
                String message = ResManager.loadKDString("关账日期之前，组织“%s”存在未审批的单据或已审批但现购未结算的单据，无法关账。", "CloseAccountValidator_3", "fi-ap-opplugin", closeAccountsInfo.getDynamicObject("org").getString("name"));
                this.addErrorMessage(data, message);
            }

        }
    }

    public Date getCloseDate() {
        return CloseDate;
    }

    public void setCloseDate(Date closeDate) {
        CloseDate = closeDate;
    }
}
