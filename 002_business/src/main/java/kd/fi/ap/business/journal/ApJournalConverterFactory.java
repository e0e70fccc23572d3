/*
 * Chooses the journal converter for a source entity key. It covers the two payable bill kinds,
 * paid bills, settle records and cash pay bills. Each call builds a new instance, so per-run
 * state, such as the entryKey that PayBillPushJournalConverter assigns, is not shared between
 * callers.
 */
package kd.fi.ap.business.journal;

import kd.fi.arapcommon.journal.convert.JournalConvertFactory;
import kd.fi.arapcommon.journal.convert.JournalConverter;
import kd.fi.arapcommon.journal.convert.SettleRecordPushJournalConverter;

/**
 * 单据转日记账转换工厂
 *
 */
public class ApJournalConverterFactory implements JournalConvertFactory {

	public JournalConverter getConverter(String entityKey) {
		// A switch on a null String throws NullPointerException, so entityKey must not be null.
		switch (entityKey) {
		case "ap_finapbill":
			return new ApFinBillPushJournalConverter();
		case "ap_busbill":
			return new ApBusBillPushJournalConverter();
		case "ap_paidbill":
			return new PaidBillPushJournalConverter();
		case "ap_settlerecord":
			return new SettleRecordPushJournalConverter();
		case "cas_paybill":
			return new PayBillPushJournalConverter();
		// Unknown keys yield null, and callers must check for it.
		default:
			return null;
		}
	}

}
