// Stand-in for the AR/AP common module: one init entry (its merge key and amounts)
package kd.fi.arapcommon.init.info;

public class InitEntryInfo {
    private final MergeKey mergeKey;
    private final AmtPair amtPair;

    public InitEntryInfo(MergeKey mergeKey, AmtPair amtPair) {
        this.mergeKey = mergeKey;
        this.amtPair = amtPair;
    }

    public MergeKey getMergeKey() {
        return mergeKey;
    }

    public AmtPair getAmtPair() {
        return amtPair;
    }
}
