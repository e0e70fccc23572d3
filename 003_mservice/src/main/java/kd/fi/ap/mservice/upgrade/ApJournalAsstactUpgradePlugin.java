/*
 * Repoints payable journal entries from non-master supplier or customer records to their master
 * records, then rebuilds payable balances for the affected organisations. It first gathers the ids
 * of bd_supplier and bd_customer rows whose id differs from masterid. It then pages through the
 * ap_journal ids whose asstact is one of those ids, in batches of 10000. For each batch it updates
 * asstact and rebuilds balances per org from the earliest affected business date. All batches run
 * inside one new transaction that rolls back on any exception, and the run is skipped when
 * ArApHelper.queryApIsNotInit() returns true.
 */
package kd.fi.ap.mservice.upgrade;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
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

/**
 * 供应商、客户 业务客户和默认客户合并升级服务
 * 
 */
public class ApJournalAsstactUpgradePlugin implements IUpgradeService {

    @Override
    public UpgradeResult afterExecuteSqlWithResult(String rel, String isPatch, String dataSource, String filepath) {
        if (ArApHelper.queryApIsNotInit()) {
            Map<String, Object> resultMap = new HashMap<>(4);
            resultMap.put("info", "is not need Upgrade");
            resultMap.put("success", Boolean.TRUE);
            return new UpgradeResult(resultMap);
        }
        // The map stays empty on success; only the catch block fills it.
        Map<String, Object> resultMap = new HashMap<>(4);
        boolean success = true;
        try {
            // Supplier and customer ids share one set, so the journal query filters on asstact
            // alone without checking asstacttype.
            Set<Long> asstactIds = new HashSet<>(16);

            // Selects records whose id differs from masterid; the supplier and customer loads
            // share this filter.
            QFilter filter = new QFilter("id", "<>", "masterid", true);
            DynamicObject[] suppliers = BusinessDataServiceHelper.load("bd_supplier", "id", new QFilter[] {filter});
            for (DynamicObject supplier : suppliers) {
                asstactIds.add(supplier.getLong("id"));
            }

            DynamicObject[] customers = BusinessDataServiceHelper.load("bd_customer", "id", new QFilter[] {filter});
            for (DynamicObject customer : customers) {
                asstactIds.add(customer.getLong("id"));
            }
            if (!ObjectUtils.isEmpty(asstactIds)) {
                // The catch marks the new transaction for rollback, which undoes every batch
                // already saved, and then rethrows so the outer catch records the error.
                try (TXHandle tx = TX.requiresNew()) {
                    try {
                        upgrade(asstactIds);
                    } catch (Exception ex) {
                        tx.markRollback();
                        throw ex;
                    }
                }
            }

        } catch (Exception e) {
            String log = ArApHelper.getStackTraceMessage(e);
            String info = log;
            resultMap.put("success", success);
            resultMap.put("log", log);
            resultMap.put("el", "");
            resultMap.put("info", info);
        }
        return new UpgradeResult(resultMap);
    }

    private void upgrade(Set<Long> asstactIds) {
        QFilter asstactIdFilter = new QFilter("asstact", "in", asstactIds);

        // Batches flush at 10000 ids. For example, 25000 journals lead to calls with 10000 and
        // 10000 ids inside the loop and 5000 after it.
        List<Long> batchIds = new ArrayList<>(10000);
        // try-with-resources closes the DataSet once streaming ends.
        try (DataSet journalIds = QueryServiceHelper.queryDataSet("journal.loadIds", "ap_journal", "id", new QFilter[] {asstactIdFilter}, null)) {
            for (Row journalId : journalIds) {
                batchIds.add(journalId.getLong("id"));
                if (batchIds.size() == 10000) {
                    doUpgrade(batchIds);
                    batchIds.clear();
                }
            }
        }

        // Flushes the last partial batch.
        if (!batchIds.isEmpty()) {
            doUpgrade(batchIds);
        }
    }

    private void doUpgrade(List<Long> ids) {
        QFilter idFilter = new QFilter("id", "in", ids);
        DynamicObject[] journals = BusinessDataServiceHelper.load("ap_journal", "org,asstacttype,asstact,bizdate", new QFilter[] {idFilter});

        if (ObjectUtils.isEmpty(journals)) {
            return;
        }
        List<DynamicObject> journalstoUpdate = new ArrayList<>(64);
        for (DynamicObject journal : journals) {
            DynamicObject asstact = journal.getDynamicObject("asstact");
            // Journals with no asstact are left unchanged.
            if (asstact != null) {
                long id = asstact.getLong("id");
                long masterId = asstact.getLong("masterid");
                // The reference is re-read here, so only journals that still point at a non-master
                // record are changed, and asstact is set to the master id.
                if (id != masterId) {
                    journal.set("asstact", masterId);
                    journalstoUpdate.add(journal);
                }
            }
        }
        if (ObjectUtils.isEmpty(journalstoUpdate)) {
            return;
        }

        // The save comes before the rebuild, so balances are recomputed after the new asstact
        // values are written.
        SaveServiceHelper.update(journalstoUpdate.toArray(new DynamicObject[0]));

        // Sorting before grouping keeps each org's list in bizdate order with null dates last, so
        // the first element holds the earliest date. For example, dates of day 5, null and day 2
        // become day 2, day 5, null.
        Map<Long, List<DynamicObject>> groupbyJournals = journalstoUpdate.stream()
            .sorted(Comparator.comparing(journal -> ((DynamicObject)journal).getDate("bizdate"), Comparator.nullsLast(Date::compareTo)))
            .collect(Collectors.groupingBy(journal -> ((DynamicObject)journal).getLong("org.id")));

        for (Entry<Long, List<DynamicObject>> entry : groupbyJournals.entrySet()) {

            Long orgId = entry.getKey();
            List<DynamicObject> journalList = entry.getValue();
            // A null first date means every date in that org's list is null, and the org is
            // skipped.
            Date bizDate = journalList.get(0).getDate("bizdate");
            if (bizDate == null) {
                continue;
            }
            // Runs one rebuild per org per batch for the ap side, starting at the earliest changed
            // bizdate.
            BalanceRebuildService service = new BalanceRebuildService(orgId, bizDate, "ap");
            service.rebuild();
        }
    }
}
