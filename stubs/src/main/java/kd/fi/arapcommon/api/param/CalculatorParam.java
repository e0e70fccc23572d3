// Stand-in for the AR/AP common module: the price/amount inputs of one bill entry for the price-tax calculators
package kd.fi.arapcommon.api.param;

import java.math.BigDecimal;

import kd.bos.dataentity.entity.DynamicObject;
import kd.fi.arapcommon.model.BillModel;

public class CalculatorParam {
    private final BigDecimal qty;
    private final BigDecimal unitPrice;
    private final BigDecimal taxUnitPrice;
    private final BigDecimal taxRate;
    private final String discountMode;
    private final BigDecimal discountRate;
    private final BigDecimal discountAmt;
    private final BigDecimal amount;
    private final BigDecimal priceTaxTotal;
    private final boolean includeTax;
    private final boolean priceTotal;
    private final BigDecimal exchangeRate;
    private final String quotation;
    private final int currencyPrecision;
    private final int baseCurrencyPrecision;
    private BigDecimal adjustAmt = BigDecimal.ZERO;

    /** reads the inputs from an AP bill (head) and one of its entries, by the field keys of the bill's model */
    public CalculatorParam(DynamicObject bill, DynamicObject entry, BillModel m) {
        qty = entry.getBigDecimal(m.E_QUANTITY);
        unitPrice = entry.getBigDecimal(m.E_UNITPRICE);
        taxUnitPrice = entry.getBigDecimal(m.E_TAXUNITPRICE);
        taxRate = entry.getBigDecimal(m.E_TAXRATE);
        discountMode = entry.getString(m.E_DISCOUNTMODE);
        discountRate = entry.getBigDecimal(m.E_DISCOUNTRATE);
        discountAmt = entry.getBigDecimal(m.E_DISCOUNTAMOUNT);
        amount = entry.getBigDecimal(m.E_AMOUNT);
        priceTaxTotal = entry.getBigDecimal(m.E_PRICETAXTOTAL);
        includeTax = bill.getBoolean(m.HEAD_ISINCLUDETAX);
        priceTotal = bill.getBoolean(m.HEAD_ISPRICETOTAL);
        exchangeRate = bill.getBigDecimal(m.HEAD_EXCHANGERATE);
        quotation = bill.getString(m.HEAD_QUOTATION);
        DynamicObject currency = bill.getDynamicObject(m.HEAD_CURRENCY);
        DynamicObject baseCurrency = bill.getDynamicObject(m.HEAD_BASECURRENCY);
        currencyPrecision = currency == null ? 2 : currency.getInt("amtprecision");
        baseCurrencyPrecision = baseCurrency == null ? currencyPrecision : baseCurrency.getInt("amtprecision");
    }

    public BigDecimal getQty() {
        return qty;
    }

    public BigDecimal getUnitPrice() {
        return unitPrice;
    }

    public BigDecimal getTaxUnitPrice() {
        return taxUnitPrice;
    }

    public BigDecimal getTaxRate() {
        return taxRate;
    }

    public String getDiscountMode() {
        return discountMode;
    }

    public BigDecimal getDiscountRate() {
        return discountRate;
    }

    public BigDecimal getDiscountAmt() {
        return discountAmt;
    }

    public BigDecimal getAmount() {
        return amount;
    }

    public BigDecimal getPriceTaxTotal() {
        return priceTaxTotal;
    }

    public boolean isIncludeTax() {
        return includeTax;
    }

    public boolean isPriceTotal() {
        return priceTotal;
    }

    public BigDecimal getExchangeRate() {
        return exchangeRate;
    }

    public String getQuotation() {
        return quotation;
    }

    public int getCurrencyPrecision() {
        return currencyPrecision;
    }

    public int getBaseCurrencyPrecision() {
        return baseCurrencyPrecision;
    }

    public BigDecimal getAdjustAmt() {
        return adjustAmt;
    }

    public void setAdjustAmt(BigDecimal adjustAmt) {
        this.adjustAmt = adjustAmt;
    }
}
