/*
 * Automatic assignment: each payable bill claims amounts from the invoices of its own source rows
 * that have not used anything yet. getInvoicePks returns those rows' invoice ids. deductAmt fills
 * each such row, lowers the invoice through deductInvoice, and reduces the bill's uninvoicedamt by
 * the total taken.
 */
package kd.fi.ap.mservice.assign;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import kd.bos.dataentity.Tuple;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

/**
 * 发票自动分配类
 */
public class AutoAssignService extends AbstractAssignService{

    protected static final Log logger = LogFactory.getLog(AutoAssignService.class);
    @Override
    public List<Long> getInvoicePks(Object entities) {
        // Expects an array of bills. A zero i_usedamt marks a row as not yet claimed, and an id
        // repeats if several bills hold the same invoice.
        DynamicObject[] finApBills = (DynamicObject[]) entities;
        List<Long> invPks = new ArrayList<>(2);
        for (DynamicObject finApBill : finApBills) {
            DynamicObjectCollection invEntries = finApBill.getDynamicObjectCollection("inventry");
            List<Long> pks = invEntries.stream().filter(invEntry -> BigDecimal.ZERO.compareTo(invEntry.getBigDecimal("i_usedamt")) == 0)
                    .map(invEntry -> invEntry.getLong("invid")).collect(Collectors.toList());
            invPks.addAll(pks);
        }
        return invPks;
    }

    @Override
    public Tuple<List<DynamicObject>,List<DynamicObject>> deductAmt(DynamicObject[] finbills, DynamicObject[] invoices){
        List<DynamicObject> invoiceList = new ArrayList<>(invoices.length);
        // 依次扫描每张应付单
        for (DynamicObject finbill : finbills) {
            // 已使用的总金额
            BigDecimal totalUsedAmt = BigDecimal.ZERO;

            DynamicObjectCollection invEntries = finbill.getDynamicObjectCollection("inventry");
            List<Long> invPks = invEntries.stream().map(invEntry1 -> invEntry1.getLong("invid")).collect(Collectors.toList());
            // 本单票源对应的发票
            Map<Long, List<DynamicObject>> invMap = Stream.of(invoices)
                    .filter(invoice1 -> invPks.contains(invoice1.getLong("id"))).collect(Collectors.groupingBy(invoice1 -> invoice1.getLong("id")));
            for (DynamicObject invEntry : invEntries) {
                if (BigDecimal.ZERO.compareTo(invEntry.getBigDecimal("i_usedamt")) != 0) {
                    continue;
                }
                DynamicObject invoice = invMap.get(invEntry.getLong("invid")).get(0);
                BigDecimal unRelatedAmt = invoice.getBigDecimal("unrelatedamt");
                String srctype = invEntry.getString("i_srctype");
                // Rows of source type "6" keep their own i_canuseamt as the limit, while any other
                // type takes the invoice's unrelatedamt; for example, unrelatedamt 500 sets
                // i_canuseamt to 500.
                if ("6".equals(srctype)){
                    unRelatedAmt = invEntry.getBigDecimal("i_canuseamt");
                }
                invEntry.set("i_canuseamt", unRelatedAmt);
                logger.info("可占用金额为" + unRelatedAmt);
                // 从应付单上扣减对应的金额
                BigDecimal usedAmt = deductFinBill(unRelatedAmt, finbill);
                logger.info("本次占用金额为" + usedAmt);
                // 更新票源分录的已使用金额
                invEntry.set("i_usedamt", usedAmt);
                // 发票扣减
                deductInvoice(usedAmt, invoice);
                // An invoice is added once for each row that uses it, so the list can hold the
                // same invoice more than once.
                invoiceList.add(invoice);
                totalUsedAmt = totalUsedAmt.add(usedAmt);
            }
            // 更新应付单上的未冲票金额
            finbill.set("uninvoicedamt", finbill.getBigDecimal("uninvoicedamt").subtract(totalUsedAmt));
        }
        return Tuple.create(Arrays.asList(finbills),invoiceList);
    }

}
