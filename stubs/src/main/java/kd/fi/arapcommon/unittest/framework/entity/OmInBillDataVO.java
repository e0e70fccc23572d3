// Stand-in for the AR/AP common module: test data of an outsourcing in-stock bill header
package kd.fi.arapcommon.unittest.framework.entity;

public class OmInBillDataVO {
    public String billNo;
    public String billStatus;
    public String bizTypeNumber;
    public String invSchemeNumber;

    public static OmInBillDataVO New() {
        return new OmInBillDataVO();
    }

    public OmInBillDataVO setBillNo(String billNo) { this.billNo = billNo; return this; }
    public OmInBillDataVO setBillStatus(String billStatus) { this.billStatus = billStatus; return this; }
    public OmInBillDataVO setBizTypeNumber(String bizTypeNumber) { this.bizTypeNumber = bizTypeNumber; return this; }
    public OmInBillDataVO setInvSchemeNumber(String invSchemeNumber) { this.invSchemeNumber = invSchemeNumber; return this; }
}
