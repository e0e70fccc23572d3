// Stand-in for the AR/AP common module: test data of a purchase in-stock bill header
package kd.fi.arapcommon.unittest.framework.entity;

import java.math.BigDecimal;

public class PurInBillDataVO {
    public String billNo;
    public String billStatus;
    public BigDecimal exchangeRate;
    public String quotation;
    public String bizTypeNumber;
    public String invSchemeNumber;

    public static PurInBillDataVO New() {
        return new PurInBillDataVO();
    }

    public PurInBillDataVO setBillNo(String billNo) { this.billNo = billNo; return this; }
    public PurInBillDataVO setBillStatus(String billStatus) { this.billStatus = billStatus; return this; }
    public PurInBillDataVO setExchangeRate(BigDecimal exchangeRate) { this.exchangeRate = exchangeRate; return this; }
    public PurInBillDataVO setQuotation(String quotation) { this.quotation = quotation; return this; }
    public PurInBillDataVO setBizTypeNumber(String bizTypeNumber) { this.bizTypeNumber = bizTypeNumber; return this; }
    public PurInBillDataVO setInvSchemeNumber(String invSchemeNumber) { this.invSchemeNumber = invSchemeNumber; return this; }
}
