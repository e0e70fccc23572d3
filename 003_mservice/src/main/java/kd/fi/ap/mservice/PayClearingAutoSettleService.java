/*
 * Runs automatic settlement for clearing documents that sit on the auxiliary side. It reads the
 * source bill IDs from each clearing document's entries and loads the matching payment bills and
 * initial prepaid bills as the main side. Both sides go to a PayClearingSettleService under a
 * scheme marked as liquidation settlement that matches only through BOTP links. A call for the
 * main side is refused with a business exception, and a single-object call is wrapped into a
 * one-element batch.
 */
package kd.fi.ap.mservice;

import java.util.HashSet;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ArrayUtils;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.fi.arapcommon.enums.SettleTypeEnum;
import kd.fi.arapcommon.service.AbsAutoSettleService;
import kd.fi.arapcommon.service.AbstractSettleTemplate;
import kd.fi.arapcommon.service.helper.PayBillHandleHelper;
import kd.fi.arapcommon.vo.SettleSchemeVO;

public class PayClearingAutoSettleService extends AbsAutoSettleService {

    /**
     * Stateless delegate that is reused for every batch this instance settles.
     */
    private final PayClearingSettleService settleService = new PayClearingSettleService();

    @Override
    public void autoSettle(DynamicObject obj, final boolean isMain) throws KDBizException {
        batchAutoSettle(new DynamicObject[]{obj}, isMain);
    }

    @Override
    public void batchAutoSettle(DynamicObject[] objArr, boolean isMain) throws KDBizException {
        // Main-side bills already have a clearing document, so they are rejected; the message
        // names only the first object's bill number, even when the batch holds more.
        if (isMain){
            // 已生成清算单的主方单据不能发起结算
            String billNo = objArr[0].getString("billno");
            throw new KDBizException(
                String.format(ResManager.loadKDString("%s:单据已经生成清算单，不能发起结算。",
                        "PayClearingAutoSettleService_0", "fi-ap-mservice", new Object[0]), billNo));
        } else {
            // getMainObjs also sets the liquidation and BOTP flags on this scheme, so it has to
            // run before settle.
            SettleSchemeVO scheme = new SettleSchemeVO();
            DynamicObject[] mains = getMainObjs(objArr,scheme);
            settleService.settle(mains,objArr, scheme, SettleTypeEnum.AUTO.getValue());
        }
    }

    /**
     * 根据清算单分录的源单ID加载对应的付款单与期初预付单
     */
    private DynamicObject[] getMainObjs(final DynamicObject[] assts, SettleSchemeVO scheme) {
        Set<Long> payIdSet = new HashSet<>(1);
        Set<Long> paidIdSet = new HashSet<>(1);
        // Only the source types cas_paybill and ap_paidbill add IDs; clearing documents of any
        // other source type add nothing. The sets merge IDs that several entries share.
        for (DynamicObject asst : assts) {
            String sourcebilltype = asst.getString("sourcebilltype");
            DynamicObjectCollection entries = asst.getDynamicObjectCollection("entryentity");
            if ("cas_paybill".equals(sourcebilltype)){
                for(DynamicObject entry : entries){
                    long sourBillId = entry.getLong("sourcebillid");
                    payIdSet.add(sourBillId);
                }
            }
            if ("ap_paidbill".equals(sourcebilltype)){
                for(DynamicObject entry : entries){
                    long sourBillId = entry.getLong("sourcebillid");
                    paidIdSet.add(sourBillId);
                }
            }
        }
        DynamicObject[] payArr = new DynamicObject[]{};
        if (payIdSet.size() > 0) {
            QFilter[] filter = new QFilter[]{new QFilter("id", "in", payIdSet)};
            payArr = PayBillHandleHelper.loadPay(filter);
        }
        DynamicObject[] paidArr = new DynamicObject[]{};
        if (paidIdSet.size() > 0) {
            QFilter[] filter = new QFilter[]{new QFilter("id", "in", paidIdSet)};
            paidArr = PayBillHandleHelper.loadPaid(filter);
        }
        // Payment bills come first in the merged array, followed by prepaid bills.
        DynamicObject[] mainBills = (DynamicObject[]) ArrayUtils.addAll(payArr, paidArr);
        scheme.setLiquidateSettle(true);
        scheme.setOnlyByBotp(true);
        // Empty when no clearing entry pointed to a recognised source type, or when none of the
        // collected IDs loaded a bill.
        if(mainBills.length == 0){
            throw new KDBizException(ResManager.loadKDString("数据错误，找不到清算单与付款单或期初预付单的关联关系。",
                    "PayClearingAutoSettleService_1", "fi-ap-mservice", new Object[0]));
        }
        return mainBills;
    }

    @Override
    protected void unSettle4Main(DynamicObject[] objs) {
        //暂时不需要
    }

    @Override
    public AbstractSettleTemplate getSettleService(final String settleRelation) {
        // The settlement template is chosen by the factory from the relation value it is given.
        return SettleServiceFactory.getService(settleRelation);

    }

}
