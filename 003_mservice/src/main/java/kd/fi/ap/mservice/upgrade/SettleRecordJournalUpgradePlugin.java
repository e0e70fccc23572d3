/*
 * Runs after the upgrade SQL and repoints AP and AR journals to master partner records. It gathers
 * supplier and customer ids whose id differs from their masterid. Journals sourced from AP or AR
 * settlement records that reference those ids are loaded in batches of 10000. Each such journal's
 * asstact is set to the master id and saved, and balances are then rebuilt per organisation from
 * the earliest business date found. Both the AP and AR passes run in one new transaction, which is
 * rolled back if either pass fails.
 */
package kd.fi.ap.mservice.upgrade;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.orm.query.QFilter;
import kd.bos.service.upgrade.IUpgradeService;
import kd.bos.service.upgrade.UpgradeResult;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.arapcommon.balance.BalanceRebuildService;
import kd.fi.arapcommon.helper.ArApHelper;

public class SettleRecordJournalUpgradePlugin  implements IUpgradeService{

	@Override
	public UpgradeResult afterExecuteSqlWithResult(String ver, String iteration, String dbKey, String sqlFileName) {
		// When neither AP nor AR is initialised there are no journals to fix, so it reports
		// success at once.
		if (ArApHelper.queryApIsNotInit() && ArApHelper.queryArIsNotInit()) {// 未启用AP、AR的无需升级
			Map<String, Object> resultMap = new HashMap<>(4);
			resultMap.put("info", "is not need Upgrade");
			resultMap.put("success", Boolean.TRUE);
			return new UpgradeResult(resultMap);
		}
		Map<String, Object> resultMap = new HashMap<>(4);
		boolean success = true;
		try {
			Set<Long> asstactIds = new HashSet<>(16);
			// The trailing true makes masterid a field to compare against, so only records whose
			// id differs from their masterid are selected.
			QFilter filter = new QFilter("id", "<>","masterid",true);
			DynamicObject[] suppliers = BusinessDataServiceHelper.load("bd_supplier", "id", new QFilter[]{filter});
			for (DynamicObject supplier : suppliers) {
				asstactIds.add(supplier.getLong("id"));
			}
			DynamicObject[] customers = BusinessDataServiceHelper.load("bd_customer", "id", new QFilter[]{filter});
			for (DynamicObject customer : customers) {
				asstactIds.add(customer.getLong("id"));
			}
			// With no such partners the result map is returned empty, and no journal is touched.
			if (ObjectUtils.isEmpty(asstactIds)) {
				return new UpgradeResult(resultMap);
			}
			// A fresh transaction makes the AP and AR passes commit or roll back together.
			try(TXHandle tx = TX.requiresNew()){
				try {
					upgrade(true, asstactIds);
					upgrade(false, asstactIds);
				} catch (Exception e) {
					// 标记回滚
					tx.markRollback();
					// Rethrowing lets the outer catch record the stack trace once the rollback is
					// marked.
					throw e;
				}
			}
		} catch (Exception e) {
			String log = ArApHelper.getStackTraceMessage(e);
			String info = log;
			// success is still true here, so a failure is visible only through log and info.
			resultMap.put("success", success);
			resultMap.put("log", log);
			resultMap.put("el", "");
			resultMap.put("info", info);
		}
		return new UpgradeResult(resultMap);
	}

	private void upgrade(boolean isAp, Set<Long> asstactIds) {
		String journalEntity = "ap_journal";
		if (!isAp) {
			journalEntity = "ar_journal";
		}
		// Both AP and AR settlement records count as sources, whichever journal entity is being
		// processed.
		String[] sourceBillTypes = new String[]{"ap_settlerecord", "ar_settlerecord"};
		QFilter sourceBillTypeFilter = new QFilter("sourcebilltype", "in", sourceBillTypes);
		QFilter asstactIdFilter = new QFilter("asstact", "in", asstactIds);

		List<Long> batchIds = new LinkedList<>();
		try(DataSet journalIds = QueryServiceHelper.queryDataSet("journal.loadIds", journalEntity, "id", new QFilter[]{sourceBillTypeFilter, asstactIdFilter}, null)){
			for (Row journalId : journalIds) {
				batchIds.add(journalId.getLong("id"));
				// Ids are flushed every 10000 rows. For example, 25000 matching journals give two
				// in-loop batches of 10000, and the remaining 5000 are handled after the loop.
				if(batchIds.size()==10000){
					doUpgrade(journalEntity, batchIds, isAp);
					batchIds.clear();
				}
			}
		}
		// Handles the last partial batch once the DataSet has been closed.
		if (!batchIds.isEmpty()) {
			doUpgrade(journalEntity, batchIds, isAp);
		}
	}

	private void doUpgrade(String journalEntity, List<Long> ids, boolean isAp){
		QFilter idFilter = new QFilter("id", "in", ids);
		DynamicObject[] journals = BusinessDataServiceHelper.load(journalEntity, "org,asstacttype,asstact,bizdate", new QFilter[]{idFilter});
		if (ObjectUtils.isEmpty(journals)) {
			return;
		}
		List<DynamicObject> journalstoUpdate = new ArrayList<>(64);
		for (DynamicObject journal : journals) {
			DynamicObject asstact = journal.getDynamicObject("asstact");
			// Journals without a partner cannot be mapped to a master and are skipped.
			if (asstact == null) {
				continue;
			}
			long id = asstact.getLong("id");
			long masterId = asstact.getLong("masterid");
			// Only journals whose partner is not already its own master are changed and saved.
			if (id!=masterId) {
				journal.set("asstact", masterId);
				journalstoUpdate.add(journal);
			}
		}
		if (ObjectUtils.isEmpty(journalstoUpdate)) {
			return;
		}
		SaveServiceHelper.update(journalstoUpdate.toArray(new DynamicObject[0]));
		// Sorting by bizdate with nulls last before grouping keeps each organisation's list in
		// ascending date order. For example, org 5 with dates Mar 3, Jan 9 and null gives [Jan 9,
		// Mar 3, null].
		Map<Long, List<DynamicObject>> groupbyJournals =
				journalstoUpdate.stream().sorted(Comparator.comparing(journal -> journal.getDate("bizdate"), Comparator.nullsLast(Date::compareTo))).collect(Collectors.groupingBy(journal -> journal.getLong("org.id")));
		for (Map.Entry<Long, List<DynamicObject>> entry : groupbyJournals.entrySet()) {
			Long orgId = entry.getKey();
			List<DynamicObject> journalList = entry.getValue();
			Date bizDate = journalList.get(0).getDate("bizdate");
			// Because nulls sort last, a null first date means every journal for that organisation
			// lacks a date, so no rebuild is run.
			if (bizDate == null) {
				continue;
			}
			// The rebuild starts from the organisation's earliest changed business date, so it
			// covers every repointed journal.
			BalanceRebuildService service = new BalanceRebuildService(orgId, bizDate, isAp ? "ap" : "ar");
			service.rebuild();
		}
	}

}
