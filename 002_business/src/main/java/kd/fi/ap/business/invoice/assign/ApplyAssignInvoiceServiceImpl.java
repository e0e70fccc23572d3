/*
 * Handles invoice assignment for payment apply bills. Automatic mode works from invoice rows
 * already on the bill whose source type marks them as collected: assign marks those invoices for
 * resync and links them to the bill, and undo marks them again and deletes the links. Manual
 * assign drops invoices already on any apply bill, appends the rest as rows on the first loaded
 * bill, updates the invoices and links them. Manual undo passes the manually assigned rows to a
 * separate entry delete service. Every path runs inside the base class transaction, with both
 * invoices and apply bills locked.
 */
package kd.fi.ap.business.invoice.assign;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.ap.business.invoice.delinv.IInvoiceEntryDeleteService;
import kd.fi.ap.business.pojo.AssignInvoiceParam;
import kd.fi.ap.business.pojo.InvEntryDeleteParam;
import kd.fi.ap.enums.ApplyInvSrcTypeEnum;
import kd.fi.arapcommon.enums.ApInvoiceServiceEnum;
import kd.fi.arapcommon.factory.ArApServiceAPIFactory;
import kd.fi.arapcommon.helper.BOTPHelper;
import kd.fi.arapcommon.service.concurrency.ConcurrencyCtrlUtil;

/**
 * @descripiton: 付款申请指定发票处理类
 */

public class ApplyAssignInvoiceServiceImpl extends AbstractAssignInvoiceService {
    @Override
    protected void autoAssign(AssignInvoiceParam assignInvoiceParam) {
        logger.info("ApplyAssignInvoiceServiceImpl autoAssign begin.");
        List<Long> applyBillIds = assignInvoiceParam.getBillIds();
        DynamicObject[] applyBills = getApplyBills(applyBillIds);
        // Groups collected invoice ids per apply bill. For example, bill 100 with collected rows
        // for invoices 1 and 2 and a manual row for 3 yields {100: [1, 2]} and invoiceIds {1, 2};
        // rows of any other source type are skipped.
        Map<Long, List<Long>> needSaveBotpMap = new HashMap<>(8);
        Set<Long> invoiceIds = new HashSet<>(8);
        for (DynamicObject applyBill : applyBills) {
            long applyBillId = applyBill.getLong("id");
            DynamicObjectCollection invEntry = applyBill.getDynamicObjectCollection("inventry");
            for (DynamicObject invRow : invEntry) {
                if (!ApplyInvSrcTypeEnum.INVOICECOLLECT.getValue().equals(invRow.getString("i_srctype"))) {
                    continue;
                }
                // getOrDefault returns a new unstored list for a bill's first row, so the put is
                // what keeps it; later rows reuse the stored list.
                List<Long> sourceBillIds = needSaveBotpMap.getOrDefault(applyBillId, new ArrayList<>(4));
                sourceBillIds.add(invRow.getLong("invid"));
                needSaveBotpMap.put(applyBillId, sourceBillIds);
                invoiceIds.add(invRow.getLong("invid"));
            }

        }

        // The resync update runs over the set of ids, so an invoice found on two bills is updated
        // once, while the relation map still links it to each bill.
        this.updateInvoiceSynStatus(invoiceIds);
        this.createBOTPRelation("ap_payapply", needSaveBotpMap);
    }

    @Override
    protected void handleAssign(AssignInvoiceParam assignInvoiceParam) {
        logger.info("ApplyAssignInvoiceServiceImpl handleAssign begin.");
        // Drops invoices already sitting on an apply bill's invoice entry. If none remain, the
        // whole call fails with a message saying they were already assigned.
        this.filterErrorInvoice(assignInvoiceParam);
        if (ObjectUtils.isEmpty(assignInvoiceParam.getInvoiceIds())) {
            throw new KDBizException(ResManager.loadKDString("所传发票已经被指定，请重新确认发票。",
                    "ApplyAssignInvoiceServiceImpl_0", "fi-ap-business", new Object[0]));
        }

        List<Long> applyBillIds = assignInvoiceParam.getBillIds();
        DynamicObject[] applyBills = getApplyBills(applyBillIds);
        Map<Long, List<Long>> needSaveBotpMap = new HashMap<>(8);
        Map<Long, DynamicObject> invoiceMap = getInvoiceMap(assignInvoiceParam.getInvoiceIds());
        // Only the first loaded apply bill receives the new rows and the relation; any other
        // loaded bills are saved unchanged.
        DynamicObject applyBill = applyBills[0];
        DynamicObjectCollection invEntry = applyBill.getDynamicObjectCollection("inventry");
        for (Map.Entry<Long, DynamicObject> entrySet : invoiceMap.entrySet()) {
            DynamicObject invoice = entrySet.getValue();
            DynamicObject invRow = invEntry.addNew();
            invRow.set("invid", invoice.getLong("id"));
            invRow.set("i_serialno", invoice.getString("serialno"));
            // Manual rows get the assigned source type, which is the type handleAntiAssign looks
            // for; automatic undo only touches collected rows.
            invRow.set("i_srctype", ApplyInvSrcTypeEnum.ASSIGNINVOICE.getValue());

            // 更新发票字段
            invoice.set("businesssource", "ap_payapply");
            // Invoices without a serial number still get the new business source but keep their
            // sync status and time.
            if (!ObjectUtils.isEmpty(invoice.getString("serialno"))) {
                invoice.set("synstatus", "waitsynchro");
                invoice.set("changesynstatustime", new Date());
            }
        }
        // Bills are saved before invoices. Both saves and the relation below run in the caller's
        // transaction, so a failure in any of them rolls back all three.
        SaveServiceHelper.save(applyBills);
        SaveServiceHelper.save(invoiceMap.values().toArray(new DynamicObject[]{}));

        // 记录关联关系
        needSaveBotpMap.put(applyBill.getLong("id"), assignInvoiceParam.getInvoiceIds());
        // The link uses the invoice id list left after filtering, keyed by the first bill's id.
        this.createBOTPRelation("ap_payapply", needSaveBotpMap);
    }

    @Override
    protected void autoAntiAssign(AssignInvoiceParam assignInvoiceParam) {
        logger.info("ApplyAssignInvoiceServiceImpl autoAntiAssign begin.");

        List<Long> applyBillIds = assignInvoiceParam.getBillIds();
        DynamicObject[] applyBills = this.getApplyBills(applyBillIds);
        List<String> iSrcTypes = new ArrayList<>(4);
        iSrcTypes.add(ApplyInvSrcTypeEnum.INVOICECOLLECT.getValue());
        List<Map<String, Long>> paramList = new ArrayList<>(32);
        Set<Long> invoiceIds = new HashSet<>(64);
        for (DynamicObject applyBill : applyBills) {
            DynamicObjectCollection invEntry = applyBill.getDynamicObjectCollection("inventry");
            for (DynamicObject invRow : invEntry) {
                if (!iSrcTypes.contains(invRow.getString("i_srctype"))) {
                    continue;
                }
                Map<String, Long> paramMap = new HashMap<>(2);
                paramMap.put("srcBillId", invRow.getLong("invid"));
                paramMap.put("tarBillId", applyBill.getLong("id"));
                paramList.add(paramMap);
                invoiceIds.add(invRow.getLong("invid"));
            }

        }

        // Invoices are marked for resync before their links are removed. The entry rows themselves
        // are not removed or saved here.
        this.updateInvoiceSynStatus(invoiceIds);
        for (Map<String, Long> paramMap : paramList) {
            long srcBillId = paramMap.get("srcBillId");
            long tarBillId = paramMap.get("tarBillId");
            // Each pair removes one link. For example, {srcBillId: 1, tarBillId: 100} drops the
            // link from invoice 1 to bill 100.
            BOTPHelper.deleteRelation("ap_payapply", tarBillId, srcBillId);
        }

    }

    @Override
    protected void handleAntiAssign(AssignInvoiceParam assignInvoiceParam) {
        logger.info("ApplyAssignInvoiceServiceImpl handleAntiAssign begin.");

        List<Long> applyBillIds = assignInvoiceParam.getBillIds();
        DynamicObject[] applyBills = this.getApplyBills(applyBillIds);
        // Collects manually assigned invoice ids per apply bill as sets, so a repeated invoice row
        // counts once.
        Map<Long, Set<Long>> apply4InvoiceMap = new HashMap<>(8);
        for (DynamicObject applyBill : applyBills) {
            Long applyId = applyBill.getLong("id");
            DynamicObjectCollection invEntry = applyBill.getDynamicObjectCollection("inventry");
            for (DynamicObject invRow : invEntry) {
                if (ApplyInvSrcTypeEnum.ASSIGNINVOICE.getValue().equals(invRow.getString("i_srctype"))) {
                    Set<Long> deleteInvoiceIds = apply4InvoiceMap.getOrDefault(applyId, new HashSet<>(8));
                    deleteInvoiceIds.add(invRow.getLong("invid"));
                    apply4InvoiceMap.put(applyId, deleteInvoiceIds);
                }
            }
        }
        // With no manual rows on any bill, the delete service is never called.
        if (apply4InvoiceMap.isEmpty()) {
            return;
        }

        InvEntryDeleteParam entryDeleteParam = new InvEntryDeleteParam();
        entryDeleteParam.setBill4InvoiceMap(apply4InvoiceMap);
        // The delete service is resolved by key from the service factory and receives the per-bill
        // invoice sets.
        IInvoiceEntryDeleteService deleteService = (IInvoiceEntryDeleteService) ArApServiceAPIFactory.getService(ApInvoiceServiceEnum.APPLYDELETEINVROW.getValue());
        deleteService.deleteInvoiceRow(entryDeleteParam);
    }

    /**
     * Locks invoices first through the base method, then the apply bills under the same business
     * key. The bill ids are non-empty here, because both entry points return early otherwise.
     */
    @Override
    protected void addCtrlControl(AssignInvoiceParam assignInvoiceParam, String bizString) {
        // 增加发票单锁
        super.addCtrlControl(assignInvoiceParam, bizString);
        // 增加付款申请单锁
        ConcurrencyCtrlUtil.addCtrlInTX("ap_payapply", bizString,
                new HashSet<>(assignInvoiceParam.getBillIds()), false);
    }

    /**
     * @param invoiceIds void
     * @description: 修改发票同步字段值
     */
    private void updateInvoiceSynStatus(Set<Long> invoiceIds) {
        // Loads only the two sync fields and stamps every invoice found with the waiting status
        // and the current time. Unlike handleAssign, it does not check for a serial number.
        DynamicObject[] invoices = BusinessDataServiceHelper.load("ap_invoice", "synstatus,changesynstatustime",
                new QFilter[]{new QFilter("id", "in", invoiceIds)});
        for (DynamicObject invoice : invoices) {
            invoice.set("synstatus", "waitsynchro");
            invoice.set("changesynstatustime", new Date());
        }
        SaveServiceHelper.save(invoices);
    }

    private void filterErrorInvoice(AssignInvoiceParam assignInvoiceParam) {
        List<Long> invoiceIds = assignInvoiceParam.getInvoiceIds();
        // Finds apply bills whose invoice entry already holds any requested invoice; one row comes
        // back per matching entry row.
        DataSet applyDataSet = QueryServiceHelper.queryDataSet("query_apply",
                "ap_payapply", "id,inventry.invid",
                new QFilter[]{new QFilter("inventry.invid", "in", invoiceIds)}
                , "");
        if (!applyDataSet.hasNext()) {
            return;
        }
        for (Row applyRow : applyDataSet) {
            // Removes by value, because the boxed id selects remove(Object) rather than the int
            // index overload. An invoice found on several bills is removed on the first hit, and
            // later hits do nothing.
            invoiceIds.remove(applyRow.getLong("inventry.invid"));
        }
    }

    private DynamicObject[] getApplyBills(List<Long> applyBillIds) {
        // Selects the invoice entry fields the four steps read, so each loaded bill carries its
        // inventry rows with invoice id, serial number and source type.
        return BusinessDataServiceHelper.load("ap_payapply",
                "id,invid,i_serialno,i_srctype,invid",
                new QFilter[]{new QFilter("id", "in", applyBillIds)});
    }
}
