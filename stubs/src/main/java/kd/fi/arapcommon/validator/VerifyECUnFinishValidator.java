// Stand-in for the AR/AP common module: bills with an unfinished verify transaction (ap_verify / ar_verify) are refused
package kd.fi.arapcommon.validator;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.kdtx.sdk.check.TxCheckUtil;

public class VerifyECUnFinishValidator extends AbstractValidator {

    @Override
    public void validate() {
        List<String> ids = new ArrayList<>();
        for (ExtendedDataEntity data : getDataEntities()) {
            ids.add(String.valueOf(data.getBillPkId()));
        }
        String txBizNo = getEntityKey().substring(0, 2) + "_verify";
        Set<String> unfinished = new HashSet<>(TxCheckUtil.loadUnfinishedTx(txBizNo, ids));
        for (ExtendedDataEntity data : getDataEntities()) {
            if (unfinished.contains(String.valueOf(data.getBillPkId()))) {
                addErrorMessage(data, String.format(ResManager.loadKDString("单据存在未完成的核销事务，不能%s。", "VerifyECUnFinishValidator_0",
                        "fi-arapcommon", new Object[0]), getOperationName()));
            }
        }
    }
}
