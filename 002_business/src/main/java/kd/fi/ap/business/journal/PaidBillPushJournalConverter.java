/*
 * Maps a paid bill onto prepaid journal fields. The bill can be mapped as a whole or by entry row.
 * getValue supplies a fixed business type, the prepaid amounts, the counterparty taken from the
 * payee, and a description chosen by the payment type. It hands any other field to
 * JournalAutoConverter. getSourceBillSelectors loads the amount fields for the active mode and the
 * payee and payment type fields that getValue reads.
 */
package kd.fi.ap.business.journal;

import java.util.HashSet;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.fi.arapcommon.journal.BizDescriptionEnum;
import kd.fi.arapcommon.journal.convert.JournalAutoConverter;

/**
 * 支付单转预付
 * 
 */
public class PaidBillPushJournalConverter extends JournalAutoConverter {

	@Override
	protected Object getValue(String journalField, DynamicObject sourceBill, DynamicObject row) {
		if ("biztype".equals(journalField)) {
			// The type is the constant "ap_paidbill", not a value read from the bill.
			return "ap_paidbill";
		}
		if ("prepaidamt".equals(journalField)) {
			// Row and header amounts have different names here: e_actamt on the row and actpayamt
			// on the header.
			if (row != null) {
				return row.getBigDecimal("e_actamt");
			}
			return sourceBill.getBigDecimal("actpayamt");
		}
		if ("localprepaidamt".equals(journalField)) {
			if (row != null) {
				return row.getBigDecimal("e_localamt");
			}
			return sourceBill.getBigDecimal("localamt");
		}
		if ("asstacttype".equals(journalField)) {
			// The counterparty type and counterparty are copied from the payee fields as stored,
			// without looking them up.
			return sourceBill.get("payeetype");
		}
		if ("asstact".equals(journalField)) {
			return sourceBill.get("payee");
		}
		if ("bizdescription".equals(journalField)) {
			// Only a payment type biztype equal to "202" gives paid; any other value, null
			// included, gives pay.
			return "202".equals(sourceBill.getString("paymenttype.biztype")) ? BizDescriptionEnum.paid.name()
					: BizDescriptionEnum.pay.name();
		}
		return super.getValue(journalField, sourceBill, row);
	}

	/**
	 * 取源单上需要使用到的参数的属性
	 * 
	 */
	protected Set<String> getSourceBillSelectors() {
		// 相关的单据属性
		Set<String> selectors = new HashSet<>();
		// Amount fields follow entryKey; paymenttype is loaded so that paymenttype.biztype can be
		// read for the description.
		if (entryKey != null) {
			selectors.add("e_actamt");
			selectors.add("e_localamt");
		} else {
			selectors.add("actpayamt");
			selectors.add("localamt");
		}
		selectors.add("payeetype");
		selectors.add("payee");
		selectors.add("paymenttype");
		selectors.addAll(getSourceBillDefaultSelectors());
		return selectors;
	}

}
