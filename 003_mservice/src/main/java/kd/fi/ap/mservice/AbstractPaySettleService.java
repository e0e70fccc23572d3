/*
 * Supplies the settlement-template steps for payment-type bills on the payable side. Main VOs come
 * from PayBillHandleHelper. Settlement runs only after the org's ap_init setting has been
 * finished. afterSettle follows the same order as the payable-versus-receivable base: stamp each
 * record, update the main bills, update the counterpart bills, resolve swap profit and loss, then
 * save the records and store their ids on the scheme.
 */
package kd.fi.ap.mservice;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.fi.ap.mservice.helper.SettleServiceHelper;
import kd.fi.arapcommon.helper.InitHelper;
import kd.fi.arapcommon.service.AbstractSettleTemplate;
import kd.fi.arapcommon.service.helper.CommonSettleServiceHelper;
import kd.fi.arapcommon.service.helper.PayBillHandleHelper;
import kd.fi.arapcommon.vo.BillSettleVO;
import kd.fi.arapcommon.vo.SettleRecordEntryVO;
import kd.fi.arapcommon.vo.SettleRecordVO;
import kd.fi.arapcommon.vo.SettleSchemeVO;

/**
 * 提供付款等应付下游通用方法
 */
public abstract class AbstractPaySettleService extends AbstractSettleTemplate {

	protected List<BillSettleVO> getMainListVO(DynamicObject[] mains) {
		return PayBillHandleHelper.getMainListVO(mains);
	}

	protected List<SettleRecordVO> doSettle(List<BillSettleVO> mainList, List<BillSettleVO> asstList,
			SettleSchemeVO scheme, String settleType) {
		// 业务初始化日期判断供结束初始化后才可以核销和取消核销付款
		if (!ObjectUtils.isEmpty(mainList) && new InitHelper(mainList.get(0).getOrgId(), "ap_init").isFinishSetting()) {
			if (scheme.isDiffCurrencySettle()) {
				return SettleServiceHelper.diffCurrencySettle(mainList, asstList, scheme, settleType);
			}
			return SettleServiceHelper.settle(mainList, asstList, scheme, settleType);
		}
		// A null result makes afterSettle do nothing, because it checks for null and for an empty
		// list.
		return null;
	}

	protected void afterSettle(List<SettleRecordVO> resultList, SettleSchemeVO scheme) {
		if (resultList != null && resultList.size() > 0) {
			//更新核销关联类型、核销方式
			for (SettleRecordVO result : resultList) {
				result.setSettleRela(getSettleRelation());
				// The order of checks sets the value: BOTP only gives "1", core-bill or con-bill
				// only gives "2", and anything else gives "3".
				result.setAutoSettleType(
					scheme.isOnlyByBotp() ? "1"
							: (scheme.isOnlyByCoreBill() || scheme.isOnlyByConBill() ? "2"
							: "3"));
			}

			// 1、更新主表单据
			batchDisposeMainBill(resultList, scheme);

			// 2、单据处理
			List<SettleRecordEntryVO> entryList = new ArrayList<>();
			for (SettleRecordVO result : resultList) {
				entryList.addAll(result.getEntrys());
			}
			// Here the counterpart bills are always updated, with no bill-type exception.
			disposeAsstBill(entryList, scheme);

			// 税差处理
			boolean isDiffScheme = scheme.isDiffCurrencySettle();
			for (SettleRecordVO result : resultList) {
				if (!isDiffScheme) {
					// 同币种 调用CommonSettleService中的resolveSwapPL方法
					CommonSettleServiceHelper.resolveSwapPL(result, scheme);
				} else {
					// 异币种 调用CommonSettleService中的resolveSwapPLForDiffCurrencySettle方法
					CommonSettleServiceHelper.resolveSwapPLForDiffCurrencySettle(result, scheme);
				}
			}

			// 3、保存核销记录
			DynamicObject[] resultArr = SettleServiceHelper.converVO2Dyn(resultList);
			// 返回核销记录ID
			if (resultArr.length > 0) {
				List<Object> settleRecordIds = SettleServiceHelper.saveSettleRecord(resultArr);
				scheme.setRecordPks(settleRecordIds);
			}
		}
	}

	protected SettleRecordVO getSettleRecordVO(DynamicObject result) {
		return SettleServiceHelper.converDyn2VO(result);
	}

	@Override
	protected void batchDisposeMainBill(List<SettleRecordVO> voList, SettleSchemeVO scheme) {
		// Replaces the template's batch update entirely, because super is not called, so all
		// main-bill handling depends on PayBillHandleHelper.
		PayBillHandleHelper.batchDisposeByMainBill(voList, scheme);
	}

	@Override
	public void disposeMainBill(SettleRecordVO vo, SettleSchemeVO scheme) {
		// A single record goes straight to the helper rather than through batchDisposeMainBill.
		PayBillHandleHelper.disposeByMainBill(vo, scheme);
	}

}
