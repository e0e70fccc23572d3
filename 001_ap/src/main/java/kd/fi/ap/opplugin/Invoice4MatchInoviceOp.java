/*
 * Checks that every received invoice picked for a match operation shares one settlement
 * organization, counterparty type, counterparty, invoice type and settlement currency. The first
 * entity's five values become the reference, and each later entity is compared against them. A
 * mismatch throws a business exception, which stops the operation rather than flagging only the
 * offending bill. onPreparePropertys adds the five fields to the load list so the validator can
 * read them.
 */
package kd.fi.ap.opplugin;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.exception.KDBizException;

public class Invoice4MatchInoviceOp extends AbstractOperationServicePlugIn {
    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
    	e.addValidator(new AbstractValidator() {
            @Override
            public void validate() {
            	ExtendedDataEntity[] datas = this.getDataEntities();
            	// Reference values come from the first entity. With a single selected bill nothing
            	// is compared, so the check always passes.
            	Long firstOrgId = 0L;
            	String firstAsstActType = "";
            	Long firstAsstActId = 0L;
            	String firstInvoiceType = "";
            	Long firstCurrencyId = 0L;
            	boolean isFirst = true;
            	for (ExtendedDataEntity data : datas) {
                    DynamicObject invBill = data.getDataEntity();
                     
                    Long orgId = invBill.getLong("org.id");
                    String asstActType = invBill.getString("asstacttype");
                    Long asstActId = invBill.getLong("receivablessupp.id");
                    String invoiceType = invBill.getString("invoicetype");
                    Long currencyId = invBill.getLong("currency.id");
                    
                    if(isFirst) {
                    	isFirst = false;
                    	firstOrgId = orgId;
	                	firstAsstActType = asstActType;
	                	firstAsstActId = asstActId;
	                	firstInvoiceType = invoiceType;
	                	firstCurrencyId = currencyId;
                    }else {
                    	// The checks run in a fixed order: organization, counterparty type,
                    	// counterparty, invoice type, then currency. For bills with org ids 100,
                    	// 100 and 200, the third bill throws the organization message. If a bill
                    	// differs in both organization and currency, only the organization message
                    	// is reported.
                    	if(!firstOrgId.equals(orgId)) {
                    		throw new KDBizException(ResManager.loadKDString("所选多张收票单结算组织不一致。所选收票单的结算组织、往来类型、往来户、发票类型、结算币别必须一致，请重新选择。", "Invoice4MatchInoviceOp_0", "fi-ap-opplugin", new Object[0]));
	                	}
	                	if(!firstAsstActType.equals(asstActType)) {
	                		throw new KDBizException(ResManager.loadKDString("所选多张收票单往来类型不一致。所选收票单的结算组织、往来类型、往来户、发票类型、结算币别必须一致，请重新选择。", "Invoice4MatchInoviceOp_1", "fi-ap-opplugin", new Object[0]));
	                	}
	                	if(!firstAsstActId.equals(asstActId)) {
	                		throw new KDBizException(ResManager.loadKDString("所选多张收票单往来户不一致。所选收票单的结算组织、往来类型、往来户、发票类型、结算币别必须一致，请重新选择。", "Invoice4MatchInoviceOp_2", "fi-ap-opplugin", new Object[0]));
	                	}
	                	if(!firstInvoiceType.equals(invoiceType)) {
	                		throw new KDBizException(ResManager.loadKDString("所选多张收票单发票类型不一致。所选收票单的结算组织、往来类型、往来户、发票类型、结算币别必须一致，请重新选择。", "Invoice4MatchInoviceOp_3", "fi-ap-opplugin", new Object[0]));
	                	}
	                	if(!firstCurrencyId.equals(currencyId)) {
	                		throw new KDBizException(ResManager.loadKDString("所选多张收票单结算币别不一致。所选收票单的结算组织、往来类型、往来户、发票类型、结算币别必须一致，请重新选择。", "Invoice4MatchInoviceOp_4", "fi-ap-opplugin", new Object[0]));
	                	}
	                		                		
                    }
                    
            	}
              
            }
        });
        
    }
    
    
    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        // Without these keys the fields would not be loaded for the operation, and the validator
        // reads them through "org.id", "receivablessupp.id" and "currency.id".
        List<String> fieldKeys = e.getFieldKeys();
        fieldKeys.add("org");
        fieldKeys.add("invoicetype");
        fieldKeys.add("asstacttype");
        fieldKeys.add("receivablessupp");
        fieldKeys.add("currency");
    }

}
