// Stand-in for the AR/AP common module: which finance bill (by id or bill number) a write-off request is for
package kd.fi.arapcommon.service.bus;

public class WoffDetailInfo {
    private Long finId;
    private String finBillNo;

    public Long getFinId() {
        return finId;
    }

    public String getFinBillNo() {
        return finBillNo;
    }
}
