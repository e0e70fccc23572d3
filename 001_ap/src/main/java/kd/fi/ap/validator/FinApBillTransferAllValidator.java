/*
 * Checks whether a selection of ap_finapbill bills may be transferred as whole bills. validate
 * loads every selected bill in one query and collects each attribute that must match into a set. A
 * set whose size is not 1 means the selection disagrees on that attribute. The checks run in a
 * fixed order: the number rule on the first loaded bill, then the six consistency sets, then a
 * per-bill loop over settle status, amount direction and unlocked detail amounts. Every failure
 * except the unlocked-amount check goes through setAllError, which puts the message on each
 * selected entity and ends validation.
 */
package kd.fi.ap.validator;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.arapcommon.enums.APSettleStatusEnum;
import kd.fi.arapcommon.helper.ArApHelper;

/** 财务应付单整单转付校验 */
public class FinApBillTransferAllValidator extends AbstractValidator {

    public void validate() {

        ExtendedDataEntity[] datas = this.getDataEntities();

        // Collecting the primary keys into a set removes duplicates before they feed the single IN
        // filter below.
        Set<Object> billIds = Arrays.stream(datas).map(ExtendedDataEntity::getBillPkId).collect(Collectors.toSet());
        Map<Long, DynamicObject> billMap = new HashMap<>(8);
        // Settle status, pay property and detail rows are read from this loaded copy rather than
        // from the entities handed to the validator.
        DynamicObject[] billDatas = BusinessDataServiceHelper.load("ap_finapbill",
            "id,billtypeid,asstacttype,org,payorg,currency,detailentry,unlockamt,settlestatus,pricetaxtotal,payproperty,billtypeid,asstacttype",
            new QFilter[] {new QFilter("id", "in", billIds)});
        // 金额方向
        Set<Integer> amtDirection = new HashSet<>(2);
        // 是否金额基准
        Set<String> isBaseAmtDirection = new HashSet<>(2);
        Set<Long> orgIds = new HashSet<>(64);
        Set<Long> payOrgIds = new HashSet<>(64);
        Set<Long> currencyIds = new HashSet<>(64);
        Set<String> billTypes = new HashSet<>(64);
        Set<String> asstactTypes = new HashSet<>(64);
        for (DynamicObject billData : billDatas) {
            billMap.put(billData.getLong("id"), billData);
            // signum reduces the price-tax total to -1, 0 or 1; totals of 100 and -20 give {1,
            // -1}, a size of 2, so the direction check below fails.
            amtDirection.add(billData.getBigDecimal("pricetaxtotal").signum());
            isBaseAmtDirection.add(billData.getString("payproperty.isbasedonamt"));
            orgIds.add(billData.getLong("org.id"));
            payOrgIds.add(billData.getLong("payorg.id"));
            currencyIds.add(billData.getLong("currency.id"));
            billTypes.add(billData.getString("billtypeid"));
            asstactTypes.add(billData.getString("asstacttype"));
        }

        // Only the first loaded bill is tested for a number rule, with its settlement org id read
        // as a string.
        DynamicObject firstFinApBill = billDatas[0];
        if (!ArApHelper.isExistNumberRule("ap_finapbill", firstFinApBill.getLong("id"),
            firstFinApBill.getString("org.id"))) {
            setAllError(ResManager.loadKDString("财务应付单没有编码规则，不允许转付。", "FinApBillTransferValidator_7",
                "fi-ap-opplugin", new Object[0]));
            return;
        }

        // Each size check passes only when all loaded bills share one value, with a null counting
        // as one value in a HashSet; the first mismatch found stops the remaining checks.
        if (isBaseAmtDirection.size() != 1) {
            setAllError(
                ResManager.loadKDString(
                    "所选多张单据款项性质是否金额基准不一致。所选单据的单据类型、往来类型、结算组织、付款组织、结算币别、款项性质是否金额基准必须一致，请重新选择。",
                    "FinApBillTransferAllValidator_1", "fi-ap-opplugin", new Object[0]));
            return;
        }
        if (orgIds.size() != 1) {
            setAllError(ResManager.loadKDString(
                "所选多张单据结算组织不一致。所选单据的单据类型、往来类型、结算组织、付款组织、结算币别、款项性质是否金额基准必须一致，请重新选择。",
                "FinApBillTransferAllValidator_2", "fi-ap-opplugin", new Object[0]));
            return;
        }
        if (payOrgIds.size() != 1) {
            setAllError(
                ResManager.loadKDString(
                    "所选多张单据付款组织类型不一致。所选单据的单据类型、往来类型、结算组织、付款组织、结算币别、款项性质是否金额基准必须一致，请重新选择。",
                    "FinApBillTransferAllValidator_3", "fi-ap-opplugin", new Object[0]));
            return;
        }
        if (currencyIds.size() != 1) {
            setAllError(ResManager
                .loadKDString(
                    "所选多张单据结算币别不一致。所选单据的单据类型、往来类型、结算组织、付款组织、结算币别、款项性质是否金额基准必须一致，请重新选择。",
                    "FinApBillTransferAllValidator_4", "fi-ap-opplugin", new Object[0]));
            return;
        }

        if (billTypes.size() != 1) {
            setAllError(
                ResManager.loadKDString(
                    "所选多张单据单据类型不一致。所选单据的单据类型、往来类型、结算组织、付款组织、结算币别、款项性质是否金额基准必须一致，请重新选择。",
                    "FinApBillTransferAllValidator_5", "fi-ap-opplugin", new Object[0]));
            return;
        }

        if (asstactTypes.size() != 1) {
            setAllError(ResManager.loadKDString(
                "所选多张单据往来类型不一致。所选单据的单据类型、往来类型、结算组织、付款组织、结算币别、款项性质是否金额基准必须一致，请重新选择。",
                "FinApBillTransferAllValidator_6", "fi-ap-opplugin", new Object[0]));
            return;
        }

        // Each entity is matched to its loaded copy through billMap, keyed by the id read from the
        // entity.
        for (ExtendedDataEntity data : datas) {

            Long billId = data.getDataEntity().getLong("id");
            DynamicObject info = billMap.get(billId);
            // One settled bill fails the whole batch and stops checking the bills after it.
            if (APSettleStatusEnum.SETTLED.getValue().equals(info.getString("settlestatus"))) {
                setAllError(
                    ResManager.loadKDString("结算状态不等于全部结算,才可以进行转付处理。", "FinApBillTransferValidator_10",
                        "fi-ap-opplugin", new Object[0]));
                return;
            }

            // amtDirection was filled before the loop, so this test gives the same answer on every
            // pass; it is reached only once the first bill clears the settle check.
            if (amtDirection.size() != 1) {
                setAllError(
                    ResManager.loadKDString("多选单据进行整单转付时，每个单据的应付金额方向必须一致。请重新选择。",
                        "FinApBillTransferAllValidator_0", "fi-ap-opplugin", new Object[0]));
                return;
            }

            // Starts true and is cleared by the first detail row with a non-zero unlocked amount,
            // where the break stops the scan; a bill with no detail rows stays true and is
            // flagged.
            boolean isEntryLockZero = true;
            DynamicObjectCollection entrys = info.getDynamicObjectCollection("detailentry");
            for (DynamicObject entry : entrys) {
                if (entry.getBigDecimal("unlockamt").signum() != 0) {
                    isEntryLockZero = false;
                    break;
                }
            }
            if (isEntryLockZero) {
                // This error is attached to this bill alone, so the loop goes on to check the
                // remaining bills.
                addErrorMessage(data, ResManager.loadKDString("明细行未锁定金额不为0，才可进行转付。",
                    "FinApBillTransferValidator_8", "fi-ap-opplugin", new Object[0]));
            }
        }

    }

    /**
     * Puts the same message on every entity in the batch, for failures that concern the selection
     * as a whole rather than one bill.
     */
    private void setAllError(String error) {
        ExtendedDataEntity[] datas = this.getDataEntities();
        for (ExtendedDataEntity data : datas) {
            addErrorMessage(data, error);
        }
    }
}
