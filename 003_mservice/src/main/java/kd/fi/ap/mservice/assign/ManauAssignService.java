/*
 * Manual assignment: the caller passes invoice ids as a JSON list, and deductAmt spreads each
 * invoice's unrelated amount over the given payable bills in order. For each bill, deductFinBill
 * decides how much of the remaining amount it takes, and the bill's uninvoicedamt drops by that
 * part. The bill's source row for the invoice is then topped up, or created from the invoice's
 * fields. Invoices that gave any amount are reduced through deductInvoice, and the result pairs
 * every scanned bill with the invoices that were used.
 */
package kd.fi.ap.mservice.assign;

import com.alibaba.fastjson.JSONObject;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Optional;
import java.util.Set;

import kd.bos.dataentity.Tuple;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.fi.ap.enums.InvoiceSrcTypeEnum;
import kd.fi.ap.piaozone.InvoiceCollectHelper;

/**
 * 发票手动分配类
 */
public class ManauAssignService extends AbstractAssignService{
    @Override
    public List<Long> getInvoicePks(Object jsonStr) {
        // The string must be a JSON array; fastjson parses it into a raw List.
        return JSONObject.parseObject((String) jsonStr, List.class);
    }

    @Override
    public Tuple<List<DynamicObject>,List<DynamicObject>> deductAmt(DynamicObject[] finbills, DynamicObject[] invoices){
        // 已更新过的应付单pk集合
        Set<Long> idSet = new HashSet<>();
        List<DynamicObject> finList = new ArrayList<>();
        List<DynamicObject> invoiceList = new ArrayList<>();
        // 应付单中的发票行行号
        int i = 1;
        // 依次扫描每张发票
        for (DynamicObject invoice : invoices) {
            // 本次要分配的发票总金额(发票的可分配金额)
            BigDecimal deductAmt = invoice.getBigDecimal("unrelatedamt");
            // 占用的发票总金额
            BigDecimal usedAmt = BigDecimal.ZERO;
            // 依次扫描每张应付单
            for (DynamicObject finbill : finbills) {
                // 从应付单上扣减对应的金额
                BigDecimal canUseAmt = deductAmt.subtract(usedAmt);
                // canUseAmt is what is left of this invoice after earlier bills. Example: with
                // unrelatedamt 500, if the first bill takes 300 the second is offered 200, and
                // once all 500 is gone later bills are offered 0.
                BigDecimal c_usedAmt = deductFinBill(canUseAmt, finbill);
                if (c_usedAmt.compareTo(BigDecimal.ZERO) != 0) {
                    // 更新应付单上的未发票金额
                    finbill.set("uninvoicedamt", finbill.getBigDecimal("uninvoicedamt").subtract(c_usedAmt));
                    // 更新应付单上的发票信息
                    DynamicObjectCollection invEntrys = finbill.getDynamicObjectCollection("inventry");
                    Optional<DynamicObject> hasExistInvRow = invEntrys.stream()
                            .filter(invRow -> invoice.getLong("id") == invRow.getLong("invid")).findFirst();
                    // A row already pointing at this invoice is increased by the new amount
                    // instead of getting a second row.
                    if (hasExistInvRow.isPresent()) {
                        DynamicObject invEntry = hasExistInvRow.get();
                        invEntry.set("i_usedamt", c_usedAmt.add(invEntry.getBigDecimal("i_usedamt")));
                    } else {
                        // 应付单存在发票信息
                        if (i == 1 && !invEntrys.isEmpty()) {
                            // i is one counter for the whole call and is moved past existing rows
                            // only while it is still 1. Example: a bill with 3 rows gives its
                            // first new row seq 4 and its next seq 5; a later bill continues from
                            // that count.
                            i = invEntrys.size() + 1;
                        }
                        DynamicObject invEntry = new DynamicObject(invEntrys.getDynamicObjectType());
                        invEntry.set("seq", i);
                        invEntry.set("invid", invoice.getPkValue());
                        // 本次可用金额
                        invEntry.set("i_canuseamt", canUseAmt);
                        // 本次占用的金额
                        invEntry.set("i_usedamt", c_usedAmt);
                        // The net amount is price-tax total minus tax, for example 113 - 13 = 100.
                        // The i_canuseamt set above is the amount offered to this bill, not the
                        // invoice's full amount.
                        BigDecimal priceTaxTotal = invoice.getBigDecimal("pricetaxtotal");
                        BigDecimal tax = invoice.getBigDecimal("tax");
                        BigDecimal amount = priceTaxTotal.subtract(tax);
                        invEntry.set("i_invoicetype", invoice.getString("invoicetype"));
                        invEntry.set("i_invoicetypef7", invoice.get("invoicetypef7"));
                        invEntry.set("i_invoicecode", invoice.getString("invoicecode"));
                        invEntry.set("i_invoiceno", invoice.getString("invoiceno"));
                        invEntry.set("i_invoicedate", invoice.getDate("issuedate"));
                        invEntry.set("i_pricetaxtotal", priceTaxTotal);
                        invEntry.set("i_taxrate", InvoiceCollectHelper.calculateTaxRate(invoice));
                        invEntry.set("i_tax", tax);
                        invEntry.set("i_amount", amount);
                        invEntry.set("i_asstactname", invoice.getString("asstactname"));
                        invEntry.set("i_buyername", invoice.getString("buyername"));
                        invEntry.set("i_istaxdeduction", invoice.getBoolean("istaxdeduction"));
                        invEntry.set("i_remark", invoice.getString("remark"));
                        // New rows are always marked as assigned invoices, whatever the invoice's
                        // own source.
                        invEntry.set("i_srctype", InvoiceSrcTypeEnum.ASSIGNINVOICE.getValue());
                        invEntry.set("i_billno",invoice.getString("billno"));
                        // An invoice in bill status "C" marks the row as supplementary "1",
                        // otherwise "0". A businesssource of ap_payapply marks the row as a
                        // prepayment invoice.
                        invEntry.set("i_issupplement", "C".equals(invoice.getString("billstatus")) ? "1" : "0");
                        invEntry.set("i_serialno", invoice.getString("serialno"));
                        invEntry.set("i_currency", invoice.getDynamicObject("currency"));
                        invEntry.set("isprepayinv", "ap_payapply".equals(invoice.getString("businesssource")));
                        invEntrys.add(invEntry);
                        i++;
                    }
                }
                // Every scanned bill is returned once, even one that took nothing from any
                // invoice.
                long finPk = (Long) finbill.getPkValue();
                if (idSet.add(finPk)) {
                    finList.add(finbill);
                }
                usedAmt = usedAmt.add(c_usedAmt);
            }
            // An invoice that no bill took anything from is neither deducted nor returned.
            if (usedAmt.compareTo(BigDecimal.ZERO) != 0) {
                // 发票扣减
                deductInvoice(usedAmt, invoice);
                invoiceList.add(invoice);
            }
        }
        return Tuple.create(finList,invoiceList);
    }
}
