/*
 * Rejects a bill whose premium amount is non-zero when its detail rows carry more than one
 * distinct core bill id. Bills with a zero premium are not examined.
 */
package kd.fi.ap.validator;

import java.math.BigDecimal;
import java.util.HashSet;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.fi.arapcommon.excecontrol.AbstractExecControlValidator;

/**
 * 含质保金的财务应付单，明细分录不允许对应多个不同的核心单据。
 */
public class FinApPreiumCoreBillIdValidator extends AbstractExecControlValidator {

	@Override
	public Set<String> preparePropertys() {
		Set<String> selector = new HashSet<String>(4);
		selector.add("detailentry.corebillid");
		return selector;
	}

	@Override
	public void validate() {
		for (ExtendedDataEntity dataEntity : this.dataEntities) {
			DynamicObject bill = dataEntity.getDataEntity();
			// A set, so repeated ids count once: rows with core bill ids 5, 5 and 7 give size 2
			// and raise the error, while 5, 5, 5 give size 1.
			Set<Long> coreBillIds=new HashSet<>(8);
			BigDecimal premiumAmt = bill.getBigDecimal("premiumamt");
			// compareTo treats 0 and 0.00 alike, so either counts as no premium.
			if(premiumAmt.compareTo(BigDecimal.ZERO)!=0){
				DynamicObjectCollection entrys = bill.getDynamicObjectCollection("detailentry");
				for (DynamicObject entry : entrys) {
					coreBillIds.add(entry.getLong("corebillid"));
				}
				if (coreBillIds.size() > 1) {
					String errorMessageTemplate = ResManager.loadKDString("含质保金的财务应付单，不允许存在多个不同的核心单据，请检查。",
							"FinApPreiumCoreBillIdValidator_0", "fi-ap-opplugin", new Object[0]);
					String message = String.format(errorMessageTemplate, bill.getString("billno"));
					addErrorMessage(dataEntity, message);
				}
			}
		}
	}
}
