/*
 * Runs written-off verification for payables. The constructor sets the inherited
 * verifyRecordEntity to ap_verifyrecord, and each delegated red-record or rollback method sets it
 * again before calling the parent. Unverification splits the given records by relation and hands
 * each group to the service the factory returns for that relation. Automatic verification picks a
 * written-off service from the bill entity key, and for purchase inbound bills also from the
 * return flag, then passes the main and assistant ids to it.
 */
package kd.fi.ap.mservice.writtenoffverify;

import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.fi.ap.mservice.helper.VerifyServiceHelper;
import kd.fi.ap.mservice.verify.VerifyServiceFactory;
import kd.fi.arapcommon.service.AbstractVerifyTemplate;
import kd.fi.arapcommon.service.writeoff.WrittenOffVerifyService;
import kd.fi.arapcommon.vo.RedVerifyRecordParam;
import kd.fi.arapcommon.vo.UnVerifyParam;

/**
 * 
 * @see kd.fi.arapcommon.service.writeoff.WrittenOffVerifyService
 * 这里的验证服务是应付的
 * 
 *
 */
public class ApWrittenOffVerifyService extends WrittenOffVerifyService {
	
	public ApWrittenOffVerifyService() {
		verifyRecordEntity = "ap_verifyrecord";
	}

	/**
	 * 生成红字核销记录
	 */
	@Override
	public Map<String, Object> finGenerateRedVerifyRecord(RedVerifyRecordParam param, String billEntityKey) {

		// Set again before delegating, so the parent works on ap_verifyrecord even if the field
		// was reassigned after construction.
		this.verifyRecordEntity = "ap_verifyrecord";
		return super.finGenerateRedVerifyRecord(param, billEntityKey);
	}
	
	@Override
	public void redVerifyRecordRollBack(Map<String, Object> rollBackMap) {

		this.verifyRecordEntity = "ap_verifyrecord";
		super.redVerifyRecordRollBack(rollBackMap);
	}
	
	@Override
	public void writtenOffVerifyRollBack(Map<String, Object> rollBackMap) {

		this.verifyRecordEntity = "ap_verifyrecord";
		super.writtenOffVerifyRollBack(rollBackMap);
	}
	
	protected void unVerify(DynamicObject[] verifyRecords, boolean isRedVerifyRecord) {
		UnVerifyParam unVerifyParam = new UnVerifyParam();
		unVerifyParam.setRedVerifyRecord(isRedVerifyRecord);
		// All records with one relation go to a single service call, and every call shares this
		// UnVerifyParam, so each group gets the same red-record flag.
		Map<String, List<DynamicObject>> verifyRecordMap = VerifyServiceHelper.classfyByRelation(verifyRecords);
		for(Map.Entry<String, List<DynamicObject>> entry: verifyRecordMap.entrySet()) {
			AbstractVerifyTemplate verifyTemplate = VerifyServiceFactory.getService(entry.getKey());
			verifyTemplate.unVerify(entry.getValue().toArray(new DynamicObject[0]), unVerifyParam);
		}
	}
	
	protected void autoVerifyById(String billEntityKey, List<Long> mains, List<Long> assts, boolean isReuturnBill) {
		// Any other entity key matches no branch and nothing is verified; isReuturnBill is read
		// only for im_purinbill.
		if ("ap_finapbill".equals(billEntityKey)) {
			// 借方转销
			ApFinWrittenOffVerifyService verifyService = new ApFinWrittenOffVerifyService();
			verifyService.autoVerifyById(mains, assts);
		}else if ("im_purinbill".equals(billEntityKey)) {
			if(isReuturnBill) {
				//采购退货转销
				PurReturnWrittenOffVerifyService verifyService = new PurReturnWrittenOffVerifyService();
				verifyService.autoVerifyById(mains, assts);
			} else {
				//采购入库转销
				PurWrittenOffVerifyService verifyService = new PurWrittenOffVerifyService();
				verifyService.autoVerifyById(mains, assts);
			}
		} else if ("im_purreceivebill".equals(billEntityKey)) {
			//采购收货转销
			PurRecedWrittenOffVerifyService verifyService = new PurRecedWrittenOffVerifyService();
			verifyService.autoVerifyById(mains, assts);
		}
	}
}
