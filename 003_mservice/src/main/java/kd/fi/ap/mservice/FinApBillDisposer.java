/*
 * Writes a payment bill's amounts back to its source payable bills through
 * FinApLockWBServiceHelper. dispose handles a save: it compares the payment entries in memory with
 * the copy stored in the database and writes back only the difference for each entry.
 * dispose4Delete handles a delete: it reads the stored entries and reverses their full amounts.
 * Both skip bills whose source type is not ap_finapbill and do nothing when no entry has a source
 * bill.
 */
package kd.fi.ap.mservice;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.entity.validate.BillStatus;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.arapcommon.helper.BOTPHelper;
import kd.fi.arapcommon.service.writeback.bill.DisposerInfo;
import kd.fi.arapcommon.service.writeback.bill.FinApLockWBServiceHelper;

/**
 * 付款单处理时回写源应付单
 */
@Deprecated
public class FinApBillDisposer {
    private static final String ENTITY_PAYBILL = "cas_paybill";
    private static final Log logger = LogFactory.getLog(FinApBillDisposer.class);

    public void dispose(DynamicObject destInfo, BillStatus billStatus) throws KDBizException {
        logger.info("FinApBillDisposer.dispose start");
        // Only status A is processed; any other bill status returns without writing back.
        if (!BillStatus.A.equals(billStatus)) {
            return;
        }

        String sourceBillType = destInfo.getString("sourcebilltype");
        if (!"ap_finapbill".equals(sourceBillType)) {
            return;
        }
        Map<Long, DisposerInfo> asstEntryMap = new HashMap<>(8);
        Set<Long> sourceIdSet = new HashSet<>(8);
        DynamicObjectCollection entries = destInfo.getDynamicObjectCollection("entry");
        for (DynamicObject entry : entries) {
            long sourBillId = entry.getLong("e_sourcebillid");
            // Entries with source bill id 0 carry no link and are left out of the write-back.
            if (sourBillId != 0) {
                BigDecimal disposeAmt = entry.getBigDecimal("e_payableamt");
                asstEntryMap.put(entry.getLong("id"), new DisposerInfo(sourBillId, disposeAmt));
                sourceIdSet.add(sourBillId);
            }
        }
        Map<Long, DisposerInfo> asstEntryMapOfDB = new HashMap<>(8);
        QFilter filter = new QFilter("id", "=", destInfo.getPkValue());
        String selector = "e_sourcebillid,e_payableamt";
        // The stored copy gives the amounts already written back. For a bill not yet saved it is
        // null, and the full in-memory amounts apply.
        DynamicObject bill = BusinessDataServiceHelper.loadSingle(destInfo.getDataEntityType().getName(), selector, new QFilter[]{filter});
        if (bill != null) {
            DynamicObjectCollection entriesOfDB = bill.getDynamicObjectCollection("entry");
            for (DynamicObject entry : entriesOfDB) {
                long sourBillId = entry.getLong("e_sourcebillid");
                if (sourBillId != 0) {
                    BigDecimal disposeAmtDB = entry.getBigDecimal("e_payableamt");
                    asstEntryMapOfDB.put(entry.getLong("id"), new DisposerInfo(sourBillId, disposeAmtDB));
                    // Source ids from stored entries are added too, so a source whose entries were
                    // all removed still gets written back.
                    sourceIdSet.add(sourBillId);
                }
            }
        }

        for (Map.Entry<Long, DisposerInfo> entrySet : asstEntryMapOfDB.entrySet()) {
            Long entryId = entrySet.getKey();
            DisposerInfo value = entrySet.getValue();
            if (asstEntryMap.get(entryId) != null) {
                DisposerInfo disposerInfo = asstEntryMap.get(entryId);
                // Example: 100 in memory and 60 stored, so 40 more is written back.
                disposerInfo.setDisposeAmt(disposerInfo.getDisposeAmt().subtract(value.getDisposeAmt()));
                asstEntryMap.put(entryId, disposerInfo);
            } else {
                // An entry that exists only in the database was removed, so its stored amount is
                // written back negated; for example, 50 becomes -50.
                value.setDisposeAmt(BigDecimal.ZERO.subtract(value.getDisposeAmt()));
                asstEntryMap.put(entryId, value);
            }
        }
        if (sourceIdSet.isEmpty()) {
            return;
        }
        // Entries present only in memory keep their full amount, since nothing was stored to
        // subtract.
        FinApLockWBServiceHelper.directWriteBack(sourceIdSet, asstEntryMap);
        logger.info("FinApBillDisposer.dispose end");
    }

    public void dispose4Delete(DynamicObject destInfo) throws KDBizException {
        logger.info("FinApBillDisposer.dispose4Delete start");
        // BOTP links from cas_paybill to ap_finapbill decide whether the bill has any source
        // payable; without one nothing is reversed.
        Set<Long> source = BOTPHelper.findSouBillIds(ENTITY_PAYBILL, destInfo.getLong("id"), "ap_finapbill");
        if (ObjectUtils.isEmpty(source)) {
            return;
        }
        QFilter filter = new QFilter("id", "=", destInfo.getPkValue());
        String selector = "sourcebilltype,e_sourcebillid,e_payableamt";
        // The stored bill, not the passed object, supplies the amounts to reverse.
        DynamicObject payBill = BusinessDataServiceHelper.loadSingle(destInfo.getDataEntityType().getName(), selector, new QFilter[]{filter});

        String sourceBillType = payBill.getString("sourcebilltype");
        if (!"ap_finapbill".equals(sourceBillType)) {
            return;
        }

        DynamicObjectCollection payEntries = payBill.getDynamicObjectCollection("entry");

        Map<Long, DisposerInfo> disposeAmtMap = new HashMap<>(8);
        Set<Long> sourceIdSet = new HashSet<>(8);

        for (DynamicObject entry : payEntries) {
            long sourBillId = entry.getLong("e_sourcebillid");
            if (sourBillId != 0) {
                BigDecimal curDisposeAmt = entry.getBigDecimal("e_payableamt");
                disposeAmtMap.put(entry.getLong("id"), new DisposerInfo(sourBillId, curDisposeAmt));
                sourceIdSet.add(sourBillId);
            }
        }
        if (sourceIdSet.isEmpty()) {
            return;
        }
        // Each entry's full e_payableamt is passed for reversal, not a difference.
        FinApLockWBServiceHelper.inverseWriteBack(sourceIdSet, disposeAmtMap);
        logger.info("FinApBillDisposer.dispose4Delete end");
    }

}
