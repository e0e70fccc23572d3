/*
 * Automatically settles a negative adjustment bill against the payable it came from. autoSettle
 * runs only for the counterpart side and a negative price-tax total. It loads the source bill and
 * copies locked amounts into the unsettled fields in memory. It then checks that the source's
 * unsettled amount covers the adjustment, and runs ApAdjustSettleService with a BOTP-only adjust
 * scheme, with the source as main and the adjustment as counterpart.
 */
package kd.fi.ap.mservice;

import java.math.BigDecimal;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.fi.arapcommon.enums.SettleRelationEnum;
import kd.fi.arapcommon.enums.SettleTypeEnum;
import kd.fi.arapcommon.service.AbsAutoSettleService;
import kd.fi.arapcommon.service.AbstractSettleTemplate;
import kd.fi.arapcommon.service.helper.FinApBillHandleHelper;
import kd.fi.arapcommon.util.EmptyUtils;
import kd.fi.arapcommon.vo.SettleSchemeVO;

public class ApAdjustAutoSettleService extends AbsAutoSettleService {
    public void autoSettle(DynamicObject obj, boolean isMain) throws KDBizException {
        // 对方不自动连动核销
        if (isMain) {
            // Nothing happens when the bill is on the main side; only the counterpart side starts
            // the settlement.
            return;
        }
        // 冲销金额不为负数时 不自动结算
        BigDecimal adjustPayAmount = obj.getBigDecimal("pricetaxtotal");
        // Zero counts as non-negative, so it also skips the settlement.
        if (adjustPayAmount.compareTo(BigDecimal.ZERO) >= 0) {
            return;
        }
        // 获取原单
        DynamicObject[] sourceFinBills = getMainObjs(obj);
        if (EmptyUtils.isEmpty(sourceFinBills)){
            return;
        }
        // Only the first loaded bill has its amounts rewritten, although the whole array is passed
        // to settle.
        DynamicObject sourceFinBill = sourceFinBills[0];
        // 原单计划行、明细行的未结算额取对应的锁定额字段值
        DynamicObjectCollection planentitys = sourceFinBill.getDynamicObjectCollection("planentity");
        for (DynamicObject planentity : planentitys) {
            // These are in-memory changes on the loaded object, so the settlement below sees the
            // locked amounts as unsettled.
            planentity.set("unplansettleamt", planentity.get("unplanlockamt"));
        }
        DynamicObjectCollection entrys = sourceFinBill.getDynamicObjectCollection("detailentry");
        for (DynamicObject entry : entrys) {
            entry.set("unsettleamt", entry.get("unlockamt"));
        }
        // 原单未结算金额小于冲销金额 不自动结算
        BigDecimal sourcePayAmount = sourceFinBill.getBigDecimal("unsettleamount");
        // 金额绝对值判断大小
        if (sourcePayAmount.abs().compareTo(adjustPayAmount.abs()) < 0) {
            return;
        }
        // 设置核销规则
        SettleSchemeVO settleScheme = new SettleSchemeVO();
        settleScheme.setOnlyByBotp(true);
        settleScheme.setAdjust(true);
        DynamicObject[] assts = new DynamicObject[1];
        assts[0] = obj;
        // 设置核销服务
        AbstractSettleTemplate settleService = new ApAdjustSettleService();

        settleService.settle(sourceFinBills, assts,settleScheme, SettleTypeEnum.AUTO.getValue());
    }

    private DynamicObject[] getMainObjs(DynamicObject obj) {
        // 源单id
        long sourceBillId = obj.getLong("sourcebillid");
        // The source is found by the adjustment's sourcebillid.
        QFilter[] filters = new QFilter[] { new QFilter("id", "=", sourceBillId) };
        // 查询原单
        return FinApBillHandleHelper.load(filters);
    }

    public AbstractSettleTemplate getSettleService(String settleRelation) {
        // The self relation maps to the adjustment service; every other relation is resolved by
        // SettleServiceFactory.
        if (SettleRelationEnum.APSELF.getValue().equals(settleRelation)) {
            return new ApAdjustSettleService();
        } else {
            return SettleServiceFactory.getService(settleRelation);
        }
    }
}
