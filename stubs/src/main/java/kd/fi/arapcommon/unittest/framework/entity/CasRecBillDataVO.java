// Stand-in for the AR/AP common module: test data of a cashier receipt bill header
package kd.fi.arapcommon.unittest.framework.entity;

import java.math.BigDecimal;

import kd.bos.dataentity.entity.DynamicObject;

public class CasRecBillDataVO {
    public String billNo;
    public DynamicObject org;
    public Long currency;
    public BigDecimal exchangerate;
    public String quotation;
    public DynamicObject asstact;

    public static CasRecBillDataVO New() {
        return new CasRecBillDataVO();
    }

    public CasRecBillDataVO setBillNo(String billNo) { this.billNo = billNo; return this; }
    public CasRecBillDataVO setOrg(DynamicObject org) { this.org = org; return this; }
    public CasRecBillDataVO setCurrency(Long currency) { this.currency = currency; return this; }
    public CasRecBillDataVO setExchangerate(BigDecimal exchangerate) { this.exchangerate = exchangerate; return this; }
    public CasRecBillDataVO setQuotation(String quotation) { this.quotation = quotation; return this; }
    public CasRecBillDataVO setAsstact(DynamicObject asstact) { this.asstact = asstact; return this; }
}
