/*
 * Validates paid bills whose "billsrctype" is IMPORT; bills from other sources get no check. Using
 * the org's "ap_init" InitHelper, it rejects import when the org has finished initialisation or
 * when the business date is on or after the start date, and it rejects each entry row that has
 * both a material and an expense item. The checks do not stop each other, so one bill can collect
 * several errors.
 */
package kd.fi.ap.validator;

import java.text.SimpleDateFormat;
import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.fi.arapcommon.enums.BillSrcTypeEnum;
import kd.fi.arapcommon.helper.InitHelper;
import kd.fi.arapcommon.util.DateUtils;

/**
 * 已付单导入校验器
 */
public class PaidBillImportValidator extends AbstractValidator {

    @Override
    public void validate() {
        ExtendedDataEntity[] datas = this.dataEntities;
        for (ExtendedDataEntity data : datas) {
            DynamicObject bill = data.getDataEntity();
            // 单据来源
            String billSrctype = bill.getString("billsrctype");

            if (BillSrcTypeEnum.IMPORT.getValue().equals(billSrctype)) {
                // 已初始化组织，单据不允许导入
                DynamicObject org = bill.getDynamicObject("org");
                Long orgPk = org.getLong("id");
                // A new InitHelper is built per bill, even when bills share an org.
                InitHelper init = new InitHelper(orgPk, "ap_init");
                if (init.isFinishInit()) {
                    addErrorMessage(data, String.format(
                            ResManager.loadKDString("\u7ec4\u7ec7\u201c%s\u201d\u5df2\u7ecf\u7ed3\u675f\u521d\u59cb\u5316\uff0c\u65e0\u6cd5\u5bfc\u5165\u3002", "PaidBillImportValidator_0", "fi-ap-opplugin", new Object[] {}),
                            org.getLocaleString("name").getLocaleValue()));
                }
                // 业务日期不早于启用日期的单据不允许导入
                Date bizDate = bill.getDate("bizdate");
                // compareTo >= 0 rejects a business date equal to the start date too; only earlier
                // dates pass. With no start date the date check is skipped.
                if (init.getStartDate() != null && DateUtils.compareTo(bizDate, init.getStartDate()) >= 0) {
                    // Both dates in the message use the "yyyy-MM-dd" pattern.
                    SimpleDateFormat short_date = new SimpleDateFormat("yyyy-MM-dd");
                    String message = String.format(ResManager.loadKDString("\u4e1a\u52a1\u65e5\u671f\uff08%1$s\uff09\u5e94\u5c0f\u4e8e\u542f\u7528\u65e5\u671f\uff08%2$s\uff09\u3002", "PaidBillImportValidator_1",
                            "fi-ap-opplugin", new Object[] {}), short_date.format(bizDate), short_date.format(init.getStartDate()));
                    addErrorMessage(data, message);
                }

                // 物料与费用项目不能同时录入
                DynamicObjectCollection entries = bill.getDynamicObjectCollection("entry");
                // Rows are reported from 1, so the first entry is row 1.
                for (int i = 0; i < entries.size(); i++) {
                    DynamicObject entry = entries.get(i);
                    if (entry.get("e_material") != null && entry.get("e_expenseitem") != null) {
                        addErrorMessage(data, String.format(
                                ResManager.loadKDString("\u7b2c%s\u884c\u5206\u5f55\uff1a\u7269\u6599\u4e0e\u8d39\u7528\u9879\u76ee\u65e0\u6cd5\u540c\u65f6\u5f55\u5165\u3002", "PaidBillImportValidator_2",
                                        "fi-ap-opplugin", new Object[] {}),
                                i + 1));
                    }
                }
            }
        }
    }
}
