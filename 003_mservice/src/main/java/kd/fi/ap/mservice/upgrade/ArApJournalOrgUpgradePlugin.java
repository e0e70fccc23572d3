/*
 * Operation plugin that moves journal records whose source is a cas payment or receipt bill to the
 * settlement organization on that bill's first entry. It then rebuilds balances for every
 * organization involved. endOperationTransaction picks the journal entity, source bill type and
 * app from the operated entity's name and stores them in fields. Those fields are read later by
 * upgrade and doUpgrade. upgrade streams journal ids in batches of 10000, and doUpgrade loads each
 * batch, reassigns organizations, saves, and rebuilds balances from each organization's earliest
 * affected business date.
 */
package kd.fi.ap.mservice.upgrade;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.arapcommon.balance.BalanceRebuildService;
import kd.fi.arapcommon.helper.ArApHelper;
import kd.fi.arapcommon.util.DateUtils;
import kd.fi.arapcommon.util.EmptyUtils;

/**
 * @Description: （应收收款单/应付付款单）:各结算组织下独立收付日记账, 升级组织为收款单的结算组织，并重刷账户余额表
 */
public class ArApJournalOrgUpgradePlugin extends AbstractOperationServicePlugIn {

    /**
     * These are set in endOperationTransaction and must be filled before upgrade() runs, because
     * the queries and the rebuild use them.
     */
    private String srcBillType = null;
    private String entityKey = null;
    private String app = null;

    public void endOperationTransaction(EndOperationTransactionArgs e) {
        // Returns without touching any journal. The map built here is not passed anywhere.
        if (ArApHelper.queryApIsNotInit()) {
            Map<String, Object> resultMap =  new HashMap(4);
            resultMap.put("info", "is not need Upgrade");
            resultMap.put("success", true);
            return;
        }

        // 获取实体名称
        String entityName = e.getDataEntities()[0].getDataEntityType().getName();

        // ap_journal maps to cas_paybill, ap_journal and ap. Any other name maps to cas_recbill,
        // ar_journal and ar.
        this.srcBillType = "ap_journal".equals(entityName) ? "cas_paybill" : "cas_recbill";

        this.entityKey = "ap_journal".equals(entityName) ? "ap_journal" : "ar_journal";
        this.app = "ap_journal".equals(entityName) ? "ap" : "ar";

        // 执行组织升级 + 账户余额重刷
        upgrade();
    }

    /**
     * 分批执行组织升级
     */
    private void upgrade() {

        QFilter filter = new QFilter("sourcebilltype", "=", srcBillType);
        // 分批执行组织升级
        int batchSize = 10000;
        List<Long> batchIds = new ArrayList<>(batchSize);
        try (DataSet journalIds = QueryServiceHelper.queryDataSet("upgrade.upApJournalOrg", entityKey, "id", new QFilter[]{filter}, null)) {
            for (Row journalId : journalIds) {
                batchIds.add(journalId.getLong("id"));
                // The same list is cleared and reused after each full batch. Example: 25000 ids
                // give two batches of 10000 here and a final 5000 below.
                if (batchIds.size() == batchSize) {
                    // 执行组织升级 + 账户余额重刷
                    doUpgrade(batchIds);
                    batchIds.clear();
                }
            }
        }

        // Handles the leftover ids from the last partial batch.
        if (!batchIds.isEmpty()) {
            // 执行组织升级 + 账户余额重刷
            doUpgrade(batchIds);
        }
    }

    private void doUpgrade(List<Long> batchIds) {
        String selector = "id, sourcebillid, org, bizdate";
        DynamicObject[] journals = BusinessDataServiceHelper.load(entityKey, selector, new QFilter[]{new QFilter("id", "in", batchIds)});

        // 收集源单id
        Set<Long> srcIds = Arrays.stream(journals).map(j -> j.getLong("sourcebillid")).collect(Collectors.toSet());

        // key：源单id，value：源单上的 结算组织 值
        Map<Long, Long> mapOrg = new HashMap<>(8);
        // 批量加载源单结算组织
        String casselector = "cas_paybill".equals(srcBillType) ? "id,entry.settleorg" : "id,entry.e_settleorg";
        // The entry field differs by source type: settleorg on payment bills and e_settleorg on
        // receipt bills.
        DynamicObject[] casBills = BusinessDataServiceHelper.load(srcBillType, casselector, new QFilter[]{new QFilter("id", "in", srcIds)});
        for (DynamicObject casBill : casBills) {
            Long casBillId = casBill.getLong("id");
            // 取源单第一条分录上的结算组织
            DynamicObjectCollection entryCol = casBill.getDynamicObjectCollection("entry");
            // Stays 0 when the source bill has no entries. The check below then leaves those
            // journals unchanged.
            Long settleOrgId = 0L;
            if (entryCol.size() > 0) {
                settleOrgId = "cas_paybill".equals(srcBillType) ? entryCol.get(0).getLong("settleorg.id") : entryCol.get(0).getLong("e_settleorg.id");
            }
            mapOrg.put(casBillId, settleOrgId);
        }

        // 需更新组织的日记账，及需重刷余额的(组织,最小业务日期) 集合
        List<DynamicObject> updateJournals = new ArrayList<>(64);
        Map<Long, Date> orgDateMap = new HashMap<>(8);
        for (DynamicObject bill : journals) {
            Long orgId = bill.getLong("org.id");
            Long srcBillId = bill.getLong("sourcebillid");
            // Skips journals whose source bill was not loaded into mapOrg.
            if (EmptyUtils.isEmpty(mapOrg.get(srcBillId))) {
                continue;
            }
            Long settleOrgId = mapOrg.get(srcBillId);
            // Updates only when the settlement organization is known and differs from the
            // journal's current one.
            if (!settleOrgId.equals(0L) && !settleOrgId.equals(orgId)) {
                Date bizDate = bill.getDate("bizdate");
                // Both the old and the new organization track their earliest affected date. The
                // stored date is replaced by bizDate only when DateUtils.compareTo(stored,
                // bizDate) returns 1.
                if (EmptyUtils.isEmpty(orgDateMap.get(orgId))) {
                    orgDateMap.put(orgId, bizDate);
                } else {
                    Date date = orgDateMap.get(orgId);
                    orgDateMap.put(orgId, DateUtils.compareTo(date, bizDate) == 1 ? bizDate : date);
                }
                if (EmptyUtils.isEmpty(orgDateMap.get(settleOrgId))) {
                    orgDateMap.put(settleOrgId, bizDate);
                } else {
                    Date date = orgDateMap.get(settleOrgId);
                    orgDateMap.put(settleOrgId, DateUtils.compareTo(date, bizDate) == 1 ? bizDate : date);
                }
                // The journal's org is set to the settlement organization's id.
                bill.set("org", settleOrgId);
                updateJournals.add(bill);
            }
        }

        // 更新组织
        if (!updateJournals.isEmpty()) {
            // Saving happens before the loop below, so every rebuild runs after the new
            // organizations are stored.
            SaveServiceHelper.save(updateJournals.toArray(new DynamicObject[0]));
        }

        // 重刷余额
        for (Map.Entry<Long, Date> entry : orgDateMap.entrySet()) {
            Long orgId = entry.getKey();
            Date bizDate = entry.getValue();

            // Runs one rebuild per organization per batch. An organization that appears in several
            // batches is rebuilt once for each of them.
            BalanceRebuildService service = new BalanceRebuildService(orgId, bizDate, app);
            service.rebuild();
        }

    }
}
