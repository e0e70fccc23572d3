// Stand-in for the AR/AP common module: test data of a financial payable bill header
package kd.fi.arapcommon.unittest.framework.entity;

import java.math.BigDecimal;

import kd.bos.dataentity.entity.DynamicObject;

public class FinApBillDataVO {
    public String billNo;
    public DynamicObject org;
    public Long currency;
    public BigDecimal exchangerate;
    public String quotation;
    public BigDecimal pricetaxTotal;
    public DynamicObject supplier;
    public String settleVersion;

    public static FinApBillDataVO New() {
        return new FinApBillDataVO();
    }

    public FinApBillDataVO setBillNo(String billNo) { this.billNo = billNo; return this; }
    public FinApBillDataVO setOrg(DynamicObject org) { this.org = org; return this; }
    public FinApBillDataVO setCurrency(Long currency) { this.currency = currency; return this; }
    public FinApBillDataVO setExchangerate(BigDecimal exchangerate) { this.exchangerate = exchangerate; return this; }
    public FinApBillDataVO setQuotation(String quotation) { this.quotation = quotation; return this; }
    public FinApBillDataVO setPricetaxTotal(BigDecimal pricetaxTotal) { this.pricetaxTotal = pricetaxTotal; return this; }
    public FinApBillDataVO setSupplier(DynamicObject supplier) { this.supplier = supplier; return this; }
    public FinApBillDataVO setSettleVersion(String settleVersion) { this.settleVersion = settleVersion; return this; }
}
