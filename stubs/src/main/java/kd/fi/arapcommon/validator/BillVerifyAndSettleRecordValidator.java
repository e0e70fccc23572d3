// Stand-in for the AR/AP common module: bills that take part in settle or verify records cannot be deleted
package kd.fi.arapcommon.validator;

import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.arapcommon.enums.VerifyRelationEnum;
import kd.fi.arapcommon.helper.SettleRecordQueryHelper;

public class BillVerifyAndSettleRecordValidator extends AbstractValidator {
    private static final List<String> WRITTEN_OFF_RELATIONS = Arrays.asList(VerifyRelationEnum.FINAPWRITTENOFF.getValue(),
            VerifyRelationEnum.PURWRITTENOFF.getValue(), VerifyRelationEnum.PURRETURNWRITTENOFF.getValue(),
            VerifyRelationEnum.PURRECEDWRITTENOFF.getValue());
    private final boolean isAr;

    public BillVerifyAndSettleRecordValidator(boolean isAr) {
        this.isAr = isAr;
    }

    @Override
    public void validate() {
        ExtendedDataEntity[] datas = getDataEntities();
        if (datas.length == 0) {
            return;
        }
        Object[] ids = new Object[datas.length];
        for (int i = 0; i < datas.length; i++) {
            ids[i] = datas[i].getBillPkId();
        }
        String settleEntity = isAr ? "ar_settlerecord" : "ap_settlerecord";
        Set<Long> settled = new HashSet<>(SettleRecordQueryHelper.getBillIdsHadSettlesByMain(settleEntity, getEntityKey(), ids));
        settled.addAll(SettleRecordQueryHelper.getBillIdsHadSettlesByAsst(settleEntity, getEntityKey(), ids));
        String verifyEntity = isAr ? "ar_verifyrecord" : "ap_verifyrecord";
        Set<Long> verified = new HashSet<>();
        // the verification of a written-off (red) bill with its source goes with the write-off's unaudit, which deletes the red bill
        QFilter notWrittenOff = new QFilter("verifyrelation", "not in", WRITTEN_OFF_RELATIONS);
        for (DynamicObject row : QueryServiceHelper.query(verifyEntity, "billid", new QFilter[]{new QFilter("billid", "in", ids), notWrittenOff})) {
            verified.add(row.getLong("billid"));
        }
        for (DynamicObject row : QueryServiceHelper.query(verifyEntity, "entry.e_billid", new QFilter[]{new QFilter("entry.e_billid", "in", ids),
                notWrittenOff})) {
            verified.add(row.getLong("entry.e_billid"));
        }
        for (ExtendedDataEntity data : datas) {
            long id = data.getDataEntity().getLong("id");
            if (settled.contains(id)) {
                addErrorMessage(data, String.format(ResManager.loadKDString("单据已有结算记录，不能%s。", "BillVerifyAndSettleRecordValidator_0",
                        "fi-arapcommon", new Object[0]), getOperationName()));
            } else if (verified.contains(id)) {
                addErrorMessage(data, String.format(ResManager.loadKDString("单据已有核销记录，不能%s。", "BillVerifyAndSettleRecordValidator_1",
                        "fi-arapcommon", new Object[0]), getOperationName()));
            }
        }
    }
}
