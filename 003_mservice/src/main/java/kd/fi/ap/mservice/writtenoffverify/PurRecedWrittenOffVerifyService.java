/*
 * Automatically verifies purchase receipt bills against each other under the purchase-received
 * written-off relation. autoVerifyById loads both sides first. Then, inside one required
 * transaction, it locks the bill ids, builds a scheme limited to BOTP links and runs the inherited
 * verify in automatic mode, rolling back on any error.
 */
package kd.fi.ap.mservice.writtenoffverify;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.ap.mservice.helper.VerifyServiceHelper;
import kd.fi.ap.mservice.verify.PurSelfVerifyService;
import kd.fi.arapcommon.enums.VerifyModeEnum;
import kd.fi.arapcommon.enums.VerifyRelationEnum;
import kd.fi.arapcommon.service.helper.CommonVerifyServiceHelper;
import kd.fi.arapcommon.vo.SettleSchemeVO;

/**
 * 采购收货单转销
 */
public class PurRecedWrittenOffVerifyService extends PurSelfVerifyService {
	@Override
	protected String getSettleRelation() {
		return VerifyRelationEnum.PURRECEDWRITTENOFF.getValue();
	}
	
	@Override
	public void autoVerifyById(List<Long> mainIds, List<Long> asstIds) {
		// Null id lists become empty lists so the in filters and the HashSet copies used for
		// locking get non-null input.
		if (mainIds == null) {
			mainIds = new ArrayList<>(1);
		}
		if (asstIds == null) {
			asstIds = new ArrayList<>(1);
		}
		// Bills are loaded only when they match the billentry.logisticsbill = false filter, so ids
		// without a match drop out of the verify arrays.
		DynamicObject[] mainBills = BusinessDataServiceHelper.load("im_purreceivebill",
				VerifyServiceHelper.getPurSelector(),
				new QFilter[] { new QFilter("id", "in", mainIds), new QFilter("billentry.logisticsbill", "=", Boolean.FALSE) });
		DynamicObject[] asstBills = BusinessDataServiceHelper.load("im_purreceivebill",
				VerifyServiceHelper.getPurSelector(),
				new QFilter[] { new QFilter("id", "in", asstIds), new QFilter("billentry.logisticsbill", "=", Boolean.FALSE) });
		try (TXHandle tx = TX.required("purreceive-autoVerifyById")) {
		  try {
			// 按照单据加锁
			CommonVerifyServiceHelper.verifyAddMutexCtrlInTX(new HashSet<>(mainIds), "im_purreceivebill", new HashSet<>(asstIds),
					"im_purreceivebill", false);
			SettleSchemeVO scheme = new SettleSchemeVO();
			scheme.setOnlyByBotp(true);
			// Logs the first primary key of each side or an empty string; for example, main pk 100
			// with no assistant bills logs "100 ".
			addLogInfo((mainBills.length > 0 ? mainBills[0].getPkValue() : "")+" "+ (asstBills.length > 0 ? asstBills[0].getPkValue() : ""));
			this.verify(mainBills, asstBills, scheme, VerifyModeEnum.AUTO.getValue());
		  } catch (Throwable e) {
			// Any Throwable marks the transaction for rollback before rethrowing, so partial
			// verify writes are not committed.
			tx.markRollback();
			throw e;
		  }
		}
		
	}

}
