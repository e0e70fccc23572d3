// Stand-in for the AR/AP common module: bills with an unfinished distributed (EC) transaction of the given kinds are refused
package kd.fi.arapcommon.validator;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.kdtx.sdk.check.TxCheckUtil;
import kd.fi.arapcommon.enums.ECTxBizEnum;

public class UnFinishECValidator extends AbstractValidator {
    private final List<ECTxBizEnum> txBizs;

    public UnFinishECValidator(List<ECTxBizEnum> txBizs) {
        this.txBizs = txBizs;
    }

    @Override
    public void validate() {
        List<String> ids = new ArrayList<>();
        for (ExtendedDataEntity data : getDataEntities()) {
            ids.add(String.valueOf(data.getBillPkId()));
        }
        Set<String> keys = new HashSet<>();
        txBizs.forEach(biz -> keys.add(biz.getKey()));
        Set<String> unfinished = new HashSet<>();
        for (Map.Entry<String, List<String>> e : TxCheckUtil.loadUnfinishedTxBusinessInfo(ids).entrySet()) {
            if (keys.contains(e.getKey())) {
                unfinished.addAll(e.getValue());
            }
        }
        for (ExtendedDataEntity data : getDataEntities()) {
            if (unfinished.contains(String.valueOf(data.getBillPkId()))) {
                addErrorMessage(data, String.format(ResManager.loadKDString("单据存在未完成的分布式事务，不能%s。", "UnFinishECValidator_0",
                        "fi-arapcommon", new Object[0]), getOperationName()));
            }
        }
    }
}
