/*
 * After vouchers are made or changed for payable bills, passes the write-back to
 * VoucherWriteBackService of the cal service and then flags the invoices used by those payables
 * for resynchronisation. writeBackFinAp makes the remote call first and only then runs
 * updateApInvoice. updateApInvoice merges the bill id sets, finds invoice rows with a non-zero
 * used amount, and marks the matching invoices as waiting to sync.
 */
package kd.fi.ap.mservice;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.ext.fi.ai.VoucherOperation;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

public class DapVoucherWriteBackFinApService {
    private static final Log logger = LogFactory.getLog(DapVoucherWriteBackFinApService.class);

    /**
     * 凭证回写应付单
     * @param map 应付单id集合
     * @param voucherMap 凭证信息
     * @param operation 凭证操作
     */
    public void writeBackFinAp(Map<Long, Set<Long>> map, Map<Long, String> voucherMap, VoucherOperation operation) {
        // The map goes to the cal service unchanged with keys whose meaning is set by the caller;
        // locally only its value sets, the payable bill ids, are used.
        logger.info("DapVoucherWriteBackFinApService : in writeBackFinAp method.");
        // 调用存货核算服务批量回写应付单
        DispatchServiceHelper.invokeBizService("fi", "cal",
                "VoucherWriteBackService", "batchFiApWriteBack",
                new Object[]{operation.getValue(), map, voucherMap});
        // 更新关联发票的同步状态
        updateApInvoice(map);
    }

    /**
     * 更新应付单关联发票的同步状态
     * @param map 应付单id集合
     */
    private void updateApInvoice(Map<Long, Set<Long>> map) {
        logger.info("DapVoucherWriteBackFinApService begin to update invoice synstatus.");
        // 凭证回写的应付单集合
        Iterator<Map.Entry<Long, Set<Long>>> iterator = map.entrySet().iterator();
        // Ids from all value sets are merged into one set, so a bill listed under several keys is
        // loaded only once.
        Set<Long> billIds = new HashSet<>(64);
        while (iterator.hasNext()) {
            Map.Entry<Long, Set<Long>> next = iterator.next();
            billIds.addAll(next.getValue());
        }
        // 查询应付单关联的发票
        Set<Long> allInvoiceIds = new HashSet<>(64);
        DynamicObject[] finApBills = BusinessDataServiceHelper.load("ap_finapbill",
                "id,inventry.i_usedamt,inventry.invid", new QFilter[]{new QFilter("id", "in", billIds)});
        // Only invoice rows whose i_usedamt is not zero count. For example, a row with 0.00 is
        // ignored because compareTo ignores scale, while a row with 150.00 adds its invid.
        for (DynamicObject finApBill : finApBills) {
            DynamicObjectCollection invEntry = finApBill.getDynamicObjectCollection("inventry");
            for (DynamicObject invRow : invEntry) {
                if (BigDecimal.ZERO.compareTo(invRow.getBigDecimal("i_usedamt")) != 0) {
                    allInvoiceIds.add(invRow.getLong("invid"));
                }
            }
        }
        logger.info("DapVoucherWriteBackFinApService need to update allInvoiceIds size is : " + allInvoiceIds.size());
        // Returning here skips the invoice query when no invoice was actually used.
        if (allInvoiceIds.isEmpty()) {
            return;
        }
        // 同步状态置为"等待同步"，发票序号为空的发票不触发同步。
        DynamicObject[] invoiceBills = BusinessDataServiceHelper.load("ap_invoice",
                "id,synstatus,changesynstatustime",
                new QFilter[]{new QFilter("id", "in", allInvoiceIds), new QFilter("serialno", "not in", Arrays.asList(" ", ""))});
        // Every loaded invoice gets the same status and the current time; invoices with a blank
        // serial number were filtered out by the query and stay untouched.
        for (DynamicObject invoiceBill : invoiceBills) {
            invoiceBill.set("synstatus", "waitsynchro");
            invoiceBill.set("changesynstatustime", new Date());
        }
        // This guard avoids a save call when every matched invoice had a blank serial number.
        if (invoiceBills.length != 0) {
            // 保存发票的同步状态
            SaveServiceHelper.update(invoiceBills);
        }
    }
}
