/*
 * Handles deleting payable bills by adding three validators that run before the delete and naming
 * the fields each bill must be loaded with. Inside the transaction, for transfer-payment bills it
 * releases the amounts they locked on their source payable bills, with a locked-down path for
 * older bills and a per-organization write-back for newer ones. It then sends the deleted rows,
 * grouped by source bill, to the purchasing service when that service's isCQConfig flag is on.
 * After the transaction it drops cached appended rows for large bills. The fields added in
 * onPreparePropertys are the ones these later steps read.
 */
package kd.fi.ap.opplugin;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.ap.business.fin.PlanEntryDisposer;
import kd.fi.ap.validator.FinApListDeleteValidator;
import kd.fi.ap.validator.FinPaymentSecurityAuditValidator;
import kd.fi.arapcommon.business.piaozone.kingdee.ConfigCache;
import kd.fi.arapcommon.helper.UpgradeConfigHelper;
import kd.fi.arapcommon.service.fin.EntryDisposer;
import kd.fi.arapcommon.service.helper.CommonSettleServiceHelper;
import kd.fi.arapcommon.service.helper.FinApBillHandleHelper;
import kd.fi.arapcommon.service.writeback.helper.ApTransferWBFinBillServiceHelper;
import kd.fi.arapcommon.util.DateUtils;
import kd.fi.arapcommon.validator.BillVerifyAndSettleRecordValidator;

public class FinApListDeleteOp extends AbstractOperationServicePlugIn {
    private static final Log logger = LogFactory.getLog(FinApListDeleteOp.class);

    /**
     * Row threshold for removeCache: a bill with 2001 detail rows has its cache entry removed,
     * while one with exactly 2000 keeps it.
     */
    private static final int rowCountOneBatch = 2000;

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        super.onAddValidators(e);
        // Validators are registered in this order and run before any bill is deleted; a bill
        // rejected here never reaches endOperationTransaction.
        e.addValidator(new FinApListDeleteValidator());
        e.addValidator(new BillVerifyAndSettleRecordValidator(false));
        e.addValidator(new FinPaymentSecurityAuditValidator());
    }

    @Override
    public void endOperationTransaction(EndOperationTransactionArgs e) {
        // The bills carry only the fields requested in onPreparePropertys, so every field read
        // below must be listed there.
        DynamicObject[] bills = e.getDataEntities();
        logger.info("FinApListDeleteOp.endOperationTransaction start");

        logger.info("FinApListDeleteOp.endOperationTransaction writeBackSrcBillLockAmt start");
        // only transfer-payment bills lock amounts on their source bills
        List<DynamicObject> transferBills = Arrays.stream(bills).filter(bill -> bill.getBoolean("istanspay"))
                .collect(Collectors.toList());
        this.writeBackSrcBillLockAmt(transferBills);
        logger.info("FinApListDeleteOp.endOperationTransaction writeBackSrcBillLockAmt end");

        logger.info("FinApListDeleteOp.endOperationTransaction updatePurInvoiceEntry start");
        // All deleted bills go here, not only transfer bills; the source bill type decides which
        // of them are sent.
        this.updatePurInvoiceEntry(bills);
        logger.info("FinApListDeleteOp.endOperationTransaction updatePurInvoiceEntry end");

        logger.info("FinApListDeleteOp.endOperationTransaction end");
    }

    @Override
    public void afterExecuteOperationTransaction(final AfterOperationArgs e) {
        super.afterExecuteOperationTransaction(e);
        // Runs after the delete transaction, so the cache is cleared only once the delete itself
        // has gone through.
        removeCache(e.getDataEntities());
    }

    /**
     * Releases the amounts locked on the source payable bills by the deleted transfer bills.
     */
    private void writeBackSrcBillLockAmt(List<DynamicObject> transferBills) {
        // Returns early when no transfer bill is among the deleted ones, so no mutex, upgrade
        // lookup or load happens.
        if (ObjectUtils.isEmpty(transferBills)) {
            return;
        }
        // Ids from every transfer bill, old or new, are collected so the mutex below covers both
        // write-back paths; repeated source ids collapse in the set.
        Set<Long> srcFinApBillIds = new HashSet<>(64);
        for (DynamicObject transferBill : transferBills) {
            DynamicObjectCollection detailEntry = transferBill.getDynamicObjectCollection("detailentry");
            for (DynamicObject detailRow : detailEntry) {
                srcFinApBillIds.add(detailRow.getLong("e_sourcebillid"));
            }
        }
        // Takes the settlement mutex on the source payable bills inside the transaction before any
        // of their locked amounts are changed.
        CommonSettleServiceHelper.settleAddMutexCtrlInTX(srcFinApBillIds, "ap_finapbill", false);

        // bills created before the data upgrade are released the old way
        Date upgradeTime = UpgradeConfigHelper.getUpgradeTime("BIZ_V5.0.023_DataUpgrade");
        // When no upgrade time is recorded, a fixed cutoff date is used instead.
        upgradeTime = upgradeTime == null ? DateUtils.parseDate("2023-07-10", "yyyy-MM-dd") : upgradeTime;
        List<DynamicObject> oldWriteBackBills = new ArrayList<>(64);
        List<DynamicObject> newWriteBackBills = new ArrayList<>(64);
        for (DynamicObject transferBill : transferBills) {
            // A bill created exactly at the upgrade time counts as new; only bills created
            // strictly before it take the old path.
            if (transferBill.getDate("createtime").compareTo(upgradeTime) >= 0) {
                newWriteBackBills.add(transferBill);
            } else {
                oldWriteBackBills.add(transferBill);
            }
        }

        if (!oldWriteBackBills.isEmpty()) {
            // The old path runs before the new one and handles its bills row by row.
            this.writeBackSrcBillLockAmtOld(oldWriteBackBills);
        }

        if (ObjectUtils.isEmpty(newWriteBackBills)) {
            return;
        }

        // Only the new bills' source ids are loaded here, so source bills referenced only by old
        // bills are not loaded again.
        Set<Long> srcBillIds = new HashSet<>(64);
        for (DynamicObject needDisposeBill : newWriteBackBills) {
            DynamicObjectCollection detailEntry = needDisposeBill.getDynamicObjectCollection("detailentry");
            for (DynamicObject detailRow : detailEntry) {
                srcBillIds.add(detailRow.getLong("e_sourcebillid"));
            }
        }
        // Source bills are loaded with just the lock write-back fields, the same selector list
        // that onPreparePropertys adds for the deleted bills.
        String selectors = String.join(",", FinApBillHandleHelper.getLockWBSelector());
        DynamicObject[] srcBills = BusinessDataServiceHelper.load("ap_finapbill",
                selectors, new QFilter[]{new QFilter("id", "in", srcBillIds)});
        // If none of the source bills can be found, there is nothing to write back.
        if (ObjectUtils.isEmpty(srcBills)) {
            return;
        }
        // write back per organization
        Map<Long, List<DynamicObject>> srcBillsGroupByOrg = Arrays.stream(srcBills).collect(
                Collectors.groupingBy(
                        bill -> bill.getLong("org.id"), HashMap::new, Collectors.toList()
                )
        );

        for (Map.Entry<Long, List<DynamicObject>> srcBillEntrySet : srcBillsGroupByOrg.entrySet()) {
            List<DynamicObject> sourceBills = srcBillEntrySet.getValue();
            // Each call gets one organization's source bills but the full list of new transfer
            // bills, whatever organization their rows point to.
            ApTransferWBFinBillServiceHelper.inverseWriteBack(sourceBills.toArray(new DynamicObject[0]),
                    newWriteBackBills);
        }
    }

    /**
     * For each detail row, the row's price-tax total is released from the source entry's locked
     * amount. The source bill is then loaded with PlanEntryDisposer's selectors, adjusted by
     * deleteDispose with the same amount, and saved. Loading and saving happen once per row, so a
     * source bill referenced by two rows is loaded and saved twice.
     */
    private void writeBackSrcBillLockAmtOld(List<DynamicObject> oldReleaseUpBills) {
        EntryDisposer planEntryDisposer = new PlanEntryDisposer();
        for (DynamicObject bill : oldReleaseUpBills) {
            DynamicObjectCollection entrys = bill.getDynamicObjectCollection("detailentry");
            for (DynamicObject entry : entrys) {
                BigDecimal amount = entry.getBigDecimal("e_pricetaxtotal");
                FinApBillHandleHelper.disposeLockedAmt(entry.getLong("e_sourcebillentryid"), amount, Boolean.FALSE);
                Long srcId = entry.getLong("e_sourcebillid");
                Collection<String> disposeSelectors = planEntryDisposer.getSelectors();
                DynamicObject finBill = BusinessDataServiceHelper.loadSingle(srcId, "ap_finapbill",
                        String.join(",", disposeSelectors));
                planEntryDisposer.deleteDispose(finBill, amount);
                SaveServiceHelper.save(new DynamicObject[]{finBill});
            }
        }
    }

    /**
     * Notifies purchasing of the deleted rows per source bill type when the CQ configuration is on.
     */
    private void updatePurInvoiceEntry(DynamicObject[] bills) {
        // Stays false if the purchasing service call fails, so no bill is grouped and nothing is
        // sent.
        boolean isCQConfig = false;
        Map<String, Map<Long, List<Long>>> param = new HashMap<>(2);
        Map<Long, List<Long>> imPurreceiveMap = new HashMap<>(8);
        Map<Long, List<Long>> imPurinMap = new HashMap<>(8);
        Map<Long, List<Long>> pmPuracceptMap = new HashMap<>(8);
        try {
            // The cast and unboxing also sit inside the try, so a null or failing reply is only
            // logged.
            isCQConfig = (Boolean) DispatchServiceHelper.invokeBizService("scm", "pur",
                    "IBillGenericService", "isCQConfig");
        } catch (Exception exc) {
            logger.info(exc.getMessage());
        }
        for (DynamicObject bill : bills) {
            if (isCQConfig) {
                String sourceBillType = bill.getString("sourcebilltype");
                // Bills with any other source bill type, or none, are skipped.
                if ("im_purreceivebill".equals(sourceBillType)) {
                    this.fillBillMap(imPurreceiveMap, bill);
                } else if ("im_purinbill".equals(sourceBillType)) {
                    this.fillBillMap(imPurinMap, bill);
                } else if ("pm_puracceptbill".equals(sourceBillType)) {
                    this.fillBillMap(pmPuracceptMap, bill);
                }
            }
        }
        // Only non-empty groups are added, so param holds just the source types that had matching
        // bills.
        if (imPurreceiveMap.size() > 0) {
            param.put("im_purreceivebill", imPurreceiveMap);
        }
        if (imPurinMap.size() > 0) {
            param.put("im_purinbill", imPurinMap);
        }
        if (pmPuracceptMap.size() > 0) {
            param.put("pm_puracceptbill", pmPuracceptMap);
        }
        // No service call is made when no bill matched; a failure of the call is logged and does
        // not undo the delete.
        if (param.size() > 0) {
            try {
                DispatchServiceHelper.invokeBizService("scm", "pur", "IBillGenericService", "updatePurInvoiceEntry",
                        new Object[]{param});
            } catch (Exception exc) {
                logger.info(exc.getMessage());
            }
        }
    }

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        super.onPreparePropertys(e);
        // The keys added here decide which fields the deleted bills are loaded with; removing one
        // that a later step reads leaves it unloaded. Collecting them in a set first collapses
        // repeats such as iswrittenoff before they are appended.
        List<String> fieldKeys = e.getFieldKeys();
        Set<String> props = new HashSet(10);
        props.add("org");
        props.add("isadjust");
        props.add("istanspay");
        props.add("sourcebillid");
        props.add("sourcebilltype");
        props.add("pricetaxtotal");
        props.add("inventry.invid");
        props.add("detailentry");
        props.add("e_pricetaxtotal");
        props.add("e_sourcebillid");
        props.add("e_sourcebillentryid");
        props.add("imageno");
        props.add("billno");
        props.add("iswrittenoff");
        props.add("biztype");
        props.add("payproperty.isbasedonamt");
        props.add("inventry.i_srctype");
        props.add("p_sourcebillid");
        props.add("p_sourcebillentryid");
        props.add("createtime");
        // Adds the lock write-back fields, the same selector list used when loading source bills
        // in writeBackSrcBillLockAmt.
        props.addAll(FinApBillHandleHelper.getLockWBSelector());
        props.add("detailentry.corebillid");
        props.add("detailentry.corebillentryid");
        props.add("detailentry.corebilltype");
        props.add("detailentry.e_baseunitqty");
        props.add("asstact");
        props.add("currency");
        props.add("ispremium");
        props.add("iswrittenoff");
        props.add("detailentry.seq");
        fieldKeys.addAll(props);
    }

    /**
     * Groups the bill's source entry ids by source bill id.
     */
    private void fillBillMap(Map<Long, List<Long>> billMap, DynamicObject bill) {
        // Example: rows (source 10, entry 101), (10, 102) and (11, 201) give {10: [101, 102], 11:
        // [201]}. Repeated entry ids are kept, not removed, and existing lists in the map are
        // extended in place.
        for (DynamicObject row : bill.getDynamicObjectCollection("detailentry")) {
            long sourceBillId = row.getLong("e_sourcebillid");
            long sourceBillEntryId = row.getLong("e_sourcebillentryid");
            if (billMap.get(sourceBillId) != null) {
                List<Long> entryIds = billMap.get(sourceBillId);
                entryIds.add(sourceBillEntryId);
                billMap.put(sourceBillId, entryIds);
            } else {
                List<Long> entryIds = new ArrayList<>(8);
                entryIds.add(sourceBillEntryId);
                billMap.put(sourceBillId, entryIds);
            }
        }
    }

    /**
     * Drops the cached appended entry rows of bills with more rows than one batch.
     */
    private void removeCache(final DynamicObject[] dataEntities) {
        for (DynamicObject dataEntity : dataEntities) {
            if (rowCountOneBatch < dataEntity.getDynamicObjectCollection("detailentry").size()) {
                // The cache entry is keyed by the bill id as a string.
                ConfigCache.remove("appendentryrows", dataEntity.getString("id"));
            }
        }
    }

}
