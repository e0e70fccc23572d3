/*
 * Checks that a payment apply bill may have the received invoices in the operation variable invPks
 * assigned to it. The assign-invoice service first validates the apply bill itself. The ids are
 * then queried from ap_invoice, narrowed by the service's filter for that bill. An error listing
 * the invoice conditions is raised unless exactly as many invoices come back as ids were passed.
 */
package kd.fi.ap.validator;

import com.alibaba.fastjson.JSONObject;

import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.ap.business.invoice.InvoiceAssignService;
import kd.fi.arapcommon.enums.ApInvoiceServiceEnum;
import kd.fi.arapcommon.factory.ArApServiceAPIFactory;

public class PayApplyAssignValidator extends AbstractValidator {
    @Override
    public void validate() {
        // Only the first data entity is validated; any other entities in the batch are not read
        // here.
        ExtendedDataEntity dataEntity = this.getDataEntities()[0];
        InvoiceAssignService assignService = (InvoiceAssignService) ArApServiceAPIFactory.getService(ApInvoiceServiceEnum.ASSGININVOICE.getValue());

        // A non-null message from the service ends validation with that error, so the invoice
        // query is skipped.
        String errorMessage = assignService.validateApply(dataEntity.getDataEntity());
        if (errorMessage != null) {
            this.addErrorMessage(dataEntity, errorMessage);
            return;
        }

        Map<String, String> variableMap = this.getOption().getVariables();
        // invPks arrives as a JSON array string in the operation options; for example "[11,12]"
        // parses to a two-element list.
        List<Long> invPks = JSONObject.parseObject(variableMap.get("invPks"), List.class);

        QFilter qFilter = assignService.constructQFilterByApply(dataEntity.getDataEntity());
        qFilter.and(new QFilter("id", "in", invPks));
        DynamicObjectCollection invoices = QueryServiceHelper.query("ap_invoice", "id", new QFilter[]{qFilter});
        // The check compares counts, not ids. If the list is [11,12] and only 11 passes the bill's
        // filter, one row returns and the check fails. A duplicated id in the list also makes the
        // sizes differ. An empty result fails even when invPks is empty.
        if (invoices.isEmpty() || invoices.size() != invPks.size()) {
            // The message gives four invoice states as the reasons an invoice can be refused:
            // posting, taking part in invoice matching, a link to a finance payable bill, and
            // audit.
            errorMessage = ResManager.loadKDString("所选收票单不满足以下条件，不允许指定。", "PayApplyAssignValidator_0", "fi-ap-opplugin", new Object[0]) + "\n" +
                    ResManager.loadKDString("1.收票单未入账。", "PayApplyAssignValidator_1", "fi-ap-opplugin", new Object[0]) + "\n" +
                    ResManager.loadKDString("2.收票单未参与发票匹配。", "PayApplyAssignValidator_2", "fi-ap-opplugin", new Object[0]) + "\n" +
                    ResManager.loadKDString("3.收票单未与财务应付单关联。", "PayApplyAssignValidator_3", "fi-ap-opplugin", new Object[0]) + "\n" +
                    ResManager.loadKDString("4.收票单未审核。", "PayApplyAssignValidator_4", "fi-ap-opplugin", new Object[0]);
            this.addErrorMessage(dataEntity, errorMessage);
        }
    }
}
