/*
 * Checks both sides of an assignment between payable bills and received invoices, whichever side
 * starts it. The entity key decides the view: the bills being validated form the sponsor side. The
 * other side's ids come as a JSON list in an option variable and are loaded with a small field
 * set. Every bill on both sides passes through the shared invoice assignment service, and messages
 * about the other side are attached to the first sponsor entity. The isFinMatched flag is shared
 * between the payable and invoice checks and must be set before any invoice is checked.
 */
package kd.fi.ap.validator;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.ap.business.invoice.InvoiceAssignService;
import kd.fi.arapcommon.enums.ApInvoiceServiceEnum;
import kd.fi.arapcommon.factory.ArApServiceAPIFactory;
import kd.fi.arapcommon.util.JsonUtils;

/**
 * 应付单/收票单指定应付校验器
 */
public class AssginInvoiceValidator extends AbstractValidator {

    @Override
    public void validate() {
        // 应付单指定收票单，视角为应付时：当前数据包为:应付单,另一应用数据包（收票单）“invPks”
        // 收票单指定应付单，视角为收票时：当前数据包为:收票单,另一应用数据包（应付单）“finpks”
        boolean isFinAssgin = "ap_finapbill".equals(this.entityKey);
        ExtendedDataEntity[] dataEntities = this.dataEntities;

        // The option holds invoice ids when payable bills are validated, and payable ids when
        // invoices are validated.
        List<Long> anotherPKs = (List<Long>) JsonUtils.jsonToObj(this.getOption().getVariableValue(isFinAssgin ? "invPks" : "finpks"), List.class);
        DynamicObject[] anotherBills = BusinessDataServiceHelper.load(isFinAssgin ? "ap_invoice" : "ap_finapbill",
                isFinAssgin ? getInvoiceSelector() : getFinSelector(),
                new QFilter[]{new QFilter("id", "in", anotherPKs)});
        // When invoices are the sponsors, the payable bills sit only on the other side and are
        // checked after the invoices, so the match flag is set from them first.
        if (!isFinAssgin) {
            for (DynamicObject anotherBill : anotherBills) {
                if (anotherBill.getBoolean("isinvoicematch")) {
                    this.isFinMatched = true;
                }
            }
        }
        // With payable bills as sponsors, this loop runs validateFin on all of them before the
        // loop below checks invoices, which keeps the flag-before-invoice order.
        for (ExtendedDataEntity dataEntity : dataEntities) {
            DynamicObject sponsorBill = dataEntity.getDataEntity();
            if (isFinAssgin) {
                validateFin(dataEntity, sponsorBill);
            } else {
                validateInvoice(dataEntity, sponsorBill);
            }
        }
        for (DynamicObject anotherBill : anotherBills) {
            if (isFinAssgin) {
                // Messages about the other side go on the first sponsor entity.
                this.validateInvoice(dataEntities[0], anotherBill);
            } else {
                this.validateFin(dataEntities[0], anotherBill);
            }
        }
    }

    /**
     * 应付单校验
     */
    private void validateFin(ExtendedDataEntity sponsorEntity, DynamicObject finBill) {
        // Sets the shared flag when any payable bill involved is already invoice-matched; nothing
        // in this validator resets it.
        if (finBill.getBoolean("isinvoicematch")) {
            this.isFinMatched = true;
        }
        InvoiceAssignService assignService = (InvoiceAssignService) ArApServiceAPIFactory.getService(ApInvoiceServiceEnum.ASSGININVOICE.getValue());
        String message = assignService.validateFin(new DynamicObject[]{finBill});
        if (!ObjectUtils.isEmpty(message)) {
            this.addMessage(sponsorEntity, message);
        }
    }
    /**
     * True once any payable bill in the operation has isinvoicematch set; it lifts the
     * already-matched invoice error in validateInvoice.
     */
    private boolean isFinMatched = false;

    /**
     * 收票单校验
     */
    private void validateInvoice(ExtendedDataEntity sponsorEntity, DynamicObject invoice) {
        // An already-matched invoice is rejected only when no involved payable bill is itself
        // matched; the service check runs either way.
        if (invoice.getBoolean("ismatched") && !isFinMatched) {
            this.addErrorMessage(sponsorEntity, ResManager.loadKDString("收票单:%s已存在匹配记录，不允许进行指定应付操作。", "AssginInvoiceValidator_2", "fi-ap-opplugin", new Object[]{invoice.getString("billno")}));
        }
        InvoiceAssignService assignService = (InvoiceAssignService) ArApServiceAPIFactory.getService(ApInvoiceServiceEnum.ASSGININVOICE.getValue());
        String message = assignService.validateInvoice(new DynamicObject[]{invoice});
        if (!ObjectUtils.isEmpty(message)) {
            this.addMessage(sponsorEntity, message);
        }
    }

    /**
     * Fields loaded for payable bills on the other side; validateFin reads isinvoicematch from
     * this set.
     */
    private String getFinSelector() {
        return "billno,uninvoicedamt,isinvoicematch,sourcebilltype,billstatus";
    }

    private String getInvoiceSelector() {
        return "billno,unrelatedamt,ismatched,billstatus,invoicestatus,org,asstacttype,receivablessupp,currency";
    }
}
