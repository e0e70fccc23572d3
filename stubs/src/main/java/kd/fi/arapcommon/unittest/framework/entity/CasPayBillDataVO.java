// Stand-in for the AR/AP common module: test data of a cashier pay bill header
package kd.fi.arapcommon.unittest.framework.entity;

import java.math.BigDecimal;

import kd.bos.dataentity.entity.DynamicObject;

public class CasPayBillDataVO {
    public String billNo;
    public DynamicObject org;
    public Long currency;
    public BigDecimal exchangerate;
    public String quotation;
    public long asstactId;

    public static CasPayBillDataVO New() {
        return new CasPayBillDataVO();
    }

    public CasPayBillDataVO setBillNo(String billNo) { this.billNo = billNo; return this; }
    public CasPayBillDataVO setOrg(DynamicObject org) { this.org = org; return this; }
    public CasPayBillDataVO setCurrency(Long currency) { this.currency = currency; return this; }
    public CasPayBillDataVO setExchangerate(BigDecimal exchangerate) { this.exchangerate = exchangerate; return this; }
    public CasPayBillDataVO setQuotation(String quotation) { this.quotation = quotation; return this; }
    public CasPayBillDataVO setAsstactId(long asstactId) { this.asstactId = asstactId; return this; }
}
