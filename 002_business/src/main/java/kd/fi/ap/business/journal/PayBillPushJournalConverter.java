/*
 * Turns pay bills into prepaid lines of the AP journal. Only bills whose payment type is flagged
 * as partial payment are converted, and within them only the entry rows flagged the same way. The
 * batch convert first registers the payee of each prepaid bill with a shared BasedataBatchReader
 * and only then runs the parent conversion. The per-bill convert sets entryKey to "entry", which
 * puts the converter into row mode, and drops the unflagged rows. getValue takes the organisation
 * and amounts from the settle rows and resolves the payee through the reader. It sets the business
 * date to the later of the bill's date and the AP init current date.
 */
package kd.fi.ap.business.journal;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.fi.arapcommon.helper.InitHelper;
import kd.fi.arapcommon.helper.SystemParameterHelper;
import kd.fi.arapcommon.journal.BizDescriptionEnum;
import kd.fi.arapcommon.journal.convert.BasedataBatchReader;
import kd.fi.arapcommon.journal.convert.JournalAutoConverter;
import kd.fi.arapcommon.util.EmptyUtils;

/**
 * 付款单转预付
 * 
 */
public class PayBillPushJournalConverter extends JournalAutoConverter {

	/**
	 * One reader per converter instance collects the payee references of a whole batch so that
	 * getValue can resolve them later.
	 */
	private BasedataBatchReader basedataReader = new BasedataBatchReader();

	/**
	 * 取生成日记账数据的一些标识
	 * 
	 * @param sourceEntityKey
	 *            源单标识
	 */
	protected String getJournalType(String sourceEntityKey) {
		// 应付日记账
		return "ap_journal";
	}

	/**
	 * 重写转换，先批量读一下相关单据的基础资料
	 * 
	 */
	@Override
	public List<DynamicObject> convert(DynamicObject[] sourceBills) {
		// Only prepaid bills register payees, keyed by their payee type, because the per-bill
		// convert skips the others.
		for (DynamicObject sourceBill : sourceBills) {

			if (isPrepaid(sourceBill)) {
				String payeeType = sourceBill.getString("payeetype");
				basedataReader.addParam(payeeType, sourceBill.get("payee"));
			}
		}
		// The parent conversion runs only after every payee has been registered.
		return super.convert(sourceBills);
	}

	@Override
	protected List<DynamicObject> convert(DynamicObject payBill) {

		if (isPrepaid(payBill)) {
			// Assigning the field switches the instance to row mode, and the shown code never
			// resets it, so it also governs getSourceBillSelectors and later bills.
			entryKey = "entry";

			DynamicObjectCollection entry = payBill.getDynamicObjectCollection(entryKey);
			// Rows are removed in place from the passed bill's collection; for example, with three
			// rows of which one has a partial-payment type, only that row is left.
			entry.removeIf(row -> !row.getBoolean("e_paymenttype.ispartpayment"));

			return super.convert(payBill);
		}
		// Bills that are not prepaid produce an empty list.
		return new ArrayList<>();
	}

	/**
	 * 是否要转预付的付款单 付款单上支付类型的是否部分付款打钩
	 * 
	 */
	protected boolean isPrepaid(DynamicObject payBill) {
		// Reads the flag from the header payment type, while row filtering uses each row's own
		// e_paymenttype.
		return payBill.getBoolean("paymenttype.ispartpayment");
	}

	@Override
	protected Object getValue(String journalField, DynamicObject sourceBill, DynamicObject row) {
		if ("biztype".equals(journalField)) {
			return sourceBill.getString("billtype.number");
		}
		// Every field except biztype recomputes these sums over the rows still present. For
		// example, rows with e_payableamt 100 and 50 give 150. The organisation comes from the
		// first row. With no rows, both sums stay zero and the organisation stays 0.
		DynamicObjectCollection entrys = sourceBill.getDynamicObjectCollection("entry");
		BigDecimal payableAmt = BigDecimal.ZERO;
		BigDecimal payableLocAmt = BigDecimal.ZERO;
		long settleOrgId = 0l;
		if (EmptyUtils.isNotEmpty(entrys)) {
			settleOrgId = entrys.get(0).getLong("settleorg.id");
			for (DynamicObject entry : entrys) {
				payableAmt = payableAmt.add(entry.getBigDecimal("e_payableamt"));
				payableLocAmt = payableLocAmt.add(entry.getBigDecimal("e_payablelocamt"));
			}
		}
		if ("org".equals(journalField)) {
			if (row != null) {
				// In row mode each row's own settle organisation is used.
				return row.getLong("settleorg.id");
			}
			return settleOrgId;
		}
		if ("prepaidamt".equals(journalField)) {
			if (row != null) {
				return row.getBigDecimal("e_payableamt");
			}
			// In header mode the prepaid amount is the sum over all rows.
			return payableAmt;
		}
		if ("localprepaidamt".equals(journalField)) {
			if (row != null) {
				return row.getBigDecimal("e_payablelocamt");
			}
			return payableLocAmt;
		}
		if ("asstacttype".equals(journalField)) {
			return sourceBill.get("payeetype");
		}
		if ("asstact".equals(journalField)) {
			String payeeType = sourceBill.getString("payeetype");
			Object payeeId = sourceBill.get("payee");

			// Resolves the payee through the batch reader and falls back to the raw payee value
			// when nothing is returned.
			DynamicObject payee = basedataReader.read(payeeType, payeeId);

			if (payee != null) {
				return payee;
			}
			return payeeId;
		}
		if ("bizdate".equals(journalField)) {
			Long orgId;
			// The organisation for the AP init lookup comes from the row's settle organisation, or
			// from the header org when there is no row.
			if (row != null) {
				orgId = row.getLong("settleorg.id");
			} else {
				orgId = sourceBill.getLong("org.id");
			}
			Date journalDate = getJournalDate(sourceBill, row);

			InitHelper initHelper = new InitHelper(orgId, "ap_init");
			Date currentDate = initHelper.getCurrentDate();
			// The later of the two dates wins; a journal date before the current date of the AP
			// init is raised to that current date. If either date is null, journalDate is returned
			// as it is.
			if (currentDate != null && journalDate != null) {
				return journalDate.compareTo(currentDate) > 0 ? journalDate : currentDate;
			}
			return journalDate;
		}
		if ("bizdescription".equals(journalField)) {
			if (row != null) {
				// The row uses its own payment type biztype, and "202" maps to paid while any
				// other value maps to pay.
				return "202".equals(row.getString("e_paymenttype.biztype")) ? BizDescriptionEnum.paid.name() : BizDescriptionEnum.pay.name();
			}
			return "202".equals(sourceBill.getString("paymenttype.biztype")) ? BizDescriptionEnum.paid.name() : BizDescriptionEnum.pay.name();
		}
		return super.getValue(journalField, sourceBill, row);
	}

	/**
	 * Picks the organisation the same way as the bizdate branch and reads the cs104 cash parameter
	 * for it. A value equal to "2" selects paydate, and anything else selects bizdate.
	 */
	private Date getJournalDate(DynamicObject sourceBill, DynamicObject row) {
		long orgId;
		if (row != null) {
			orgId = row.getLong("settleorg.id");
		} else {
			orgId = sourceBill.getLong("org.id");
		}
		Object casParam = SystemParameterHelper.getCasParam(orgId, "cs104");
		Date bizDate = null;

		// Objects.equals lets a null parameter, or one that is not the String "2", fall through to
		// bizdate.
		if (Objects.equals(casParam, "2")) {
			bizDate = sourceBill.getDate("paydate");
		} else {
			bizDate = sourceBill.getDate("bizdate");
		}
		return bizDate;
	}

	/**
	 * 取源单上需要使用到的参数的属性
	 * 
	 */
	protected Set<String> getSourceBillSelectors() {
		// 相关的单据属性
		Set<String> selectors = new HashSet<>();
		// The payable row amounts, settleorg, both payment types and both dates are always loaded,
		// because getValue reads them in either mode.
		if (entryKey != null) {
			selectors.add("e_actamt");
			selectors.add("e_localamt");
		} else {
			selectors.add("actpayamt");
			selectors.add("localamt");
		}
		selectors.add("e_payableamt");
		selectors.add("e_payablelocamt");
		selectors.add("settleorg");
		selectors.add("billtype");
		selectors.add("payeetype");
		selectors.add("payee");
		selectors.add("bizdate");
		selectors.add("paydate");
		selectors.add("paymenttype");
		selectors.add("e_paymenttype");
		selectors.addAll(getSourceBillDefaultSelectors());
		return selectors;
	}
}
