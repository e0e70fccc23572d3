// Stand-in for the AR/AP common module: what a written-off (red) verification works on
package kd.fi.arapcommon.vo;

import java.util.Date;
import java.util.List;

public class RedVerifyRecordParam {
    private long billId;
    private long sourcebillId;
    private String remark;
    private Date bizDate;
    private Date bookDate;
    private List<Long> orgIds;

    public long getBillId() {
        return billId;
    }

    public void setBillId(long billId) {
        this.billId = billId;
    }

    public long getSourcebillId() {
        return sourcebillId;
    }

    public void setSourcebillId(long sourcebillId) {
        this.sourcebillId = sourcebillId;
    }

    public String getRemark() {
        return remark;
    }

    public void setRemark(String remark) {
        this.remark = remark;
    }

    public Date getBizDate() {
        return bizDate;
    }

    public void setBizDate(Date bizDate) {
        this.bizDate = bizDate;
    }

    public Date getBookDate() {
        return bookDate;
    }

    public void setBookDate(Date bookDate) {
        this.bookDate = bookDate;
    }

    public List<Long> getOrgIds() {
        return orgIds;
    }

    public void setOrgIds(List<Long> orgIds) {
        this.orgIds = orgIds;
    }
}
