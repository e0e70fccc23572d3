/*
 * Base for services that match payable bills with invoices and consume each side's open balance.
 * Subclasses supply getInvoicePks and deductAmt. The concrete deductFinBill and deductInvoice
 * change the detail rows of the passed objects in place without saving them, so the caller must
 * persist the results. deductFinBill reports how much it actually consumed, which can be less than
 * requested when the rows run out.
 */
package kd.fi.ap.mservice.assign;

import java.math.BigDecimal;
import java.util.List;

import kd.bos.dataentity.Tuple;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;

public abstract class AbstractAssignService {

    /**
     * 获取部分匹配的发票数据集合
     * @param o
     * @return
     */
    public abstract List<Long> getInvoicePks(Object o);

    public abstract Tuple<List<DynamicObject>,List<DynamicObject>> deductAmt(DynamicObject[] arBills, DynamicObject[] invoices);

    /**
     * 扣减财务应付单的可开票余额，返回实际使用金额
     * @param usedAmt
     * @param rcv
     */
    public BigDecimal deductFinBill(BigDecimal usedAmt, DynamicObject rcv) {
        BigDecimal subNegtive = BigDecimal.ZERO;
        DynamicObjectCollection entry = rcv.getDynamicObjectCollection("detailentry");
        BigDecimal negativeAmt = BigDecimal.ZERO;
        // First pass: each row whose amount has the opposite sign to the request is fully
        // invoiced, which widens usedAmt by that row's size. Example: usedAmt 100 with a row of
        // -20 leaves usedAmt at 120 and negativeAmt at -20.
        for(DynamicObject row: entry){
            BigDecimal priceTaxTotal = row.getBigDecimal("e_pricetaxtotal");
            BigDecimal uninvoicedAmt=row.getBigDecimal("e_uninvoicedamt");//可开票余额
            if(uninvoicedAmt.compareTo(BigDecimal.ZERO)==0){
                continue;
            }
            //与剩余金额符号相反的行整行开票
            if(isNegativeRow(usedAmt, priceTaxTotal)){
                row.set("e_uninvoicedamt",BigDecimal.ZERO);
                //已开票金额
                row.set("e_invoicedamt",priceTaxTotal);
                //剩余可用金额 - 负数
                usedAmt = usedAmt.add(uninvoicedAmt.negate());
                //记录负数部分为待减数字
                negativeAmt = negativeAmt.add(uninvoicedAmt);
            }
        }
        // Second pass: usedAmt is spent row by row in order. Continuing the example with rows of
        // 80 and 50, the 80 row is cleared and usedAmt drops to 40. The 50 row then keeps 10
        // uninvoiced, and the loop stops with subNegtive at 120.
        for(DynamicObject detail: entry){
            BigDecimal applyAmt=detail.getBigDecimal("e_uninvoicedamt");//可开票余额
            BigDecimal rowPriceTaxTotal = detail.getBigDecimal("e_pricetaxtotal");
            // Opposite-sign rows were handled in the first pass and are left untouched here.
            if(isNegativeRow(usedAmt, rowPriceTaxTotal)){
                continue;
            }
            //可开票余额绝对值 大于 剩余可用金额 净值->直接使用完 不再继续扣减
            if(applyAmt.abs().compareTo(usedAmt.abs())>=0){
                detail.set("e_uninvoicedamt",applyAmt.subtract(usedAmt));
                //已开票金额
                detail.set("e_invoicedamt",rowPriceTaxTotal.subtract(detail.getBigDecimal("e_uninvoicedamt")));
                subNegtive = subNegtive.add(usedAmt);
                break;
            }else if(applyAmt.abs().compareTo(usedAmt.abs())<0){//可开票余额绝对值小于 剩余可用金额 则先使用可开票余额
                detail.set("e_uninvoicedamt",applyAmt.subtract(applyAmt));
                //已开票金额
                detail.set("e_invoicedamt",rowPriceTaxTotal.subtract(detail.getBigDecimal("e_uninvoicedamt")));
                usedAmt = usedAmt.subtract(applyAmt);
                subNegtive = subNegtive.add(applyAmt);
            }
        }
        //已使用金额 剔除负数部分
        subNegtive = subNegtive.subtract(negativeAmt.negate());
        return subNegtive;
    }

    /**
     * 判断金额与行价税合计的符号是否相反
     * @param priceTaxTotal
     * @param rowPriceTaxTotal
     * @return
     */
    private boolean isNegativeRow(BigDecimal priceTaxTotal, BigDecimal rowPriceTaxTotal) {
        // A zero on either side counts as the same sign, so a zero-total row is never treated as
        // opposite.
        return priceTaxTotal.compareTo(BigDecimal.ZERO)>0&&rowPriceTaxTotal.compareTo(BigDecimal.ZERO)<0
                || priceTaxTotal.compareTo(BigDecimal.ZERO)<0&&rowPriceTaxTotal.compareTo(BigDecimal.ZERO)>0;
    }

    /**
     * Consumes usedAmt from the invoice's entry rows in order. Each row's unrelated amount is
     * cleared until the remainder fits in one row, and e_relatedamt is kept as the row total minus
     * what stays unrelated. For usedAmt 100 over rows of 60 and 70, the first row is cleared and
     * the second keeps 30.
     */
    public void deductInvoice(BigDecimal usedAmt, DynamicObject invoice) {
        BigDecimal decompAmt = usedAmt;
        for(DynamicObject detail: invoice.getDynamicObjectCollection("entry")){
            BigDecimal applyAmt=detail.getBigDecimal("e_unrelatedamt");//未关联金额
            if(applyAmt.abs().compareTo(decompAmt.abs())>=0){
                detail.set("e_unrelatedamt",applyAmt.subtract(decompAmt));
                detail.set("e_relatedamt",detail.getBigDecimal("e_pricetaxtotal").subtract(detail.getBigDecimal("e_unrelatedamt")));
                break;
            }else if(applyAmt.abs().compareTo(decompAmt.abs())<0){
                detail.set("e_unrelatedamt",applyAmt.subtract(applyAmt));
                detail.set("e_relatedamt",detail.getBigDecimal("e_pricetaxtotal").subtract(detail.getBigDecimal("e_unrelatedamt")));
                decompAmt = decompAmt.subtract(applyAmt);
            }
        }
        // The header balance drops by the full usedAmt passed in, however much the rows absorbed.
        invoice.set("unrelatedamt",invoice.getBigDecimal("unrelatedamt").subtract(usedAmt));
    }

}
