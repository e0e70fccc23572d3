// Stand-in for the AR/AP common module: what a settle write-back works with (the scheme and the bill entity)
package kd.fi.arapcommon.service.settle.writeback;

import kd.fi.arapcommon.vo.SettleSchemeVO;

public class SettleWriteBackerParam {
    private final SettleSchemeVO scheme;
    private final String entity;

    public SettleWriteBackerParam(SettleSchemeVO scheme, String entity) {
        this.scheme = scheme;
        this.entity = entity;
    }

    public SettleSchemeVO getScheme() {
        return scheme;
    }

    public String getEntity() {
        return entity;
    }
}
