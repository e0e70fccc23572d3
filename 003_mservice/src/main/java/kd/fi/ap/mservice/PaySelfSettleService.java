/*
 * Settles pay bill entries against other entries of pay bills, either from arrays supplied for
 * automatic settlement or from VO lists. Its overrides keep only positive unsettled entries as the
 * main side and only negative ones as the assistant side. It marks the scheme as self-settlement,
 * then picks a cross-currency or a same-currency algorithm, and writes assistant bills back
 * through the pay bill helper.
 */
package kd.fi.ap.mservice;

import java.math.BigDecimal;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.fi.ap.mservice.helper.SettleServiceHelper;
import kd.fi.arapcommon.enums.SettleRelationEnum;
import kd.fi.arapcommon.enums.SettleTypeEnum;
import kd.fi.arapcommon.service.helper.PayBillHandleHelper;
import kd.fi.arapcommon.vo.BillSettleVO;
import kd.fi.arapcommon.vo.SettleRecordEntryVO;
import kd.fi.arapcommon.vo.SettleRecordVO;
import kd.fi.arapcommon.vo.SettleSchemeVO;

/**
 * 付款单自身结算
 *
 */
public class PaySelfSettleService extends AbstractPaySettleService {

    /**
     * 自动结算，从外部传递主对象、辅方对象进来
     * 
     * @param mains 主对象
     * @param assts 辅方对象
     */
    public void autoSettle(DynamicObject[] mains, DynamicObject[] assts) {
        // 检查参数
        if (ObjectUtils.isEmpty(mains) || ObjectUtils.isEmpty(assts)) {
            // An empty main or assistant side ends the call without settling anything.
            return;
        }
        // 构造结算方案
        SettleSchemeVO scheme = new SettleSchemeVO();
        scheme.setSettle(true);
        settle(mains, assts, scheme, SettleTypeEnum.AUTO.getValue());
    }

    /**
     * 构造主对象VO列表
     * 
     * @param mains 主对象
     * @return 主对象VO列表
     */
    @Override
    protected List<BillSettleVO> getMainListVO(DynamicObject[] mains) {
        List<BillSettleVO> mainList = super.getMainListVO(mains);
        // Backward iteration keeps removal from skipping VOs. Only entries with a positive
        // unsettled amount stay as the main side.
        for (int i = mainList.size() - 1; i >= 0; i--) {
            BillSettleVO mainVO = mainList.get(i);
            if (mainVO.getEntryUnSettleAmt().compareTo(BigDecimal.ZERO) <= 0) {
                mainList.remove(mainVO);
            }
        }
        return mainList;
    }

    /**
     * 构造辅方对象VO列表
     * 
     * @param assts 辅方对象
     * @return 辅方对象VO列表
     */
    protected List<BillSettleVO> getAsstListVO(DynamicObject[] assts) {
        List<BillSettleVO> asstList = PayBillHandleHelper.getAsstListVO(assts);
        // Mirrors the main side: only negative entries remain, so an entry with zero unsettled
        // amount ends up on neither side.
        for (int i = asstList.size() - 1; i >= 0; i--) {
            BillSettleVO asstVO = asstList.get(i);
            if (asstVO.getEntryUnSettleAmt().compareTo(BigDecimal.ZERO) >= 0) {
                asstList.remove(asstVO);
            }
        }
        return asstList;
    }

    /**
     * 执行结算
     * 
     * @param mainList 主对象列表
     * @param asstList 辅方对象列表
     * @param scheme 结算方案
     * @param settleType 结算类型
     * @return 结算结果
     */
    @Override
    protected List<SettleRecordVO> doSettle(List<BillSettleVO> mainList, List<BillSettleVO> asstList, SettleSchemeVO scheme, String settleType) {
        // 自身结算
        scheme.setSettleSelf(true);
        // 跨币别
        if (scheme.isDiffCurrencySettle()) {
            // The settleSelf flag set just above applies to both the cross-currency path and the
            // same-currency path.
            return SettleServiceHelper.diffCurrencySettle(mainList, asstList, scheme, settleType);
        }
        // 同币别
        return SettleServiceHelper.settleSelf(mainList, asstList, scheme, settleType);
    }

    /**
     * 更新辅方单据结算金额
     * 
     * @param entryList
     */
    @Override
    public void disposeAsstBill(List<SettleRecordEntryVO> entryList, SettleSchemeVO scheme) {
        PayBillHandleHelper.disposeByAsstBill(entryList, scheme);
    }

    @Override
    protected String getSettleRelation() {
        return SettleRelationEnum.PAYSELF.getValue();
    }
}
