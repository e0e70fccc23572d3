/*
 * Blocks un-auditing a written-off payable whose source bill was verified under more than one
 * distinct verify relation. It gathers the written-off bills with their source ids and orgs. It
 * then queries verify records where a source bill is the main bill, and again where it is an entry
 * bill, and merges the relations found for each bill id. Each written-off bill whose source has
 * two or more relations gets an error.
 */
package kd.fi.ap.validator;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class WrittenOffBillUnAuditValidator extends AbstractValidator {
	@Override
	public void validate() {
		ExtendedDataEntity[] datas = this.getDataEntities();

		List<ExtendedDataEntity> writtenOffBills = new ArrayList<>(datas.length);
		Set<Long> srcBillIds = new HashSet<>(datas.length);
		Set<Long> orgIds = new HashSet<>(datas.length);
		for (ExtendedDataEntity data : datas) {
			DynamicObject finApBill = data.getDataEntity();
			// Bills that are not written off take no part and never get an error.
			if (finApBill.getBoolean("iswrittenoff")) {
				writtenOffBills.add(data);
				srcBillIds.add(finApBill.getLong("sourcebillid"));
				orgIds.add(finApBill.getLong("org.id"));
			}
		}
		// When no bill in the batch is written off, no query is run.
		if (ObjectUtils.isEmpty(writtenOffBills)) {
			return;
		}
		// 查询相关核销记录
		QFilter filterByMain = new QFilter("org", "in", orgIds);
		filterByMain.and(new QFilter("billid", "in", srcBillIds));
		DynamicObjectCollection verifyRecordsByMain = QueryServiceHelper.query("ap_verifyrecord",
				"verifyrelation,billid", filterByMain.toArray());
		QFilter filterByAsst = new QFilter("org", "in", orgIds);
		// The second query finds records where the source bill appears on an entry line rather
		// than as the main bill.
		filterByAsst.and(new QFilter("entry.e_billid", "in", srcBillIds));
		DynamicObjectCollection verifyRecordsByAsst = QueryServiceHelper.query("ap_verifyrecord",
				"verifyrelation,entry.e_billid", filterByAsst.toArray());
		// When neither query finds anything, no bill can fail.
		if (ObjectUtils.isEmpty(verifyRecordsByMain) && ObjectUtils.isEmpty(verifyRecordsByAsst)) {
			return;
		}
		Map<Long, Set<String>> verifyRelationMap = new HashMap<>();
		// Both loops feed one set for each bill id, so repeated relations collapse. For example,
		// relations X, X give size 1 and the bill passes, while X and Y give size 2 and the bill
		// is blocked.
		for (DynamicObject verifyRecord : verifyRecordsByMain) {
			long billId = verifyRecord.getLong("billid");
			Set<String> verifyRelations = verifyRelationMap.get(billId);
			if (ObjectUtils.isEmpty(verifyRelations)) {
				verifyRelations = new HashSet<>();
			}
			verifyRelations.add(verifyRecord.getString("verifyrelation"));
			verifyRelationMap.put(billId, verifyRelations);
		}
		for (DynamicObject verifyRecord : verifyRecordsByAsst) {
			long billId = verifyRecord.getLong("entry.e_billid");
			Set<String> verifyRelations = verifyRelationMap.get(billId);
			if (ObjectUtils.isEmpty(verifyRelations)) {
				verifyRelations = new HashSet<>();
			}
			verifyRelations.add(verifyRecord.getString("verifyrelation"));
			verifyRelationMap.put(billId, verifyRelations);
		}
		for (ExtendedDataEntity writtenOffBill : writtenOffBills) {
			DynamicObject bill = writtenOffBill.getDataEntity();
			Set<String> verifyRelation = verifyRelationMap.get(bill.getLong("sourcebillid"));
			// A source bill with no verify records, or with only one relation, passes.
			if (!ObjectUtils.isEmpty(verifyRelation) && verifyRelation.size() > 1) {
				this.addErrorMessage(writtenOffBill, ResManager.loadKDString("参与核销单据的冲销单不允许反审核。",
						"WrittenOffBillUnAuditValidator_0", "fi-ap-opplugin", bill.getString("billno")));
			}
		}
	}
}
