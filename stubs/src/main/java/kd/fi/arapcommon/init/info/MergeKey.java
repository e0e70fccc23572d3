// Stand-in for the AR/AP common module: what init entries merge by (assistant type, assistant master id, currency)
package kd.fi.arapcommon.init.info;

import java.util.Objects;

public class MergeKey {
    private final String asstActType;
    private final long asst;
    private final long currency;

    public MergeKey(String asstActType, long asst, long currency) {
        this.asstActType = asstActType;
        this.asst = asst;
        this.currency = currency;
    }

    public String getAsstActType() {
        return asstActType;
    }

    public long getAsst() {
        return asst;
    }

    public long getCurrency() {
        return currency;
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof MergeKey)) {
            return false;
        }
        MergeKey k = (MergeKey) o;
        return asst == k.asst && currency == k.currency && Objects.equals(asstActType, k.asstActType);
    }

    @Override
    public int hashCode() {
        return Objects.hash(asstActType, asst, currency);
    }
}
