// Stand-in for the AR/AP common module: test data of a financial receivable bill header
package kd.fi.arapcommon.unittest.framework.entity;

import java.math.BigDecimal;

import kd.bos.dataentity.entity.DynamicObject;

public class FinArBillDataVO {
    public String billNo;
    public DynamicObject org;
    public Long currency;
    public BigDecimal exchangerate;
    public String quotation;
    public BigDecimal pricetaxTotal;
    public DynamicObject customer;
    public String settleVersion;

    public static FinArBillDataVO New() {
        return new FinArBillDataVO();
    }

    public FinArBillDataVO setBillNo(String billNo) { this.billNo = billNo; return this; }
    public FinArBillDataVO setOrg(DynamicObject org) { this.org = org; return this; }
    public FinArBillDataVO setCurrency(Long currency) { this.currency = currency; return this; }
    public FinArBillDataVO setExchangerate(BigDecimal exchangerate) { this.exchangerate = exchangerate; return this; }
    public FinArBillDataVO setQuotation(String quotation) { this.quotation = quotation; return this; }
    public FinArBillDataVO setPricetaxTotal(BigDecimal pricetaxTotal) { this.pricetaxTotal = pricetaxTotal; return this; }
    public FinArBillDataVO setCustomer(DynamicObject customer) { this.customer = customer; return this; }
    public FinArBillDataVO setSettleVersion(String settleVersion) { this.settleVersion = settleVersion; return this; }
}
