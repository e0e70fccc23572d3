/*
 * Validates a transfer-pay bill in stages and stops at the first failure, so it adds at most one
 * error. It first checks the currency rule for summary transfers, then that there are detail rows,
 * and then that there are plan rows when the org settles by plan. Next it checks that the "based
 * on amount" flag matches the first source payable. Last, it totals the transfer amounts for each
 * source bill and compares each total with that bill's summed unlocked amount, read from the
 * database.
 */
package kd.fi.ap.validator;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.entity.validate.ErrorLevel;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.arapcommon.helper.SystemParameterHelper;

public class TransferPayValidator extends AbstractValidator {

    @Override
    public void validate() {

        // Only the first entity in the batch is validated.
        ExtendedDataEntity data = this.dataEntities[0];

        DynamicObject transPay = data.getDataEntity();
        // The plan-settlement flag is used only by the payment-plan emptiness check further down.
        boolean isPlan = SystemParameterHelper.isPlanSettle(transPay.getLong("org.id"), false);
        // This is the only check raised at FatalError level; all later checks use addErrorMessage.
        if (transPay.getBoolean("methodtype") && transPay.getBoolean("isdfcurrency")) {
            addMessage(data,
                    ResManager.loadKDString("汇总转付的币别和单据类型必须保持一致。", "TransferPayValidator_0", "fi-ap-opplugin"),
                    ErrorLevel.FatalError);
            return;
        }

        // 转入明细不允许为空
        DynamicObjectCollection detailRows = transPay.getDynamicObjectCollection("entry");
        if (detailRows.isEmpty()) {
            addErrorMessage(data,
                    ResManager.loadKDString("转入明细不允许为空，请修改。", "TransferPayValidator_1", "fi-ap-opplugin"));
            return;
        }

        // 付款计划
        DynamicObjectCollection planRows = transPay.getDynamicObjectCollection("planentry");
        if (isPlan && planRows.isEmpty()) {
            addErrorMessage(data,
                    ResManager.loadKDString("转入付款计划不允许为空，请修改。", "TransferPayValidator_4", "fi-ap-opplugin"));
            return;
        }

        // Only the source bill of the first detail row is queried, so the flag is compared with
        // that one bill alone.
        long srcBillId = detailRows.get(0).getLong("finbillid");
        DynamicObject srcFinApBill =
                QueryServiceHelper.queryOne("ap_finapbill", "payproperty.isbasedonamt", new QFilter[] {
                        new QFilter("id", "=", srcBillId) });
        if (srcFinApBill.getBoolean("payproperty.isbasedonamt") != transPay.getBoolean("payproperty.isbasedonamt")) {
            addErrorMessage(data, ResManager.loadKDString("所选款项性质“是否金额基准”与源单不一致，请修改。",
                    "TransferPayValidator_2", "fi-ap-opplugin"));
            return;
        }

        Set<Long> finBillIds = new HashSet<>(64);

        // 转付金额合计
        Map<Long, BigDecimal> transferAmtSumMap = new HashMap<>();
        // Amounts are totalled for each source bill. For example, rows (A,60), (A,40) and (B,30)
        // give A=100 and B=30.
        for (DynamicObject detailRow : detailRows) {
            long finBillId = detailRow.getLong("finbillid");
            finBillIds.add(finBillId);

            BigDecimal transferSumAmt = transferAmtSumMap.getOrDefault(finBillId, BigDecimal.ZERO);
            transferSumAmt = transferSumAmt.add(detailRow.getBigDecimal("transpricetaxtotal"));

            transferAmtSumMap.put(finBillId, transferSumAmt);
        }

        // 源单未锁定金额合计
        DataSet sumUnLockAmtDataSet = QueryServiceHelper.queryDataSet("querySumUnLockAmt", "ap_finapbill",
                "id,detailentry.unlockamt unlockamt",
                new QFilter[] { new QFilter("id", "in", finBillIds) }, "");
        // The sum is taken over all detail entries of each source bill, giving one row per bill
        // id.
        sumUnLockAmtDataSet = sumUnLockAmtDataSet.groupBy(new String[] { "id" }).sum("unlockamt").finish();

        Map<Long, BigDecimal> sumUnLockAmtSumMap = new HashMap<>();
        for (Row row : sumUnLockAmtDataSet) {
            sumUnLockAmtSumMap.put(row.getLong("id"), row.getBigDecimal("unlockamt"));
        }

        for (Map.Entry<Long, BigDecimal> entrySet : transferAmtSumMap.entrySet()) {
            Long finBillId = entrySet.getKey();
            BigDecimal sumTransferAmt = entrySet.getValue();

            BigDecimal sumUnLockAmt = sumUnLockAmtSumMap.get(finBillId);
            // A bill id with no returned row is skipped, so it raises no error.
            if (sumUnLockAmt == null) {
                continue;
            }

            // With an unlocked amount of 100, a transfer total of 120 fails because it is too
            // large, and -50 or 0 fail because their sign differs. Only a total from 0.01 up to
            // 100 passes.
            if (sumUnLockAmt.signum() != 0 && (sumTransferAmt.abs().compareTo(sumUnLockAmt.abs()) > 0
                    || sumTransferAmt.signum() != sumUnLockAmt.signum())) {

                addErrorMessage(data, ResManager.loadKDString("转付应付金额合计超过了源单应付余额，请修改。",
                        "TransferPayValidator_3", "fi-ap-opplugin"));
                break;
            } else if (sumUnLockAmt.signum() == 0 && sumTransferAmt.signum() != 0) {
                addErrorMessage(data, ResManager.loadKDString("转付应付金额合计超过了源单应付余额，请修改。",
                        "TransferPayValidator_3", "fi-ap-opplugin"));
                break;
            }
        }
    }
}
