/*
 * Checks a whole-bill transfer against its target rows. Every tag row must carry the same "based
 * on amount" flag as the first source row, and the tag rows' tax-inclusive totals must add up
 * exactly to the bill's transfer amount.
 */
package kd.fi.ap.validator;

import java.math.BigDecimal;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;

/**
 * 全额转付校验器
 */
public class TransferAllValidator extends AbstractValidator {
	/**
	 * 校验转付明细，转付金额仅支持全额转付
	 */
	@Override
	public void validate() {
		// Only the first entity in the batch is validated.
		ExtendedDataEntity data = this.dataEntities[0];
		DynamicObject transferInfo = data.getDataEntity();
		// The reference flag comes from the first source row alone, and each tag row is compared
		// with it.
		boolean isBaseAmt = transferInfo.getDynamicObjectCollection("entryentity").get(0).getBoolean("payproperty.isbasedonamt");
		// 转付总金额
		BigDecimal fromAmt = transferInfo.getBigDecimal("transferamount");
		BigDecimal tagAmt = BigDecimal.ZERO;
		DynamicObjectCollection transferTags = transferInfo.getDynamicObjectCollection("tagentry");
		for (int i = 0; i < transferTags.size(); i++) {
			DynamicObject transferTag = transferTags.get(i);
			tagAmt = tagAmt.add(transferTag.getBigDecimal("transpricetaxtotal"));
			// The first mismatching row stops validation, so the amount check is skipped and only
			// one message is added.
			if (isBaseAmt != transferTag.getBoolean("t_payproperty.isbasedonamt")) {
				this.addErrorMessage(data, ResManager.loadKDString("转付明细第%s行的款项性质“是否金额基准”与源单不一致，请修改。",
						"TransferAllValidator_1", "fi-ap-opplugin", i + 1));
				return;
			}
		}
		// compareTo ignores scale, so a transfer amount of 100.00 matches tag totals of 60.0 +
		// 40.00.
		if (fromAmt.compareTo(tagAmt) != 0) {
			this.addErrorMessage(data, ResManager.loadKDString("整单转付仅支持全额转付，请修改。",
					"TransferAllValidator_0", "fi-ap-opplugin"));
		}
	}
}
