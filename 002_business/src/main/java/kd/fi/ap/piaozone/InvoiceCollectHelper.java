/*
 * Gives back amounts that invoice assignment deducted from payable bills and receipt invoices, and
 * derives figures for an invoice. repairFinBill returns a released amount to a payable bill, and
 * repairInvoice returns released amounts to receipt invoices keyed by id. calculateTaxRate derives
 * an overall tax rate, and buildQueryInvoiceDetail builds a serial-number query with the
 * organisation's invoice-cloud tax number. The repair methods only modify the passed objects and
 * save nothing.
 */
package kd.fi.ap.piaozone;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.fi.arapcommon.business.piaozone.info.QueryInvoiceDetailInfo;
import kd.fi.arapcommon.business.piaozone.kingdee.KingdeeInvoiceCloudConfig;

/**
 * 发票归集/分配的金额回退与发票信息计算
 */
public class InvoiceCollectHelper {

    private static final BigDecimal HUNDRED = new BigDecimal(100);

    private InvoiceCollectHelper() {
    }

    /**
     * 释放应付单上被发票占用的金额（分配发票扣减的逆操作）：表头未开票金额加回，明细行的未开票/已开票金额按行还原
     *
     * @param releaseAmt 释放的发票使用金额
     */
    public static void repairFinBill(BigDecimal releaseAmt, DynamicObject finApBill) {
        // A zero release changes nothing, not even the header amount.
        if (releaseAmt.signum() == 0) {
            return;
        }
        finApBill.set("uninvoicedamt", finApBill.getBigDecimal("uninvoicedamt").add(releaseAmt));
        List<DynamicObject> rows = new ArrayList<>(finApBill.getDynamicObjectCollection("detailentry"));
        // Rows are consumed last-first. Example: releasing 150 against rows invoiced 80 then 100
        // takes 100 from the last row (invoiced to 0, uninvoiced +100), then 50 from the first
        // (invoiced 80 to 30), and stops.
        Collections.reverse(rows);
        BigDecimal remain = releaseAmt;
        // 从后往前还原与释放金额同向的已开票行
        for (DynamicObject row : rows) {
            BigDecimal invoicedAmt = row.getBigDecimal("e_invoicedamt");
            // Rows whose invoiced amount is zero or of the opposite sign are skipped, so a
            // negative release restores only negative rows; if the rows cannot absorb the whole
            // amount, the header has still received all of it.
            if (invoicedAmt.signum() != remain.signum()) {
                continue;
            }
            BigDecimal back = invoicedAmt.abs().compareTo(remain.abs()) > 0 ? remain : invoicedAmt;
            row.set("e_uninvoicedamt", row.getBigDecimal("e_uninvoicedamt").add(back));
            row.set("e_invoicedamt", invoicedAmt.subtract(back));
            remain = remain.subtract(back);
            if (remain.signum() == 0) {
                break;
            }
        }
    }

    /**
     * 还原发票被占用的金额（发票扣减的逆操作）：表头及分录的未关联金额加回，已关联金额随之减少
     *
     * @param invoiceUseAmtMap 发票主键 -> 释放的使用金额
     */
    public static void repairInvoice(Map<Long, BigDecimal> invoiceUseAmtMap, DynamicObject[] invoices) {
        for (DynamicObject invoice : invoices) {
            BigDecimal releaseAmt = invoiceUseAmtMap.get(invoice.getLong("id"));
            if (releaseAmt == null || releaseAmt.signum() == 0) {
                continue;
            }
            invoice.set("unrelatedamt", invoice.getBigDecimal("unrelatedamt").add(releaseAmt));
            BigDecimal remain = releaseAmt;
            // Unlike repairFinBill, rows are walked in entry order, and an invoice with no entry
            // in the map or a zero amount is left as it is.
            for (DynamicObject row : invoice.getDynamicObjectCollection("entry")) {
                BigDecimal relatedAmt = row.getBigDecimal("e_relatedamt");
                if (relatedAmt.signum() == 0 || relatedAmt.signum() != remain.signum()) {
                    continue;
                }
                BigDecimal back = relatedAmt.abs().compareTo(remain.abs()) > 0 ? remain : relatedAmt;
                row.set("e_unrelatedamt", row.getBigDecimal("e_unrelatedamt").add(back));
                // e_relatedamt is recomputed as the row's price-tax total minus its new unrelated
                // amount, not reduced by back directly.
                row.set("e_relatedamt", row.getBigDecimal("e_pricetaxtotal").subtract(row.getBigDecimal("e_unrelatedamt")));
                remain = remain.subtract(back);
                if (remain.signum() == 0) {
                    break;
                }
            }
        }
    }

    /** 发票整体税率（%）：税额 / (价税合计 - 税额) × 100，保留两位 */
    public static BigDecimal calculateTaxRate(DynamicObject invoice) {
        BigDecimal tax = invoice.getBigDecimal("tax");
        BigDecimal amount = invoice.getBigDecimal("pricetaxtotal").subtract(tax);
        // A zero net amount (tax equal to the price-tax total) returns 0 instead of dividing.
        // Example: tax 13 and total 113 give 13 × 100 / 100 = 13.00.
        if (amount.signum() == 0) {
            return BigDecimal.ZERO;
        }
        return tax.multiply(HUNDRED).divide(amount, 2, RoundingMode.HALF_UP);
    }

    /**
     * 按流水号查询发票云发票明细的参数：购方税号取组织的发票云配置
     *
     * @param serialNos 逗号分隔的流水号
     */
    public static QueryInvoiceDetailInfo buildQueryInvoiceDetail(DynamicObject org, String serialNos) {
        QueryInvoiceDetailInfo info = new QueryInvoiceDetailInfo();
        info.setTaxNo(KingdeeInvoiceCloudConfig.getConfig(org).getTaxRegnum());
        info.setSerialNos(serialNos);
        return info;
    }
}
