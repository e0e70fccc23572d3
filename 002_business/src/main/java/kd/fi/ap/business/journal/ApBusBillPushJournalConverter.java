/*
 * Maps an accounts-payable business bill onto estimate journal fields. It can map the whole bill
 * or one of its entry rows. getValue answers the fields it knows and hands every other field to
 * the parent JournalAutoConverter. Amounts come from the row when one is passed, otherwise from
 * the bill's header totals. getSourceBillSelectors lists the properties those reads need and picks
 * entry-level or header-level amount fields by whether entryKey is set, so the two methods must be
 * changed together.
 */
package kd.fi.ap.business.journal;

import java.util.HashSet;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.fi.arapcommon.journal.BizDescriptionEnum;
import kd.fi.arapcommon.journal.convert.JournalAutoConverter;

/**
 * 应付业务单转暂估
 * 
 */
public class ApBusBillPushJournalConverter extends JournalAutoConverter {

	@Override
	protected Object getValue(String journalField, DynamicObject sourceBill, DynamicObject row) {
		if ("biztype".equals(journalField)) {
			// Adjustment bills get the fixed type "BusAdjust" instead of their bill type number;
			// with isadjust false the value is the number of the bill's billtype.
			return sourceBill.getBoolean("isadjust") ? "BusAdjust" : sourceBill.getString("billtype.number");
		}
		if ("estimatedamt".equals(journalField)) {
			// A non-null row means row-level conversion, so the e_ field of that row is used; with
			// no row the header total of the same meaning is returned.
			if (row != null) {
				return row.getBigDecimal("e_pricetaxtotal");
			}
			return sourceBill.getBigDecimal("pricetaxtotal");
		}
		if ("localestimatedamt".equals(journalField)) {
			if (row != null) {
				return row.getBigDecimal("e_pricetaxtotalbase");
			}
			return sourceBill.getBigDecimal("pricetaxtotalbase");
		}
		if ("estimatednotaxamt".equals(journalField)) {
			if (row != null) {
				return row.getBigDecimal("e_amount");
			}
			return sourceBill.getBigDecimal("amount");
		}
		if ("localestimatednotaxamt".equals(journalField)) {
			if (row != null) {
				return row.getBigDecimal("e_localamt");
			}
			return sourceBill.getBigDecimal("localamt");
		}
		if ("bizdate".equals(journalField)) {
			// The journal's business date is taken from the bill's bookdate.
			return sourceBill.getDate("bookdate");
		}
		if ("bizdescription".equals(journalField)) {
			return BizDescriptionEnum.bus.name();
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
		// Row-level amount fields are loaded only when entryKey is set, matching the row branch in
		// getValue; header fields cover the whole-bill case.
		if (entryKey != null) {
			selectors.add("e_pricetaxtotal");
			selectors.add("e_pricetaxtotalbase");
			selectors.add("e_amount");
			selectors.add("e_localamt");
		} else {
			selectors.add("pricetaxtotal");
			selectors.add("pricetaxtotalbase");
			selectors.add("amount");
			selectors.add("localamt");
		}
		// billtype backs the billtype.number read for biztype, while isadjust and bookdate are
		// read in both modes.
		selectors.add("billtype");
		selectors.add("isadjust");
		selectors.add("bookdate");
		selectors.addAll(getSourceBillDefaultSelectors());
		return selectors;
	}
}
