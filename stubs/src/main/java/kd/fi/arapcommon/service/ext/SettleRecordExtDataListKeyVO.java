// Stand-in for the AR/AP common module: an extension field a bill carries into its settle records
package kd.fi.arapcommon.service.ext;

public class SettleRecordExtDataListKeyVO {
    private final String billKey;

    public SettleRecordExtDataListKeyVO(String billKey) {
        this.billKey = billKey;
    }

    /** the field key on the bill */
    public String getBillKey() {
        return billKey;
    }
}
