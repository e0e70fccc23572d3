/*
 * For each invoice, checks that its org has an invoice-cloud configuration and that its invoice
 * status is "0". If the configuration check fails, the status check is skipped for that invoice.
 */
package kd.fi.ap.validator;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.fi.arapcommon.business.piaozone.kingdee.KingdeeInvoiceCloudConfig;

/**
 * 同步状态校验器
 */
public class UpdateInvStatusValidator extends AbstractValidator {
    public void validate() {
        ExtendedDataEntity[] datas = this.getDataEntities();
        for (ExtendedDataEntity data : datas) {
        	DynamicObject invData = data.getDataEntity();
        	DynamicObject org = invData.getDynamicObject("org");
            Long orgId = org.getLong("id");

            try {
				// The returned configuration is not used. Any exception from the lookup is taken
				// to mean the org is not connected.
				KingdeeInvoiceCloudConfig.getConfig(orgId);
			} catch(Exception e) {
				String message = String.format(ResManager.loadKDString("组织“%s”未对接发票云，无法操作。",
                        "UpdateInvStatusValidator_0", "fi-ap-opplugin"), org.getString("name"));
				this.addErrorMessage(data, message);
				continue;
			}

            String invoiceStatus = invData.getString("invoicestatus");
            // Only the exact value "0" passes. A null status also fails, because equals is called
            // on the literal.
            if (!"0".equals(invoiceStatus)) {
                String message = String.format(ResManager.loadKDString("发票状态为“正常”时才可同步状态。",
                        "UpdateInvStatusValidator_2", "fi-ap-opplugin"));
                this.addErrorMessage(data, message);
            }
        }
    }

}
