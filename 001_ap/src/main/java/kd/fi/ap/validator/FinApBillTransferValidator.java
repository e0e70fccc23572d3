/*
 * Checks whether a selection of ap_finapbill bills may be transferred line by line. The reference
 * bill type, contact type, settlement org, pay org and currency are read from the first entity as
 * passed in, and the number rule is checked against that entity. All bills are then loaded in one
 * query to confirm that the amount-basis flag and the amount direction agree across the selection.
 * A per-bill loop compares each loaded bill with the reference values, and any mismatch fails the
 * whole batch through setAllError and returns. Settled status and all-zero unlocked detail amounts
 * are reported per bill, so the other bills are still checked.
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

/**
 * 财务应付单按行转付校验
 */
public class FinApBillTransferValidator extends AbstractValidator {

    @Override
    public void validate() {

        ExtendedDataEntity[] datas = this.getDataEntities();
        Set<Object> billIds = Arrays.stream(datas).map(ExtendedDataEntity::getBillPkId).collect(Collectors.toSet());

        // 获取第一单的单据类型、往来类型、结算组织、付款组织、结算币别，用来做后续比对
        DynamicObject firstFinApBill = datas[0].getDataEntity();
        // These reference values come from the in-memory entity of datas[0], while the values
        // compared against them in the loop come from the loaded copies in billMap.
        long firstBiztype = firstFinApBill.getLong("billtypeid.id");
        String firstAsstactType = firstFinApBill.getString("asstacttype");
        long firstOrgId = firstFinApBill.getLong("org.id");
        long firstPayorgId = firstFinApBill.getLong("payorg.id");
        long firstCurrencyId = firstFinApBill.getLong("currency.id");

        // The number rule is checked before any loading, so a missing rule fails the batch without
        // querying the bills; the settlement org id is passed as a string.
        if (!ArApHelper.isExistNumberRule("ap_finapbill", firstFinApBill.getLong("id"),
            String.valueOf(firstOrgId))) {
            setAllError(ResManager.loadKDString("财务应付单没有编码规则，不允许转付。", "FinApBillTransferValidator_7",
                "fi-ap-opplugin", new Object[0]));
            return;
        }

        Map<Long, DynamicObject> billMap = new HashMap<>(8);
        // A single IN query loads every selected bill together with its pay property and detail
        // rows.
        DynamicObject[] billDatas = BusinessDataServiceHelper.load("ap_finapbill",
            "id,billtypeid,asstacttype,org,payorg,currency,detailentry,unlockamt,settlestatus,payproperty,pricetaxtotal",
            new QFilter[] {new QFilter("id", "in", billIds)});
        // 是否构成金额基准
        Set<String> isBaseDonAmtSet = new HashSet<>(2);
        // 金额方向
        Set<Integer> amtDirection = new HashSet<>(2);
        for (DynamicObject billData : billDatas) {
            isBaseDonAmtSet.add(billData.getString("payproperty.isbasedonamt"));
            // signum gives -1, 0 or 1; totals of 50 and 0 give {1, 0}, a size of 2, so the check
            // below fails.
            amtDirection.add(billData.getBigDecimal("pricetaxtotal").signum());
            billMap.put(billData.getLong("id"), billData);
        }
        // A set size of 1 means every loaded bill shares the same amount-basis flag from its pay
        // property.
        if (isBaseDonAmtSet.size() != 1) {
            setAllError(
                ResManager.loadKDString(
                    "所选多张单据款项性质是否金额基准不一致。所选单据的单据类型、往来类型、结算组织、付款组织、结算币别、款项性质是否金额基准必须一致，请重新选择。",
                    "FinApBillTransferAllValidator_1", "fi-ap-opplugin", new Object[0]));
            return;
        }
        if (amtDirection.size() != 1) {
            setAllError(ResManager.loadKDString("多选单据进行按行转付时，每个单据的应付金额方向必须一致。请重新选择。",
                "FinApBillTransferAllValidator_7", "fi-ap-opplugin", new Object[0]));
            return;
        }

        // Bills are checked in the order of datas, and each bill's loaded copy is found by the id
        // read from its entity.
        for (ExtendedDataEntity data : datas) {

            Long billId = data.getDataEntity().getLong("id");
            DynamicObject info = billMap.get(billId);

            // The first bill that differs from the reference values fails the whole batch and
            // returns, so the bills after it are not checked.
            if (firstBiztype != info.getLong("billtypeid.id")) {
                setAllError(
                    ResManager.loadKDString(
                        "所选多张单据单据类型不一致。所选单据的单据类型、往来类型、结算组织、付款组织、结算币别、款项性质是否金额基准必须一致，请重新选择。",
                        "FinApBillTransferAllValidator_5", "fi-ap-opplugin", new Object[0]));
                return;
            }

            if (!firstAsstactType.equals(info.getString("asstacttype"))) {
                setAllError(ResManager.loadKDString(
                    "所选多张单据往来类型不一致。所选单据的单据类型、往来类型、结算组织、付款组织、结算币别、款项性质是否金额基准必须一致，请重新选择。",
                    "FinApBillTransferAllValidator_6", "fi-ap-opplugin", new Object[0]));
                return;
            }
            if (firstOrgId != info.getLong("org.id")) {
                setAllError(ResManager.loadKDString(
                    "所选多张单据结算组织不一致。所选单据的单据类型、往来类型、结算组织、付款组织、结算币别、款项性质是否金额基准必须一致，请重新选择。",
                    "FinApBillTransferAllValidator_2", "fi-ap-opplugin", new Object[0]));
                return;
            }
            if (firstPayorgId != info.getLong("payorg.id")) {
                setAllError(
                    ResManager.loadKDString(
                        "所选多张单据付款组织类型不一致。所选单据的单据类型、往来类型、结算组织、付款组织、结算币别、款项性质是否金额基准必须一致，请重新选择。",
                        "FinApBillTransferAllValidator_3", "fi-ap-opplugin", new Object[0]));
                return;
            }
            if (firstCurrencyId != info.getLong("currency.id")) {
                setAllError(ResManager
                    .loadKDString(
                        "所选多张单据结算币别不一致。所选单据的单据类型、往来类型、结算组织、付款组织、结算币别、款项性质是否金额基准必须一致，请重新选择。",
                        "FinApBillTransferAllValidator_4", "fi-ap-opplugin", new Object[0]));
                return;
            }

            // Here a settled bill flags only itself, and continue skips its unlocked-amount check
            // so that it gets a single message.
            if (APSettleStatusEnum.SETTLED.getValue().equals(info.getString("settlestatus"))) {
                addErrorMessage(data,
                    ResManager.loadKDString("结算状态不等于全部结算,才可以进行转付处理。", "FinApBillTransferValidator_5",
                        "fi-ap-opplugin", new Object[0]));
                continue;
            }
            DynamicObjectCollection detailRows = info.getDynamicObjectCollection("detailentry");
            // There is no break, so every row is scanned, though the result is the same as
            // stopping at the first non-zero row; a bill with no detail rows stays true and is
            // flagged.
            boolean isAllDetailIsZero = true;
            for (DynamicObject detailRow : detailRows) {
                if (detailRow.getBigDecimal("unlockamt").signum() != 0) {
                    isAllDetailIsZero = false;
                }
            }
            if (isAllDetailIsZero) {
                addErrorMessage(data,
                    ResManager.loadKDString("明细行未锁定金额不为0，才可进行转付。", "FinApBillTransferValidator_8",
                        "fi-ap-opplugin", new Object[0]));
            }
        }

    }

    /**
     * Puts the same message on every entity in the batch, for the consistency and number-rule
     * failures that concern the whole selection.
     */
    private void setAllError(String error) {
        ExtendedDataEntity[] datas = this.getDataEntities();
        for (ExtendedDataEntity data : datas) {
            addErrorMessage(data, error);
        }
    }

}
