/*
 * Blocks unaudit of invoices that still have downstream financial payable bills ("ap_finapbill")
 * linked through those bills' invoice entries. validate first gathers all invoice ids and org ids,
 * then does three batched lookups up front: the "ap_001" parameter per org, the linked payable
 * bills grouped by invoice id, and which status "A" payable bills already have "cas_paybill" bills
 * downstream. The second loop then checks each invoice against those maps only, so nothing is
 * queried per invoice. Which rules apply depends on "ap_001": when on, payables not in status "A",
 * or status "A" payables with payments, block; when off, payables whose source type is BYINVOICE
 * block.
 */
package kd.fi.ap.validator;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.ap.enums.InvoiceSrcTypeEnum;
import kd.fi.arapcommon.helper.BOTPHelper;
import kd.fi.arapcommon.helper.SystemParameterHelper;

/**
 * 发票反审核校验
 */
public class InvoiceUnauditValidator extends AbstractValidator {

    /**
     * The checks for one invoice do not stop each other, so one invoice can collect several error
     * messages; only the two last loops stop at their first hit.
     */
    @Override
    public void validate() {
        ExtendedDataEntity[] entities = this.getDataEntities();
        // Sets drop duplicate ids so each id is sent once to the parameter lookup and the payable
        // query.
        Set<Long> invoiceIds = new HashSet<>(64);
        Set<Long> orgIds = new HashSet<>(8);
        for (ExtendedDataEntity entity : entities) {
            DynamicObject invoice = entity.getDataEntity();
            long orgId = invoice.getLong("org.id");
            orgIds.add(orgId);
            invoiceIds.add(invoice.getLong("id"));
        }
        // 查询各组织的系统参数ap_001
        Map<Long, Object> ap001Map = SystemParameterHelper.batchGetAppParameter(Boolean.FALSE, new ArrayList<>(orgIds), "ap_001");
        // 根据发票id查询下游应付单据头
        Map<Long, List<DynamicObject>> invToFinApMap = getInvToFinApMap(invoiceIds, orgIds);
        // 获得下游关联的已生成付款单的应付单id
        Set<Long> returnFinApIds = getReturnFinApIds(invToFinApMap);
        // The second pass reads only the maps built above, keyed by invoice id and org id.
        for (ExtendedDataEntity entity : entities) {
            DynamicObject invoice = entity.getDataEntity();
            long orgId = invoice.getLong("org.id");
            // Null when no payable row was found for this invoice id.
            List<DynamicObject> finApBills = invToFinApMap.get(invoice.getLong("id"));
            if (ObjectUtils.isEmpty(finApBills)) {
                // 下游无单据，跳过后续校验
                continue;
            }
            // 校验单据是否存在关联
            List<String> invoiceAssignFinApNos = new ArrayList<>(8);
            List<String> finApAssignInvoiceNos = new ArrayList<>(8);
            boolean isExistUnAFinAp = false;
            // A payable goes into at most one of the two lists by its invoice entry source type;
            // other source types go into neither list but still count for the status check.
            for (DynamicObject finApBill : finApBills) {
                String billNo = finApBill.getString("billno");
                String iSrcType = finApBill.getString("inventry.i_srctype");
                if (InvoiceSrcTypeEnum.ASSIGNFINAPBILL.getValue().equals(iSrcType)) {
                    // 发票指定财务应付单
                    invoiceAssignFinApNos.add(billNo);
                } else if (InvoiceSrcTypeEnum.ASSIGNINVOICE.getValue().equals(iSrcType) || InvoiceSrcTypeEnum.INVOICEMATCH.getValue().equals(iSrcType)) {
                    // 指定发票、发票匹配
                    finApAssignInvoiceNos.add(billNo);
                }
                // Any payable not in status "A" sets the flag, which matters only when "ap_001" is
                // on.
                if (!"A".equals(finApBill.getString("billstatus"))) {
                    isExistUnAFinAp = true;
                }
            }
            if (!finApAssignInvoiceNos.isEmpty()) {
                // 页面给出提示信息，并且不允许反审核 (已被应付单指定)
                String billNos;
                // At most three bill numbers are shown: with five payables P1..P5 the list is P1,
                // P2, P3 and the "_1" text is used; with three or fewer all are listed with the
                // "_2" text.
                if (finApAssignInvoiceNos.size() > 3) {
                    billNos = String.join("\u3001", finApAssignInvoiceNos.subList(0, 3));
                } else {
                    billNos = String.join("\u3001", finApAssignInvoiceNos);
                }
                if (finApAssignInvoiceNos.size() > 3) {
                    addErrorMessage(entity, String.format(
                            ResManager.loadKDString("\u64cd\u4f5c\u5931\u8d25\u3002\u5df2\u88ab\u8d22\u52a1\u5e94\u4ed8\u5355%1$s\u7b49\u6307\u5b9a\uff0c\u8bf7\u5148\u4ece\u8d22\u52a1\u5e94\u4ed8\u5355\u53d6\u6d88\u6307\u5b9a\u3002", "InvoiceUnauditValidator_1",
                                    "fi-ap-opplugin", new Object[]{}), billNos));
                } else {
                    addErrorMessage(entity, String.format(
                            ResManager.loadKDString("\u64cd\u4f5c\u5931\u8d25\u3002\u5df2\u88ab\u8d22\u52a1\u5e94\u4ed8\u5355%1$s\u6307\u5b9a\uff0c\u8bf7\u5148\u4ece\u8d22\u52a1\u5e94\u4ed8\u5355\u53d6\u6d88\u6307\u5b9a\u3002", "InvoiceUnauditValidator_2",
                                    "fi-ap-opplugin", new Object[]{}), billNos));
                }
            }
            if (!invoiceAssignFinApNos.isEmpty()) {
                // 页面给出提示信息，并且不允许反审核 (已指定财务应付单)
                String billNos;
                // Same three-number cut as above, choosing between the "_3" and "_4" texts.
                if (invoiceAssignFinApNos.size() > 3) {
                    billNos = String.join("\u3001", invoiceAssignFinApNos.subList(0, 3));
                } else {
                    billNos = String.join("\u3001", invoiceAssignFinApNos);
                }
                if (invoiceAssignFinApNos.size() > 3) {
                    addErrorMessage(entity, String.format(
                            ResManager.loadKDString("\u64cd\u4f5c\u5931\u8d25\u3002\u5df2\u6307\u5b9a\u8d22\u52a1\u5e94\u4ed8\u5355%1$s\u7b49\uff0c\u8bf7\u5148\u53d6\u6d88\u6307\u5b9a\u3002", "InvoiceUnauditValidator_3",
                                    "fi-ap-opplugin", new Object[]{}), billNos));
                } else {
                    addErrorMessage(entity, String.format(
                            ResManager.loadKDString("\u64cd\u4f5c\u5931\u8d25\u3002\u5df2\u6307\u5b9a\u8d22\u52a1\u5e94\u4ed8\u5355%1$s\uff0c\u8bf7\u5148\u53d6\u6d88\u6307\u5b9a\u3002", "InvoiceUnauditValidator_4",
                                    "fi-ap-opplugin", new Object[]{}), billNos));
                }
            }

            // An org missing from the map, or mapped to null, counts as off; a present value is
            // cast to Boolean.
            boolean ap001 = ap001Map.get(orgId) != null && (Boolean) ap001Map.get(orgId);
            // With "ap_001" on, a single payable outside status "A" is enough to block.
            if (ap001 && isExistUnAFinAp) {
                addErrorMessage(entity, ResManager.loadKDString("\u64cd\u4f5c\u5931\u8d25\u3002\u4e0b\u6e38\u8d22\u52a1\u5e94\u4ed8\u5355\u4e0d\u6ee1\u8db3\u5220\u9664\u6761\u4ef6\u3002", "InvoiceUnauditValidator_0",
                        "fi-ap-opplugin", new Object[]{}));
            }

            // Status "A" payables are tested against the ids returned by getReturnFinApIds; break
            // limits this message to one per invoice.
            for (DynamicObject finBill : finApBills) {
                // 参数ap001开启时，暂存状态的下游应付单已生成付款单，则不允许反审核
                if (ap001 && "A".equals(finBill.getString("billstatus"))) {
                    boolean anbooking = returnFinApIds.contains(finBill.getLong("id"));
                    if (anbooking) {
                        addErrorMessage(entity, ResManager.loadKDString("\u64cd\u4f5c\u5931\u8d25\u3002\u4e0b\u6e38\u8d22\u52a1\u5e94\u4ed8\u5355\u4e0d\u6ee1\u8db3\u5220\u9664\u6761\u4ef6\u3002", "InvoiceUnauditValidator_0",
                                "fi-ap-opplugin", new Object[]{}));
                        break;
                    }
                }
            }
            // With "ap_001" off, the first payable with source type BYINVOICE adds the "_5"
            // message and ends the loop.
            for (DynamicObject finApRow : finApBills) {
                // 参数ap001未开启时，存在按发票确认生成的应付单，不允许反审核
                if (!ap001 && InvoiceSrcTypeEnum.BYINVOICE.getValue().equals(finApRow.getString("inventry.i_srctype"))) {
                    addErrorMessage(entity, ResManager.loadKDString("\u4e0b\u6e38\u6709\u5e94\u4ed8\u5355\uff0c\u4e0d\u5141\u8bb8\u53cd\u5ba1\u6838\u3002", "InvoiceUnauditValidator_5",
                            "fi-ap-opplugin", new Object[]{}));
                    break;
                }
            }
        }
    }

    /**
     * Gathers the ids of all status "A" payables across every invoice, then makes one
     * BOTPHelper.findDirtTargetBillIds call towards "cas_paybill" and returns the key set of its
     * result; the caller tests payable ids against those keys. An empty map or no status "A"
     * payables returns an empty set without that call.
     */
    private Set<Long> getReturnFinApIds(Map<Long, List<DynamicObject>> invToFinApMap) {
        if (ObjectUtils.isEmpty(invToFinApMap)) {
            return new HashSet<>(2);
        }
        Set<Long> allFinApBillIds = new HashSet<>(64);
        for (Map.Entry<Long, List<DynamicObject>> entrySet : invToFinApMap.entrySet()) {
            List<DynamicObject> finApBills = entrySet.getValue();
            for (DynamicObject finApBill : finApBills) {
                if ("A".equals(finApBill.getString("billstatus"))) {
                    allFinApBillIds.add(finApBill.getLong("id"));
                }
            }
        }
        if (ObjectUtils.isEmpty(allFinApBillIds)) {
            return new HashSet<>(2);
        }
        Map<Long, Set<Long>> targetBillIdMap = BOTPHelper.findDirtTargetBillIds("ap_finapbill", allFinApBillIds.toArray(new Long[0]), "cas_paybill", "cas_paybill");
        return targetBillIdMap.keySet();
    }

    /**
     * One query for all invoices: payables whose org is in orgIds and whose invoice entry invid is
     * in invoiceIds, with rows grouped by that invid. An empty result gives an empty map, so every
     * invoice skips the checks.
     */
    private Map<Long, List<DynamicObject>> getInvToFinApMap(Set<Long> invoiceIds, Set<Long> orgIds) {
        Map<Long, List<DynamicObject>> invToFinApMap = new HashMap<>(64);
        QFilter filter = new QFilter("org", "in", orgIds);
        filter.and(new QFilter("inventry.invid", "in", invoiceIds));
        DynamicObjectCollection finApBills = QueryServiceHelper.query("ap_finapbill",
                "id,billstatus,billno,inventry.invid,inventry.i_srctype",
                new QFilter[]{filter});
        if (ObjectUtils.isEmpty(finApBills)) {
            return invToFinApMap;
        }
        for (DynamicObject finApBill : finApBills) {
            long invId = finApBill.getLong("inventry.invid");
            // For an unseen invid this yields a new list that the put stores; for a known one it
            // returns the stored list, so the put stores the same list again.
            List<DynamicObject> finApList = invToFinApMap.getOrDefault(invId, new ArrayList<>(8));
            finApList.add(finApBill);
            invToFinApMap.put(invId, finApList);
        }
        return invToFinApMap;
    }
}
