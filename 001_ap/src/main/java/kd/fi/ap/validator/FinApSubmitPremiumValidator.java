/*
 * At submit time, for each bill flagged ispremium, checks that every detail row's e_pricetaxtotal
 * has the same sign as the premiumamt of the ap_finapbill named by sourcebillid. The public
 * validate loads those premium amounts once for the batch and stops if none come back. The private
 * overload then walks the rows and adds one error per row of opposite sign, so one bill can
 * collect several identical messages.
 */
package kd.fi.ap.validator;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * 质保金单据提交时，明细行金额方向须与上游财务应付单的质保金金额方向一致。
 */
public class FinApSubmitPremiumValidator extends AbstractValidator {

	public void validate() {
		Map<Long, BigDecimal> sourcePremium = getSourcePremiums();
		if (sourcePremium.size() == 0) {
			return;
		}
		validate(sourcePremium);
	}

	private void validate(Map<Long, BigDecimal> sourcePremiums) {
		for (ExtendedDataEntity dataEntity : this.dataEntities) {
			DynamicObject bill = dataEntity.getDataEntity();
			Boolean ispremium = bill.getBoolean("ispremium");
			if (ispremium) {
				Long sourceBillId = bill.getLong("sourcebillid");
				BigDecimal sourcePremium = sourcePremiums.get(sourceBillId);
				DynamicObjectCollection entry = bill.getDynamicObjectCollection("detailentry");
				for (DynamicObject entryrow : entry) {
					BigDecimal entryPremium = entryrow.getBigDecimal("e_pricetaxtotal");
					// The product is negative only when the two amounts have opposite signs. A row
					// of -50 against a premium of 200 gives -10000 and fails, while a zero on
					// either side gives 0 and passes.
					if(entryPremium.multiply(sourcePremium).compareTo(BigDecimal.ZERO)<0) {
						String errorMessageTemplate = ResManager.loadKDString("单据%S明细行金额方向与上游财务应付单的质保金金额方向不一致，请修改。","FinApSubmitPremiumValidator_1", "fi-ap-opplugin", new Object[0]);
						String message = String.format(errorMessageTemplate,bill.getString("billno"));
						addErrorMessage(dataEntity, message);
					}
				}	
			}
		}
	}

	private Map<Long, BigDecimal> getSourcePremiums() {
		Map<Long, BigDecimal> sourcePremium = new HashMap<Long, BigDecimal>(64);
		List<Long> sourcebillids = new ArrayList<>(64);
		for (ExtendedDataEntity dataEntity : this.dataEntities) {
			DynamicObject bill = dataEntity.getDataEntity();
			Boolean ispremium = bill.getBoolean("ispremium");
			if (ispremium) {
				Long sourcebillid = bill.getLong("sourcebillid");
				sourcebillids.add(sourcebillid);
			}
		}
		if (sourcebillids.size() > 0) {
			// 查询源单的质保金金额
			DynamicObject[] bills = BusinessDataServiceHelper.load("ap_finapbill", "premiumamt",
					new QFilter[] { new QFilter("id", "in", sourcebillids) });
			for (DynamicObject bill : bills) {
				sourcePremium.put(bill.getLong("id"), bill.getBigDecimal("premiumamt"));
			}
		}
		return sourcePremium;
	}
}
