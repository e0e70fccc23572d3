// Stand-in for the AR/AP common module: test data of a purchase receipt bill header
package kd.fi.arapcommon.unittest.framework.entity;

import java.math.BigDecimal;

import kd.bos.dataentity.entity.DynamicObject;

public class PurReceiveBillDataVo {
    public String billNo;
    public String billStatus;
    public DynamicObject org;
    public BigDecimal exchangeRate;

    public PurReceiveBillDataVo setBillNo(String billNo) { this.billNo = billNo; return this; }
    public PurReceiveBillDataVo setBillStatus(String billStatus) { this.billStatus = billStatus; return this; }
    public PurReceiveBillDataVo setOrg(DynamicObject org) { this.org = org; return this; }
    public PurReceiveBillDataVo setExchangeRate(BigDecimal exchangeRate) { this.exchangeRate = exchangeRate; return this; }
}
