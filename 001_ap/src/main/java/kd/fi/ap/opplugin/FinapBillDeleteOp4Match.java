/*
 * Reverses invoice matching when AP bills flagged isinvoicematch are deleted, once the delete
 * transaction ends. Match records that point at the deleted bills' detail rows are loaded into two
 * shared maps. Their matched amounts or quantities go back to the invoices, and each removed match
 * row's upstream chain is shortened or removed. Records left empty are deleted and the rest are
 * saved. A second pass does the same for ap_matchinvoice records and for invoice rows of source
 * type "5". queryMatchRecords must run first, because updateInvoice and mergeRelationEntrys read
 * the maps it fills.
 */
package kd.fi.ap.opplugin;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DataEntityBase;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.ap.enums.InvMatchType;
import kd.fi.ap.piaozone.InvoiceCollectHelper;
import kd.fi.arapcommon.helper.OperationHelper;
import kd.fi.arapcommon.util.EmptyUtils;

/**
 * 应付单删除变更单匹配关系
 * 
 *
 */
public class FinapBillDeleteOp4Match extends AbstractOperationServicePlugIn {

	/**
	 * Loaded invoice_match_record objects keyed by record id; whatever is changed in their entries
	 * is what later gets saved or deleted.
	 */
	private final Map<Long, DynamicObject> recordMap = new HashMap<>(64);
	/**
	 * Every entry of the loaded records grouped by invpk, including entries not tied to the
	 * deleted bills; these are the same objects held in recordMap, so edits here change the
	 * records.
	 */
	private final Map<Long, List<DynamicObject>> invPkGroup = new HashMap<>(64);

	@Override
	public void onPreparePropertys(PreparePropertysEventArgs e) {
		// Extra fields for the deleted bills: the match flag, the invoice rows used by the type
		// "5" return, and the detail row totals returned to ap_matchinvoice invoice entries.
		e.getFieldKeys().add("isinvoicematch");
		e.getFieldKeys().add("inventry.invid");
		e.getFieldKeys().add("inventry.i_usedamt");
		e.getFieldKeys().add("inventry.i_srctype");
		e.getFieldKeys().add("detailentry.e_pricetaxtotal");
	}

	@Override
	public void endOperationTransaction(EndOperationTransactionArgs e) {
		super.endOperationTransaction(e);
		DynamicObject[] dataEntities = e.getDataEntities();
		// Only bills marked isinvoicematch take part; if there are none, nothing below runs.
		DynamicObject[] invoiceMatchApBills =
				Stream.of(dataEntities).filter(entity -> entity.getBoolean("isinvoicematch")).toArray(DynamicObject[]::new);
		if (EmptyUtils.isNotEmpty(invoiceMatchApBills)) {
			// 查询本次删除单据对应的上单记录
			queryMatchRecords(invoiceMatchApBills);

			// 1.根据应付单下条明细查询对应的消耗记录，包括左曾匹配记录的下条明细，按发票进行匹配记录分组
			List<Long> apBillEntryPks = Stream.of(invoiceMatchApBills)
					.map(apbill -> apbill.getDynamicObjectCollection("detailentry")).flatMap(Collection::stream)
					.map(entry -> entry.getLong("id")).collect(Collectors.toList());
			// Keeps only entries pointing at a detail row of a deleted bill; other entries in the
			// same records stay and may still be adjusted as upstream links.
			List<DynamicObject> delRecordEntryList = recordMap.values().stream()
					.map(record -> record.getDynamicObjectCollection("matchentry")).flatMap(Collection::stream)
					.filter(entry -> apBillEntryPks.contains(entry.getLong("apbillentryid")))
					.collect(Collectors.toList());

			// 回退发票未匹配金额和数量
			updateInvoice(delRecordEntryList, invoiceMatchApBills);

			// 2.拉平删除数据，并过滤需要保存的和需要删除的上单记录
			Map<Boolean, List<DynamicObject>> result = mergeRelationEntrys(delRecordEntryList);
			// partitioningBy always yields both keys, so these lists may be empty but are never
			// null.
			List<DynamicObject> updateMatchRecords = result.get(Boolean.FALSE);
			List<DynamicObject> deleteMatchRecords = result.get(Boolean.TRUE);

			if (EmptyUtils.isNotEmpty(updateMatchRecords)) {
				// 3.更新仍有匹配明细的匹配记录
				SaveServiceHelper.save(updateMatchRecords.toArray(new DynamicObject[0]));
			}
			if (EmptyUtils.isNotEmpty(deleteMatchRecords)) {
				// 匹配关系归零的匹配记录则删除
				Object[] deletePks = deleteMatchRecords.stream().map(DataEntityBase::getPkValue).toArray();
				DeleteServiceHelper.delete(MetadataServiceHelper.getDataEntityType("invoice_match_record"), deletePks);
			}

			// 变更单删除后发票匹配关系匹配更新功能
			Set<Long> idSet =
					Stream.of(invoiceMatchApBills).map(apbill -> apbill.getLong("id")).collect(Collectors.toSet());
			String selector = "ismatched,entry.invoiceid,entry.invoiceentryid,entry.subentry.apbillid,entry.subentry.apbillentryid,entry.subentry.curqty";
			DynamicObject[] matchRecords = BusinessDataServiceHelper.load("ap_matchinvoice", selector,
					new QFilter[] {new QFilter("entry.subentry.apbillid", "in", idSet)});
			// 方案匹配的发票退回：应付单发票行的使用金额还给发票未关联金额
			Map<Long, BigDecimal> usedAmtMap = new HashMap<>(8);
			// Sums i_usedamt per invoice id over rows of source type "5"; for example, rows of 30
			// and 20 on one invoice give 50 for that invoice.
			Stream.of(invoiceMatchApBills).flatMap(apbill -> apbill.getDynamicObjectCollection("inventry").stream())
					.filter(row -> "5".equals(row.getString("i_srctype")))
					.forEach(row -> usedAmtMap.merge(row.getLong("invid"), row.getBigDecimal("i_usedamt"), BigDecimal::add));
			DynamicObject[] usedInvoices = BusinessDataServiceHelper.load("ap_invoice", "unrelatedamt,ismatched,unmatchamt,entry.e_pricetaxtotal,entry.e_unrelatedamt,entry.e_relatedamt,entry.e_unmatchqty,entry.e_unmatchamt",
					new QFilter[] {new QFilter("id", "in", usedAmtMap.keySet())});
			InvoiceCollectHelper.repairInvoice(usedAmtMap, usedInvoices);
			// 匹配记录只去掉删除应付单的分录，其数量和价税合计还给发票分录未匹配；分录删空的匹配记录经删除操作删除
			Map<Long, BigDecimal> rowAmtMap = Stream.of(invoiceMatchApBills).flatMap(apbill -> apbill.getDynamicObjectCollection("detailentry").stream())
					.collect(Collectors.toMap(row -> row.getLong("id"), row -> row.getBigDecimal("e_pricetaxtotal")));
			// Per invoice entry id, the curqty and the deleted detail row totals to return (zero
			// when the row is not in rowAmtMap); for example, subentries with curqty 2 and 3 on
			// one invoice entry give 5.
			Map<Long, BigDecimal> backQtyMap = new HashMap<>(8);
			Map<Long, BigDecimal> backAmtMap = new HashMap<>(8);
			for (DynamicObject matchRecord : matchRecords) {
				for (DynamicObject entry : matchRecord.getDynamicObjectCollection("entry")) {
					Long invEntryId = entry.getLong("invoiceentryid");
					// Totals are gathered before the next line removes the subentries; in the
					// other order nothing would be returned.
					entry.getDynamicObjectCollection("subentry").stream().filter(sub -> idSet.contains(sub.getLong("apbillid"))).forEach(sub -> {
						backQtyMap.merge(invEntryId, sub.getBigDecimal("curqty"), BigDecimal::add);
						backAmtMap.merge(invEntryId, rowAmtMap.getOrDefault(sub.getLong("apbillentryid"), BigDecimal.ZERO), BigDecimal::add);
					});
					entry.getDynamicObjectCollection("subentry").removeIf(sub -> idSet.contains(sub.getLong("apbillid")));
				}
				// Entries with no subentries left are dropped, and records with no entries left
				// are deleted through the delete operation instead of being saved.
				matchRecord.getDynamicObjectCollection("entry").removeIf(entry -> entry.getDynamicObjectCollection("subentry").isEmpty());
			}
			Map<Boolean, List<DynamicObject>> emptyRecords = Stream.of(matchRecords).collect(Collectors.partitioningBy(record -> record.getDynamicObjectCollection("entry").isEmpty()));
			SaveServiceHelper.save(emptyRecords.get(Boolean.FALSE).toArray(new DynamicObject[0]));
			if (EmptyUtils.isNotEmpty(emptyRecords.get(Boolean.TRUE))) {
				OperationHelper.assertResult(OperationServiceHelper.executeOperate("delete", "ap_matchinvoice",
						emptyRecords.get(Boolean.TRUE).stream().map(DataEntityBase::getPkValue).toArray(), OperateOption.create()));
			}
			// Each invoice with a type "5" row is set to unmatched and gets its used amount back
			// in unmatchamt, plus the per-entry quantities and amounts gathered above; entries
			// with nothing gathered add zero.
			for (DynamicObject invoice : usedInvoices) {
				invoice.set("ismatched", Boolean.FALSE);
				invoice.set("unmatchamt", invoice.getBigDecimal("unmatchamt").add(usedAmtMap.get(invoice.getLong("id"))));
				for (DynamicObject entry : invoice.getDynamicObjectCollection("entry")) {
					entry.set("e_unmatchqty", entry.getBigDecimal("e_unmatchqty").add(backQtyMap.getOrDefault(entry.getLong("id"), BigDecimal.ZERO)));
					entry.set("e_unmatchamt", entry.getBigDecimal("e_unmatchamt").add(backAmtMap.getOrDefault(entry.getLong("id"), BigDecimal.ZERO)));
				}
			}
			SaveServiceHelper.save(usedInvoices);

		}
	}

	/**
	 * Returns the matched amounts or quantities of the removed entries to the invoices they
	 * consumed, then saves them. invpk holds either an invoice id (bill level) or an invoice entry
	 * id (entry level), so invoices are loaded by either key. An invoice is handled at bill level
	 * when its own id is a group key.
	 */
	private void updateInvoice(List<DynamicObject> delRecordEntryList, DynamicObject[] invoiceMatchApBills) {
		// 1.按照发票进行分组
		Map<Long, List<DynamicObject>> recordInvPkGroup =
				delRecordEntryList.stream().collect(Collectors.groupingBy(re -> re.getLong("invpk")));

		// 2.查询引用的发票数据
		QFilter[] invoiceFilter =
				new QFilter("id", "in", recordInvPkGroup.keySet()).or(new QFilter("entry.id", "in", recordInvPkGroup.keySet()))
						.toArray();
		DynamicObject[] invoices =
				BusinessDataServiceHelper.load("ap_invoice", "pricetaxtotal,unmatchamt,entry.e_unmatchamt,entry.e_unmatchqty,entry.e_pricetaxtotal,entry.quantity,entry.actpricetax", invoiceFilter);

		for (DynamicObject invoice : invoices) {
			// 3. 查询单据和单据明细层引用的发票记录
			List<DynamicObject> billRecords = recordInvPkGroup.get(invoice.getLong("id"));
			DynamicObjectCollection invoiceEntryList = invoice.getDynamicObjectCollection("entry");
			String matchType = null;
			String invMatch;
			boolean billQtyMatch = false;
			if (EmptyUtils.isNotEmpty(billRecords)) {
				// 4. 单据层引用的发票，回退发票未匹配数量/金额
				Long pkValue = (Long)((DynamicObject)billRecords.get(0).getParent()).getPkValue();
				DynamicObject record = recordMap.get(pkValue);
				matchType = record.getString("matchtype");
				invMatch = InvMatchType.BILL.name(); // 单据层引用发票
				// Bill-level amount match: the summed matchamt is added to the header; for
				// example, unmatchamt 40 plus 60 returned gives 100.
				if (matchType.equals("AMT")) {
					BigDecimal returnAmt = billRecords.stream().map(e -> e.getBigDecimal("matchamt"))
							.reduce(BigDecimal.ZERO, BigDecimal::add);
					invoice.set("unmatchamt", invoice.getBigDecimal("unmatchamt").add(returnAmt));
				} else {
					// A bill-level quantity match adds nothing here; the flag forces the full
					// reset in step 6.
					billQtyMatch = true; // 单据层按数量引用情况，全部恢复为未匹配
				}
			} else {
				// 5.单据明细层引用的发票，回退明细层未匹配数量/金额
				invMatch = InvMatchType.ENTRY.name();
				// Entry level: each invoice entry gets back the sum of matchamt or matchqty
				// grouped under its own id, by its record's match type; matchType ends as that of
				// the last entry that had records.
				for (DynamicObject invoiceEntry : invoiceEntryList) {
					List<DynamicObject> entryRecords = recordInvPkGroup.getOrDefault(invoiceEntry.getLong("id"), new ArrayList<>(0));
					if (EmptyUtils.isNotEmpty(entryRecords)) {
						Long pkValue = (Long)((DynamicObject)entryRecords.get(0).getParent()).getPkValue();
						DynamicObject record = recordMap.get(pkValue);
						matchType = record.getString("matchtype");
						String invoiceEntryMatchKey = matchType.equals("AMT") ? "e_unmatchamt" : "e_unmatchqty";
						String recordMatchKey = matchType.equals("AMT") ? "matchamt" : "matchqty";
						BigDecimal totalEntryMatchNumber = entryRecords.stream()
								.map(record1 -> record1.getBigDecimal(recordMatchKey)).reduce(BigDecimal.ZERO, BigDecimal::add);
						invoiceEntry.set(invoiceEntryMatchKey, invoiceEntry.getBigDecimal(invoiceEntryMatchKey).add(totalEntryMatchNumber));
					}
				}
			}
			// 6. 发票已全部退回时，恢复发票及明细的未匹配金额和数量
			BigDecimal invoiceUnmatchAmt = invoice.getBigDecimal("unmatchamt");
			// Per entry, a full return means e_unmatchamt equals e_pricetaxtotal for AMT;
			// otherwise e_unmatchqty equals quantity, which also applies when matchType stayed
			// null.
			String entryUnmatchKey = "AMT".equals(matchType) ? "e_unmatchamt" : "e_unmatchqty";
			String entryMatchKey = "AMT".equals(matchType) ? "e_pricetaxtotal" : "quantity";
			long count = invoiceEntryList.stream().filter(
							entry -> entry.getBigDecimal(entryUnmatchKey).compareTo(entry.getBigDecimal(entryMatchKey)) == 0)
					.count();
			// The whole invoice is reset to its totals in three cases: an amount match brings
			// unmatchamt back to pricetaxtotal (for example 100 of 100), every entry of an
			// entry-level match is fully returned, or any bill-level quantity match.
			if (("AMT".equals(matchType) && invoiceUnmatchAmt.compareTo(invoice.getBigDecimal("pricetaxtotal")) == 0)
					|| (invMatch.equals(InvMatchType.ENTRY.name()) && count == invoiceEntryList.size())
					|| billQtyMatch) {
				invoice.set("unmatchamt", invoice.get("pricetaxtotal"));
				invoiceEntryList.forEach(entry -> {
					entry.set("e_unmatchamt", entry.get("e_pricetaxtotal"));
					entry.set("e_unmatchqty", entry.get("quantity"));
				});
			}
		}
		SaveServiceHelper.save(invoices);
	}

	/**
	 * Loads every invoice_match_record with an entry on the given bills' detail rows, stores it by
	 * id and appends each of its entries to invPkGroup under that entry's invpk.
	 */
	private void queryMatchRecords(DynamicObject[] dataEntities) {
		// 1.查询当前删除变更单引用的匹配记录
		List<Object> apBillEntryPks = Stream.of(dataEntities)
				.map(entity -> entity.getDynamicObjectCollection("detailentry")).flatMap(Collection::stream)
				.map(DataEntityBase::getPkValue).collect(Collectors.toList());
		QFilter filter = new QFilter("matchentry.apbillentryid", "in", apBillEntryPks);
		DynamicObject[] matchRecords = BusinessDataServiceHelper.load("invoice_match_record",
				"id,invoicebill,invmatch,chooserule,matchtype,matchentry.invpk,matchentry.id,matchentry.matchqty,matchentry.matchamt,matchentry.invpk,matchentry.apbillid,matchentry.apbillentryid,matchentry.billentryid, matchentry.upentrypk",
				filter.toArray());

		// 2.下单发票消耗明细按发票分组
		for (DynamicObject record : matchRecords) {
			DynamicObjectCollection matchEntry = record.getDynamicObjectCollection("matchentry");
			for (DynamicObject entry : matchEntry) {
				// For a new invpk getOrDefault gives a fresh list, and the put is what stores it.
				List<DynamicObject> values = invPkGroup.getOrDefault(entry.getLong("invpk"), new ArrayList<>(0));
				values.add(entry);
				invPkGroup.put(entry.getLong("invpk"), values);
			}
			recordMap.put(record.getLong("id"), record);
		}
	}

	/**
	 * For each removed entry, walks its upstream chain inside the same invpk group, then strips
	 * the removed and marked entries from their records. Returns all loaded records split by
	 * emptiness: TRUE holds records to delete, FALSE records to save.
	 */
	private Map<Boolean, List<DynamicObject>> mergeRelationEntrys(List<DynamicObject> delRecordEntryList) {
		// 1.拉平，查询删除明细的上单明细
		List<DynamicObject> relDelRecordEntryList = new ArrayList<>(64);
		for (DynamicObject delRecordEntry : delRecordEntryList) {
			Long recordPk = ((DynamicObject)delRecordEntry.getParent()).getLong("id");
			DynamicObject matchRecord = recordMap.get(recordPk);
			String matchType = matchRecord.getString("matchtype");
			String matchNumberKey = matchType.equals("AMT") ? "matchamt" : "matchqty";

			// toMap throws IllegalStateException if two entries in one invpk group share a
			// billentryid.
			List<DynamicObject> recordEntries = invPkGroup.get(delRecordEntry.getLong("invpk"));
			Map<Long, DynamicObject> entryPkMap =
					recordEntries.stream().collect(Collectors.toMap(record -> record.getLong("billentryid"), record -> record));

			Long upEntryId = delRecordEntry.getLong("upentrypk");
			BigDecimal delMatchNumber = delRecordEntry.getBigDecimal(matchNumberKey);
			// An upstream entry whose number equals the removed one is removed with it; otherwise
			// it keeps the difference, for example 50 minus 30 leaves 20. The walk stops when no
			// entry has the next billentryid.
			while (entryPkMap.get(upEntryId) != null) {
				// 找不到上单明细则结束
				DynamicObject upEntry = entryPkMap.get(upEntryId);
				BigDecimal matchNumber = upEntry.getBigDecimal(matchNumberKey);
				if (delMatchNumber.compareTo(matchNumber) == 0) {
					relDelRecordEntryList.add(upEntry);
				} else {
					upEntry.set(matchNumberKey, upEntry.getBigDecimal(matchNumberKey).subtract(delMatchNumber));
				}
				upEntryId = upEntry.getLong("upentrypk");
			}
		}
		Map<Long, List<DynamicObject>> deleteGroup =
				Stream.concat(delRecordEntryList.stream(), relDelRecordEntryList.stream()).collect(Collectors.groupingBy(record -> ((DynamicObject)record.getParent()).getLong("id")));
		for (Map.Entry<Long, List<DynamicObject>> entry : deleteGroup.entrySet()) {
			recordMap.get(entry.getKey()).getDynamicObjectCollection("matchentry").removeAll(entry.getValue());
		}
		// 把匹配关系归零的匹配记录过滤掉，放到需要删除的组里，后续进行删除
		Map<Boolean, List<DynamicObject>> collect = recordMap.values().stream().collect(Collectors.partitioningBy(record -> record.getDynamicObjectCollection("matchentry").size() == 0));
		return collect;
	}
}
