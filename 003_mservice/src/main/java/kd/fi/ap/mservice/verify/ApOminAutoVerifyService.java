/*
 * Automatic verification for outsourced receipts, reusing the purchase flow while supplying its
 * own services and main bills. getService returns the receipt service for direction 0 and the
 * return service for any other value. getMainObjs builds a query filter from the BOTP ids given to
 * the constructor, or else from core order numbers found on the payable rows. It then loads bills
 * of purEntity with a fixed field list, or returns null when no filter applies.
 */
package kd.fi.ap.mservice.verify;

import java.util.HashSet;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.ap.mservice.helper.VerifyServiceHelper;
import kd.fi.arapcommon.service.AbstractVerifyTemplate;
import kd.fi.arapcommon.vo.SettleSchemeVO;

/**
 * @Description 委外入库单自动核销类
 * 
 */
public class ApOminAutoVerifyService extends ApPurAutoVerifyService {

	public ApOminAutoVerifyService() {
		super();
	}

	/**
	 * Sets the inherited fields directly; getMainObjs reads purEntity and botpIds from them.
	 */
	public ApOminAutoVerifyService(String purEntity, Set<Long> botpIds) {
		this.purEntity = purEntity;
		this.botpIds = botpIds;
	}

	@Override
	protected AbstractVerifyTemplate getService(int direction) {
		if (0 == direction) {
			return new ApOminVerifyService();
		} else {
			return new ApOminreturnVerifyService();
		}
	}

	@Override
	protected DynamicObject[] getMainObjs(DynamicObject[] objArr, SettleSchemeVO scheme) {
		// 核心单据编号及分录行号集合
		Set<String> coreBillNoSet = new HashSet<>();// 委外订单
		// Numbers and row sequences go into separate sets, so the filter matches any pairing: rows
		// A/1 and B/2 also match A/2 and B/1.
		Set<Long> coreBillEntrySeqSet = new HashSet<>();
		for (DynamicObject obj : objArr) {
			DynamicObjectCollection entries = obj.getDynamicObjectCollection("detailentry");
			for (DynamicObject entry : entries) {
				String coreBillno = entry.getString("corebillno");
				String coreBilltype = entry.getString("corebilltype");
				// Only rows whose core bill type is pm_om_purorderbill and whose number is not
				// empty contribute.
				if (!ObjectUtils.isEmpty(coreBillno) && "pm_om_purorderbill".equals(coreBilltype)) {
					coreBillNoSet.add(coreBillno);
					coreBillEntrySeqSet.add(entry.getLong("corebillentryseq"));
				}
			}
		}
		/**
		 * 根据单据编号、分录行号过滤
		 */
		QFilter filter = null;
		// Explicit BOTP ids take priority over core-bill matching and mark the scheme as
		// BOTP-only.
		if (!ObjectUtils.isEmpty(botpIds)) {
			filter = new QFilter("id", "in", botpIds);
			scheme.setOnlyByBotp(true);
		} else {
			String omInbillkey = VerifyServiceHelper.getOmInBillKey();
			// Core-bill matching needs purEntity to equal the configured in-bill key and both sets
			// to be non-empty; otherwise the filter stays null.
			if (omInbillkey.equals(purEntity) && coreBillNoSet.size() > 0 && coreBillEntrySeqSet.size() > 0) {
				// 使用对应分录的核心单据，查询物料对应的业务
				QFilter coreBillFilter = new QFilter("billentry.mainbillnumber", "in", coreBillNoSet);
				coreBillFilter.and("billentry.mainbillentryseq", "in", coreBillEntrySeqSet);
				coreBillFilter.and("billstatus", "=", "C");// 已审核
				filter = coreBillFilter;
				scheme.setOnlyByCoreBill(true);
			}
		}

		if (filter != null) {
			String selector = "id,org,invscheme.transceivertype,billno,settlecurrency,currency,exchangerate,billtype,biztime,supplier,billentry.actualprice,billentry.actualtaxprice,"
					+ "billentry.id,billentry.material,billentry.qty,billentry.amount,billentry.ispresent,billentry.mainbillnumber,billentry.unverifyqty,"
					+ "billentry.unit,billentry.baseunit,billentry.entrysettleorg,billentry.mainbillentryseq,billentry.mversion,billentry.material.masterid.modelnum,billentry.auxpty,"
					+ "billentry.configuredcode,billentry.tracknumber";
			DynamicObject[] mainBills = BusinessDataServiceHelper.load(purEntity, selector, new QFilter[] { filter });
			return mainBills;
		}
		// Null means no filter could be built, so callers must handle a null result.
		return null;
	}
}
