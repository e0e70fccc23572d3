/*
 * Maps an accounts-payable financial bill, or one of its entry rows, onto payable journal fields.
 * getValue handles the bill type, the payable amounts, the date and the description, and passes
 * every other field to JournalAutoConverter. getSourceBillSelectors loads row-level or
 * header-level amounts depending on entryKey, so it has to match the row and header branches in
 * getValue.
 */
package kd.fi.ap.business.journal;

import java.util.HashSet;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.fi.arapcommon.journal.BizDescriptionEnum;
import kd.fi.arapcommon.journal.convert.JournalAutoConverter;

/**
 * 应付财务单转应付
 * 
 */
public class ApFinBillPushJournalConverter extends JournalAutoConverter {
	
	@Override
	protected Object getValue(String journalField, DynamicObject sourceBill, DynamicObject row) {
		if ("biztype".equals(journalField)) {
			// This bill keeps its type under billtypeid, unlike the business bill, which uses
			// billtype.
			return sourceBill.getString("billtypeid.number");
		}
		if ("payableamt".equals(journalField)) {
			// With a row the tax-inclusive total of that entry is used; without one the header
			// total is used.
			if (row != null) {
				return row.getBigDecimal("e_pricetaxtotal");
			}
			return sourceBill.getBigDecimal("pricetaxtotal");
		}
		if ("localpayableamt".equals(journalField)) {
			if (row != null) {
				return row.getBigDecimal("e_pricetaxtotalbase");
			}
			return sourceBill.getBigDecimal("pricetaxtotalbase");
		}
		if ("bizdate".equals(journalField)) {
			return sourceBill.getDate("bookdate");
		}
		if ("bizdescription".equals(journalField)) {
			// Every journal built here gets the fin description, whatever the bill's type.
			return BizDescriptionEnum.fin.name();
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
		// Selects the amount fields for the active mode, matching what getValue reads.
		if (entryKey != null) {
			selectors.add("e_pricetaxtotal");
			selectors.add("e_pricetaxtotalbase");
		} else {
			selectors.add("pricetaxtotal");
			selectors.add("pricetaxtotalbase");
		}
		// billtypeid is needed for the billtypeid.number read that supplies biztype.
		selectors.add("billtypeid");
		selectors.add("bookdate");
		selectors.addAll(getSourceBillDefaultSelectors());
		return selectors;
	}
}
