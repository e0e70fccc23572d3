/*
 * Shared static routines between payable bills' invoice-source rows (inventry) and receipt
 * invoices (ap_invoice). The lookups collect invoice ids from the rows and query ap_invoice or
 * ap_finapbill to find existing invoices or invoices also used by other bills. They also group
 * serial numbers by organisation or build source-type code sets. The changing routines work on the
 * passed bills in memory, removing released assigned-invoice rows or copying the first row's
 * deduction flag, and save only where stated. None of the methods keep state between calls.
 */
package kd.fi.ap.piaozone;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.ValueMapItem;
import kd.bos.entity.property.ComboProp;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.ap.enums.ApplyInvSrcTypeEnum;
import kd.fi.ap.enums.InvoiceSrcTypeEnum;
import kd.fi.arapcommon.enums.ECTxBizEnum;
import kd.fi.arapcommon.helper.ApFarmTaxAmtHelper;

/**
 * 应付单票源（inventry）与收票单（ap_invoice）之间的公共处理
 */
public class InvoiceHelper {

    private InvoiceHelper() {
    }

    /**
     * 校验票源引用的收票单是否存在
     *
     * @param invoiceBillNoMap 收票单主键 -> 单据编号
     * @param invoices         查到的收票单
     * @return 已被删除的收票单提示，全部存在时为 null
     */
    public static String validatorInvoiceExist(Map<Long, String> invoiceBillNoMap, DynamicObject[] invoices) {
        // Example: for {1:"A", 2:"B"} with only invoice 1 found, the message names "B"; several
        // missing numbers are comma-joined in map iteration order.
        Set<Long> existIds = new HashSet<>(invoices.length);
        for (DynamicObject invoice : invoices) {
            existIds.add(invoice.getLong("id"));
        }
        List<String> deletedBillNos = new ArrayList<>(2);
        for (Map.Entry<Long, String> entry : invoiceBillNoMap.entrySet()) {
            if (!existIds.contains(entry.getKey())) {
                deletedBillNos.add(entry.getValue());
            }
        }
        if (deletedBillNos.isEmpty()) {
            return null;
        }
        return String.format(ResManager.loadKDString("收票单%s已被删除，请刷新后重试。", "InvoiceHelper_0", "fi-ap-business", new Object[0]),
                String.join(",", deletedBillNos));
    }

    /** 发票差异调整（InvoiceAdjustDiffService）需要的应付单字段 */
    public static Set<String> getInvoiceAdjustSelectors() {
        // A new LinkedHashSet is built on each call, so callers may add fields without side
        // effects, and the listed order is kept.
        return new LinkedHashSet<>(Arrays.asList("billno", "billstatus", "org", "currency", "basecurrency", "exchangerate",
                "quotation", "sourcebilltype", "amount", "amountbase", "tax", "taxlocamt", "pricetaxtotal", "pricetaxtotalbase",
                "uninvoicedamt", "unsettleamount", "unsettleamountbase", "unverifyamount", "settleamount", "premiumamt",
                "premiumrate", "isintax", "ispremium", "istanspay", "isvoucher", "iswrittenoff", "relationpay",
                "e_amount", "e_amountbase", "e_tax", "e_taxlocalamt", "e_pricetaxtotal", "e_pricetaxtotalbase",
                "e_amountdiffamt", "e_taxdiffamt", "e_pricetaxdiffamt", "e_invoicedamt", "e_uninvoicedamt", "e_unverifyamount",
                "verifyamount", "lockedamt", "unlockamt", "settledamt", "settledamtbase", "unsettleamt", "unsettleamtbase",
                "intercostamt", "e_unallocatedamt", "invid", "i_amount", "i_tax", "i_pricetaxtotal", "i_srctype"));
    }

    /**
     * 保存应付单（票源及金额变动后），已释放（使用金额为 0）的指定发票行同反指定一样去掉。
     * 应付单保存规则上的反写由平台保存反写完成。
     */
    public static void saveFinAndWriteBack(DynamicObject[] finApBills) {
        if (finApBills == null || finApBills.length == 0) {
            return;
        }
        for (DynamicObject finApBill : finApBills) {
            // Only assign-invoice rows whose used amount is exactly zero are removed; rows of
            // every other source type stay even at zero.
            finApBill.getDynamicObjectCollection("inventry").removeIf(row -> row.getBigDecimal("i_usedamt").signum() == 0
                    && InvoiceSrcTypeEnum.ASSIGNINVOICE.getValue().equals(row.getString("i_srctype")));
        }
        SaveServiceHelper.save(finApBills);
    }

    /** 收票单相关的分布式事务 */
    public static List<ECTxBizEnum> getInvoiceECTxBiz() {
        // Arrays.asList returns a fixed-size list, so callers cannot add to it.
        return Arrays.asList(ECTxBizEnum.EMPLOYINVCLOUD, ECTxBizEnum.PULLINVIMAGE, ECTxBizEnum.UPDATETAXDEDUCTION);
    }

    /**
     * 应付单的发票同时被其他应付单占用的情况
     *
     * @param finApBills       应付单
     * @param assignInvoiceIds 本次指定的发票，为空时按应付单票源上的发票
     * @return 应付单编号 -> 被其他应付单占用的收票单编号
     */
    public static Map<String, Set<String>> getInvoiceOtherOccupyMap(DynamicObject[] finApBills, Set<Long> assignInvoiceIds) {
        Map<String, Set<String>> occupyMap = new HashMap<>(8);
        Map<Long, Set<Long>> billInvIds = new HashMap<>(finApBills.length);
        Set<Long> allInvIds = new HashSet<>(16);
        for (DynamicObject finApBill : finApBills) {
            Set<Long> invIds = new HashSet<>(8);
            // A non-empty assignInvoiceIds replaces each bill's own rows, so every bill is checked
            // against the same invoices.
            if (assignInvoiceIds != null && !assignInvoiceIds.isEmpty()) {
                invIds.addAll(assignInvoiceIds);
            } else {
                for (DynamicObject invRow : finApBill.getDynamicObjectCollection("inventry")) {
                    invIds.add(invRow.getLong("invid"));
                }
            }
            billInvIds.put(finApBill.getLong("id"), invIds);
            allInvIds.addAll(invIds);
        }
        if (allInvIds.isEmpty()) {
            return occupyMap;
        }
        // 发票 -> 占用它的应付单
        Map<Long, Set<Long>> invOccupyBills = new HashMap<>(16);
        // One query covers all bills; any payable bill that references one of the invoices counts,
        // including bills in the passed array.
        for (DynamicObject row : QueryServiceHelper.query("ap_finapbill", "id,inventry.invid",
                new QFilter[]{new QFilter("inventry.invid", "in", allInvIds)})) {
            invOccupyBills.computeIfAbsent(row.getLong("inventry.invid"), k -> new HashSet<>(4)).add(row.getLong("id"));
        }
        Map<Long, String> invBillNos = new HashMap<>(16);
        for (DynamicObject row : QueryServiceHelper.query("ap_invoice", "id,billno", new QFilter[]{new QFilter("id", "in", allInvIds)})) {
            invBillNos.put(row.getLong("id"), row.getString("billno"));
        }
        for (DynamicObject finApBill : finApBills) {
            long billId = finApBill.getLong("id");
            Set<String> occupied = new HashSet<>(4);
            for (Long invId : billInvIds.get(billId)) {
                Set<Long> bills = invOccupyBills.getOrDefault(invId, new HashSet<>(0));
                // Example: bills 10 and 20 both reference invoice 5 (bill number "R5"); each sees
                // the other, so both map to {"R5"}. An invoice referenced only by this bill, or
                // missing from ap_invoice, is not reported.
                if (bills.stream().anyMatch(id -> id != billId) && invBillNos.containsKey(invId)) {
                    occupied.add(invBillNos.get(invId));
                }
            }
            if (!occupied.isEmpty()) {
                occupyMap.put(finApBill.getString("billno"), occupied);
            }
        }
        return occupyMap;
    }

    /**
     * 按组织汇总发票流水号（逗号分隔）：收票单取组织和流水号；付款申请单取结算组织和归集发票分录的流水号
     */
    public static Map<Long, String> getOrgForSerialMap(DynamicObject[] bills) {
        Map<Long, List<String>> serialMap;
        // The first bill decides the kind for the whole array, so payment applications and receipt
        // invoices must not be mixed; an empty array goes to getSerialMap and gives an empty map.
        if (bills.length > 0 && "ap_payapply".equals(bills[0].getDataEntityType().getName())) {
            serialMap = new LinkedHashMap<>(4);
            for (DynamicObject bill : bills) {
                for (DynamicObject invRow : bill.getDynamicObjectCollection("inventry")) {
                    String serialNo = invRow.getString("i_serialno");
                    if (ApplyInvSrcTypeEnum.INVOICECOLLECT.getValue().equals(invRow.getString("i_srctype"))
                            && serialNo != null && !serialNo.isEmpty()) {
                        // Payment applications group by settlement organisation, and only
                        // invoice-collect rows with a non-empty serial count.
                        serialMap.computeIfAbsent(bill.getLong("settleorg.id"), k -> new ArrayList<>(8)).add(serialNo);
                    }
                }
            }
        } else {
            serialMap = getSerialMap(bills);
        }
        Map<Long, String> orgForSerialMap = new LinkedHashMap<>(serialMap.size());
        // Example: org 100 with serials "S1" and "S2" becomes 100 -> "S1,S2"; duplicate serials
        // are kept.
        serialMap.forEach((orgId, serialNos) -> orgForSerialMap.put(orgId, String.join(",", serialNos)));
        return orgForSerialMap;
    }

    /**
     * 应付单票源上指定来源类型的发票关联（发票 -> 应付单），供调用方删除 BOTP 关联
     *
     * @return 每个关联一个 map：srcBillId 发票主键，tarBillId 应付单主键
     */
    public static List<Map<String, Long>> deleteBOTPRelation(DynamicObject[] finApBills, List<String> srcTypes) {
        // This method deletes nothing; it only builds the invoice/bill pairs.
        List<Map<String, Long>> paramList = new ArrayList<>(16);
        Set<String> added = new HashSet<>(16);
        for (DynamicObject finApBill : finApBills) {
            long billId = finApBill.getLong("id");
            for (DynamicObject invRow : finApBill.getDynamicObjectCollection("inventry")) {
                long invId = invRow.getLong("invid");
                // The "invId_billId" key drops repeated pairs, so two rows of bill 10 pointing to
                // invoice 5 yield one map.
                if (srcTypes.contains(invRow.getString("i_srctype")) && added.add(invId + "_" + billId)) {
                    Map<String, Long> param = new HashMap<>(2);
                    param.put("srcBillId", invId);
                    param.put("tarBillId", billId);
                    paramList.add(param);
                }
            }
        }
        return paramList;
    }

    /**
     * 发票采集类的票源类型：发票归集、供应商协同，以及（需要时）二开扩展的类型
     */
    public static Set<String> getCollectInvoiceSrcTypeEnums(boolean withExtend) {
        Set<String> srcTypes = new HashSet<>(8);
        srcTypes.add(InvoiceSrcTypeEnum.INVOICECOLLECT.getValue());
        srcTypes.add(InvoiceSrcTypeEnum.SUPPLIERCOORDINATE.getValue());
        if (withExtend) {
            // With withExtend, combo codes unknown to InvoiceSrcTypeEnum are added as well, so the
            // set holds "4", "7" and any extension codes.
            srcTypes.addAll(getExtendSrcTypes());
        }
        return srcTypes;
    }

    /** 应付单票源引用的收票单（主键 -> 收票单） */
    public static Map<Long, DynamicObject> getInvoiceMap(ExtendedDataEntity[] dataEntities) {
        Set<Long> invIds = new HashSet<>(16);
        for (ExtendedDataEntity dataEntity : dataEntities) {
            for (DynamicObject invRow : dataEntity.getDataEntity().getDynamicObjectCollection("inventry")) {
                invIds.add(invRow.getLong("invid"));
            }
        }
        Map<Long, DynamicObject> invoiceMap = new HashMap<>(invIds.size());
        // With no invoice ids no query runs; ids that are not found are simply absent from the
        // map, and only id, billno and billstatus are loaded.
        if (invIds.isEmpty()) {
            return invoiceMap;
        }
        for (DynamicObject invoice : QueryServiceHelper.query("ap_invoice", "id,billno,billstatus",
                new QFilter[]{new QFilter("id", "in", invIds)})) {
            invoiceMap.put(invoice.getLong("id"), invoice);
        }
        return invoiceMap;
    }

    /**
     * 应付单的是否抵扣随第一张发票，并重算农产品抵扣额
     *
     * @param isSave 是否随即保存应付单
     */
    public static void updateFinTaxDeductionLogic(DynamicObject[] finApBills, boolean isSave) {
        for (DynamicObject finApBill : finApBills) {
            List<DynamicObject> invRows = finApBill.getDynamicObjectCollection("inventry");
            if (!invRows.isEmpty()) {
                // A bill with no source rows keeps its current flag; otherwise the first row alone
                // decides, whatever the other rows hold.
                finApBill.set("istaxdeduction", invRows.get(0).getBoolean("i_istaxdeduction"));
            }
        }
        // Deduction amounts are recomputed for every bill, including bills without rows, before
        // the optional save.
        ApFarmTaxAmtHelper.setFinDecuAmt(finApBills);
        if (isSave && finApBills.length > 0) {
            SaveServiceHelper.save(finApBills);
        }
    }

    /** 票源来源类型下拉项中不属于标准类型的（二开扩展） */
    public static List<String> getExtendSrcTypes() {
        List<String> extendTypes = new ArrayList<>(2);
        Object prop = EntityMetadataCache.getDataEntityType("ap_finapbill").findProperty("i_srctype");
        // If the field is not found or is not a combo, no extension codes are reported.
        if (!(prop instanceof ComboProp)) {
            return extendTypes;
        }
        for (ValueMapItem item : ((ComboProp) prop).getComboItems()) {
            // A combo value counts as an extension exactly when InvoiceSrcTypeEnum.getName returns
            // null for it.
            if (InvoiceSrcTypeEnum.getName(item.getValue()) == null) {
                extendTypes.add(item.getValue());
            }
        }
        return extendTypes;
    }

    /** 收票单按组织汇总流水号 */
    public static Map<Long, List<String>> getSerialMap(DynamicObject[] invoices) {
        // The LinkedHashMap keeps organisations in the order first seen and serials in input
        // order; null or empty serials are skipped.
        Map<Long, List<String>> serialMap = new LinkedHashMap<>(4);
        for (DynamicObject invoice : invoices) {
            String serialNo = invoice.getString("serialno");
            if (serialNo != null && !serialNo.isEmpty()) {
                serialMap.computeIfAbsent(invoice.getLong("org.id"), k -> new ArrayList<>(8)).add(serialNo);
            }
        }
        return serialMap;
    }
}
