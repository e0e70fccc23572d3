/*
 * Recomputes the synchronisation status of payable invoices whose receive date falls between
 * DateUtils.getMinMonthDate of the current time and now. Every loaded invoice is first reset to
 * notsynchro. An invoice is then switched to waitsynchro when it has a serial number and at least
 * one payable bill linked to it through BOTP lineage already has a voucher. All loaded invoices
 * are saved in one update. The work runs before the upgrade SQL and is skipped when
 * ArApHelper.queryApIsNotInit() returns true.
 */
package kd.fi.ap.mservice.upgrade;

import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.service.upgrade.IUpgradeService;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.arapcommon.helper.ArApHelper;
import kd.fi.arapcommon.helper.BOTPHelper;
import kd.fi.arapcommon.util.DateUtils;
import kd.fi.arapcommon.util.EmptyUtils;

/**
 * 应付发票同步更新历史数据的发票同步状态
 *
 */
public class ApInvoiceSynchroUpgradePlugin implements IUpgradeService {

    @Override
    public Map<String, Object> beforeExecuteSql(String version, String type, String patch, String filepath) {
        String log;
        String info;
        if (ArApHelper.queryApIsNotInit()) {
            Map<String, Object> map = new HashMap<>(4);
            map.put("info", "is not need Upgrade");
            map.put("success", Boolean.TRUE);
            return map;
        }
        // An error changes only log and info; success is reported as true either way.
        boolean success = true;
        log = "Synchrostutas Upgrade SUCCESS!";
        info = "Synchrostutas Upgrade SUCCESS!";
        try {
            upgrade();
        } catch (Exception e) {
            log = ArApHelper.getStackTraceMessage(e);
            info = log;
        }
        Map<String, Object> resultMap = new HashMap<>(4);
        resultMap.put("success", success);
        resultMap.put("log", log);
        resultMap.put("el", "");
        resultMap.put("info", info);
        return resultMap;
    }

    private void upgrade() {
        Date newDate = new Date();
        // Both ends of the receivedate range are inclusive.
        QFilter filter = new QFilter("receivedate", ">=", DateUtils.getMinMonthDate(newDate));
        filter.and(new QFilter("receivedate", "<=", newDate));

        DynamicObject[] invoices = BusinessDataServiceHelper.load("ap_invoice", "id,synstatus,changesynstatustime,serialno", new QFilter[] {filter});
        // Indexes the loaded invoices by id so the lineage loop below can find each one.
        Map<Long, DynamicObject> invoiceMap = Arrays.stream(invoices).collect(Collectors.toMap(e -> e.getLong("id"), e -> e));
        // The reset happens before the lineage check, so an invoice without a qualifying bill ends
        // up notsynchro.
        for (DynamicObject invoice : invoices) {
            invoice.set("synstatus", "notsynchro");
            invoice.set("changesynstatustime", new Date());
        }

        // 发票id - 应付单id 映射
        Map<Long, Set<Long>> targetBillIdMap = BOTPHelper.findDirtTargetBillIds("ap_invoice", invoiceMap.keySet().toArray(new Long[0]),
                "ap_finapbill", "ap_finapbill");
        // The bill lookup is skipped when no invoice has a downstream payable bill.
        if (targetBillIdMap.size() != 0) {
            // Collects every linked bill id so that all their isvoucher flags load in one query.
            Set<Long> allApBillId = new HashSet<>(targetBillIdMap.size());
            for (Entry<Long, Set<Long>> setEntry : targetBillIdMap.entrySet()) {
                allApBillId.addAll(setEntry.getValue());
            }

            // 获取应付单是否已经生成了凭证
            DynamicObject[] apBills =
                    BusinessDataServiceHelper.load("ap_finapbill", "id,isvoucher", new QFilter[] {new QFilter("id", "in", allApBillId)});
            Map<Long, DynamicObject> apBillMap = Arrays.stream(apBills).collect(Collectors.toMap(e -> e.getLong("id"), e -> e));

            for (Entry<Long, Set<Long>> setEntry : targetBillIdMap.entrySet()) {
                DynamicObject invoice = invoiceMap.get(setEntry.getKey());
                for (Long apBillId : setEntry.getValue()) {
                    DynamicObject apBill = apBillMap.get(apBillId);
                    // One qualifying bill is enough, and break stops checking that invoice's other
                    // bills. For example, an invoice with a serial number and bills A (no voucher)
                    // and B (voucher) becomes waitsynchro when B is reached.
                    if (EmptyUtils.isNotEmpty(invoice.getString("serialno")) && Boolean.TRUE.equals(apBill.getBoolean("isvoucher"))) {
                        invoice.set("synstatus", "waitsynchro");
                        invoice.set("changesynstatustime", new Date());
                        break;
                    }
                }
            }
        }
        // Every loaded invoice was changed above, so all of them are saved when any were found.
        if (invoices.length != 0) {
            SaveServiceHelper.update(invoices);
        }
    }

}
