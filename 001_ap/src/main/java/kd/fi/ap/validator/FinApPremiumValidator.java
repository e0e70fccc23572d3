/*
 * For bills flagged ispremium, compares the bill's pricetaxtotal with the premiumamt of the
 * ap_finapbill named in its sourcebillid, and adds an error on a mismatch. getSourcePremiums first
 * gathers the source ids of all flagged bills and loads their premium amounts in one query, keyed
 * by id. validate then checks each flagged bill against that map.
 */
package kd.fi.ap.validator;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.arapcommon.excecontrol.AbstractExecControlValidator;

/**
 * 质保金单据的应付金额须与上游财务应付单的质保金金额一致。
 */
public class FinApPremiumValidator extends AbstractExecControlValidator {

	@Override
	public Set<String> preparePropertys() {
		Set<String> selector = new HashSet<String>(4);
		selector.add("ispremium");
		selector.add("sourcebillid");
		selector.add("pricetaxtotal");
		selector.add("billno");
		return selector;
	}

	@Override
	public void validate() {
		Map<Long,BigDecimal> sourcePremiums = getSourcePremiums();
		// An empty map means no bill in the batch is flagged, or none of their source bills were
		// found, so nothing is checked.
		if(sourcePremiums.size()==0)
			return;
		for(ExtendedDataEntity dataEntity:this.dataEntities) {
			DynamicObject bill = dataEntity.getDataEntity();
			Boolean ispremium = bill.getBoolean("ispremium");
			if(ispremium) {
				Long sourceBillId = bill.getLong("sourcebillid");
				BigDecimal premium = bill.getBigDecimal("pricetaxtotal");
				BigDecimal sourcePremium = sourcePremiums.get(sourceBillId);
				// compareTo ignores scale, so 100 and 100.00 match, while 100 against 99.99 adds
				// an error naming the bill number.
				if(sourcePremium.compareTo(premium)!=0 ) {
					String errorMessageTemplate = ResManager.loadKDString("质保金单据%S应付金额与上游财务应付单质保金金额不一致，请修改。", "FinApPremiumValidator_0", "fi-ap-opplugin", new Object[0]);
					String message = String.format(errorMessageTemplate,bill.getString("billno"));
					addErrorMessage(dataEntity, message);
				}
			}
		}
	}
	
	private Map<Long,BigDecimal> getSourcePremiums(){
		Map<Long,BigDecimal> sourcePremium =  new HashMap<Long,BigDecimal>(8);
		List<Long>sourcebillids=new ArrayList<>(8);
		for(ExtendedDataEntity dataEntity:this.dataEntities) {
			DynamicObject bill = dataEntity.getDataEntity();
			Boolean ispremium = bill.getBoolean("ispremium");
			if(ispremium) {
				Long sourcebillid = bill.getLong("sourcebillid");
				sourcebillids.add(sourcebillid);
			}
		}
		if(sourcebillids.size()>0) {
			//查询源单的质保金金额
			DynamicObject[] bills = BusinessDataServiceHelper.load("ap_finapbill", "premiumamt",
					new QFilter[] { new QFilter("id", "in", sourcebillids) });
			for(DynamicObject bill : bills) {
				sourcePremium.put(bill.getLong("id"), bill.getBigDecimal("premiumamt"));
			}
		}
		return sourcePremium;
	}
}
