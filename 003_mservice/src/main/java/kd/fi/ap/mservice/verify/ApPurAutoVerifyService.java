/*
 * Runs automatic verification between main bills of the entity held in purEntity and payable bills
 * in ap_finapbill, and reverses it. Starting from payable bills, it finds the main bills either by
 * the BOTP ids it was built with or by the core bill number and entry sequence on the payable
 * entries. When given both id sets, it loads both sides directly. Either way, the main bills are
 * split by the business direction of their transceiver type, and the inbound and return templates
 * are run in turn. Reversal gathers the verify records of the given bills inside one transaction,
 * groups them by verify relation and unverifies each group, rolling everything back on any error.
 */
package kd.fi.ap.mservice.verify;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.exception.KDBizException;
import kd.bos.log.api.AppLogInfo;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.log.LogServiceHelper;
import kd.fi.ap.helper.SystemParameterHelper;
import kd.fi.ap.helper.ViewverHelper;
import kd.fi.ap.mservice.IAutoVerifyService;
import kd.fi.ap.mservice.helper.VerifyServiceHelper;
import kd.fi.arapcommon.enums.VerifyModeEnum;
import kd.fi.arapcommon.service.AbstractVerifyTemplate;
import kd.fi.arapcommon.service.helper.CommonVerifyServiceHelper;
import kd.fi.arapcommon.vo.SettleSchemeVO;

/**
 * 采购应付自动核销
 */
public class ApPurAutoVerifyService implements IAutoVerifyService {

	private static final Log logger = LogFactory.getLog(ApPurAutoVerifyService.class);

	/**
	 * These are compared with bd_transceivertype.bizdirection. Only 0 counts as inbound; any other
	 * value goes to the return template.
	 */
	protected static final int BIZDIRECTION_IN = 0; // 进
	protected static final int BIZDIRECTION_OUT = 1; // 出

	protected static final String MAIN_PURINBILL = "im_purinbill";
	/**
	 * The main entity to load; left null by the no-arg constructor. When it equals
	 * im_purreceivebill, core-bill matching is skipped.
	 */
	protected String purEntity;
	/**
	 * When non-empty, this set decides the main bills outright, and core-bill matching is not
	 * tried.
	 */
	protected Set<Long> botpIds;

	public ApPurAutoVerifyService() {

	}

	public ApPurAutoVerifyService(String purEntity, Set<Long> botpIds) {
		this.purEntity = purEntity;
		this.botpIds = botpIds;
	}

	/**
	 * One scheme is created per call. getMainObjs may set its onlyByBotp or onlyByCoreBill flag
	 * before it reaches the shared verify step. With isMain true, getAsstObjs returns null here,
	 * so nothing is verified unless a subclass overrides it.
	 */
	@Override
	public void autoVerify(DynamicObject[] objArr, boolean isMain) throws KDBizException {
		SettleSchemeVO scheme = new SettleSchemeVO();

		DynamicObject[] mains, assts;
		if (isMain) {
			mains = objArr;
			assts = getAsstObjs(objArr, scheme);
		} else {
			assts = objArr;
			mains = getMainObjs(objArr, scheme);
		}

		autoVerify(mains, assts, scheme);
	}

	/**
	 * Returns without work if either id set or the scheme is empty. Main bills are loaded only
	 * where billentry.logisticsbill is false, using getMainSelector's fields.
	 */
	@Override
	public void autoVerify(Set<Long> mainIds, Set<Long> asstIds, SettleSchemeVO scheme) {
		if (ObjectUtils.isEmpty(mainIds) || ObjectUtils.isEmpty(asstIds) || ObjectUtils.isEmpty(scheme)) {
			logger.info("ApPurAutoVerifyService autoVerify param is null;return;");
			return;
		}

		// mains
		DynamicObject[] mains = BusinessDataServiceHelper.load(purEntity, getMainSelector(),
				new QFilter[] { new QFilter("id", "in", mainIds),
						new QFilter("billentry.logisticsbill", "=", Boolean.FALSE) });

		// assts
		DynamicObject[] assts = BusinessDataServiceHelper.load("ap_finapbill", getAsstSelector(),
				new QFilter[] { new QFilter("id", "in", asstIds) });

		autoVerify(mains, assts, scheme);
	}

	/**
	 * A scheme marked only-by-core-bill is verified only when system parameter ap_020 is true for
	 * the org of the first payable bill. Otherwise the call logs and stops without verifying.
	 */
	private void autoVerify(DynamicObject[] mains, DynamicObject[] assts, SettleSchemeVO scheme) {
		if (mains == null || assts == null || mains.length <= 0 || assts.length <= 0) {
			return;
		}

		// 按业务类型分组进行核销
		if (scheme.isOnlyByCoreBill()
				&& !SystemParameterHelper.getParameterBoolean((long) assts[0].getLong("org.id"), "ap_020")) {
			logger.info("ApPurAutoVerifyService not support verify by core bill.");
			return;
		}

		List<DynamicObject> inBills = new ArrayList<DynamicObject>();
		List<DynamicObject> outBills = new ArrayList<DynamicObject>();
		for (DynamicObject main : mains) {
			// 根据收发类别判断业务方向
			DynamicObject transType = main.getDynamicObject("invscheme.transceivertype");
			// The referenced transceiver type is reloaded from cache by its primary key to read
			// bizdirection for this bill.
			transType = BusinessDataServiceHelper.loadSingleFromCache(transType.getPkValue(), "bd_transceivertype");
			int direction = transType.getInt("bizdirection");
			if (BIZDIRECTION_IN == direction) {
				inBills.add(main);
			} else {
				outBills.add(main);
			}
		}

		// in核销
		if (inBills.size() > 0) {
			// The inbound group is verified before the return group. Both calls receive the full
			// payable array and the same scheme object.
			getService(BIZDIRECTION_IN).verify(inBills.toArray(new DynamicObject[0]), assts, scheme,
					VerifyModeEnum.AUTO.getValue());
		}

		// out核销
		if (outBills.size() > 0) {
			getService(BIZDIRECTION_OUT).verify(outBills.toArray(new DynamicObject[0]), assts, scheme,
					VerifyModeEnum.AUTO.getValue());
		}
	}

	/**
	 * A new template instance is built on each call: ApPurinVerifyService for 0,
	 * ApPurreturnVerifyService otherwise.
	 */
	protected AbstractVerifyTemplate getService(int direction) {
		if (BIZDIRECTION_IN == direction) {
			return new ApPurinVerifyService();
		}
		return new ApPurreturnVerifyService();
	}

	/**
	 * Only payable entries with a non-empty corebillno contribute a number and a sequence. Returns
	 * null when neither BOTP ids nor usable core-bill values exist, which makes the caller stop.
	 */
	protected DynamicObject[] getMainObjs(DynamicObject[] objArr, SettleSchemeVO scheme) {
		Set<String> coreBillNoSet = new HashSet<>();
		Set<Long> coreBillEntrySeqSet = new HashSet<>();
		for (DynamicObject obj : objArr) {
			DynamicObjectCollection entries = obj.getDynamicObjectCollection("detailentry");
			for (DynamicObject entry : entries) {
				String coreBillno = entry.getString("corebillno");
				if (!ObjectUtils.isEmpty(coreBillno)) {
					coreBillNoSet.add(coreBillno);
					coreBillEntrySeqSet.add(entry.getLong("corebillentryseq"));
				}
			}
		}

		QFilter filter = null;
		if (!ObjectUtils.isEmpty(botpIds)) {
			filter = new QFilter("id", "in", botpIds);
			filter.and(new QFilter("billentry.logisticsbill", "=", Boolean.FALSE));
			scheme.setOnlyByBotp(true);
		} else if (!"im_purreceivebill".equals(purEntity) && coreBillNoSet.size() > 0 && coreBillEntrySeqSet.size() > 0) {
			QFilter coreBillFilter = new QFilter("billentry.mainbillnumber", "in", coreBillNoSet);
			coreBillFilter.and(new QFilter("billentry.mainbillentryseq", "in", coreBillEntrySeqSet));
			coreBillFilter.and(new QFilter("billstatus", "=", "C"));
			filter = coreBillFilter;
			filter.and(new QFilter("billentry.logisticsbill", "=", Boolean.FALSE));
			// This flag later triggers the ap_020 check in the private autoVerify.
			scheme.setOnlyByCoreBill(true);
		}
		if (filter != null) {
			String selector = "id,org,invscheme.transceivertype,"
					+ "billno,settlecurrency,currency,quotation,exchangerate,billtype,biztime,supplier,"
					+ "billentry.actualprice,billentry.actualtaxprice,billentry.id,"
					+ "billentry.material,billentry.qty,billentry.amount,billentry.ispresent,"
					+ "billentry.mainbillnumber,billentry.baseqty,billentry.unverifyqty,"
					+ "billentry.unit,billentry.baseunit,billentry.entrysettleorg,billentry.mainbillentryseq,"
					+ "billentry.mversion,billentry.material.masterid.modelnum,billentry.auxpty,"
					+ "billentry.configuredcode,billentry.tracknumber,billentry.invoicesupplier";
			DynamicObject[] mainBills = BusinessDataServiceHelper.load(purEntity, selector, new QFilter[] { filter });
			return mainBills;
		}

		return null;
	}

	protected DynamicObject[] getAsstObjs(DynamicObject[] objArr, SettleSchemeVO scheme) {
		return null;
	}

	/**
	 * The main-side entity is fixed to im_purinbill here, whatever purEntity holds.
	 */
	@Override
	public void unAutoVerify(Object[] pks, boolean isMain) throws KDBizException {
		String entityName = isMain ? "im_purinbill" : "ap_finapbill";

		unAutoVerifyByEntity(pks, entityName);
	}

	@Override
	public void unAutoVerifyByEntity(Object[] pks, String entityName) throws KDBizException {
		// TX.required gives the whole unverify a single transaction. Any Throwable marks it for
		// rollback, logs its message against ap_verifyrecord and is rethrown.
		try (TXHandle tx = TX.required("unAutoVerify")) {
			try {
				AppLogInfo appLogInfo = new AppLogInfo();
				appLogInfo.setBizAppID("+HKZHSKFXOX");
				appLogInfo.setBizObjID("ap_verifyrecord");
				appLogInfo.setOpName("unAutoVerify");

				Set<Long> verifyRecordPKs = ViewverHelper.getBillVerifyRecordPKs(pks, entityName);
				if (verifyRecordPKs.isEmpty()) {
					appLogInfo.setOpDescription("no records need to unverify ");
					return;
				}
				// Stops without changes when the helper does not report the records as fi verify
				// records.
				if (!CommonVerifyServiceHelper.isFiVerifyRecord(verifyRecordPKs, false)) {
					appLogInfo.setOpDescription("not fi verify");
					return;
				}
				DynamicObject[] results = getVerifyRecords(new QFilter("id", "in", verifyRecordPKs),
						"ap_verifyrecord");
				// The log entry names only the first passed key, however many keys were given.
				appLogInfo.setOpDescription(results.length + " records need to unverify " + pks[0]);
				LogServiceHelper.addLog(appLogInfo);
				// 分别取消核销
				Map<String, List<DynamicObject>> map = VerifyServiceHelper.classfyByRelation(results);

				// Each verify relation key gets its own template from VerifyServiceFactory and
				// unverifies only its own records. A failure in any group rolls back all of them.
				for (Map.Entry<String, List<DynamicObject>> entry : map.entrySet()) {
					AbstractVerifyTemplate service = VerifyServiceFactory.getService(entry.getKey());
					DynamicObject[] verifyRecords = entry.getValue().toArray(new DynamicObject[0]);
					service.unVerify(verifyRecords);
				}
			} catch (Throwable e) {
				tx.markRollback();
				AppLogInfo appLogInfo = new AppLogInfo();
				appLogInfo.setBizAppID("+HKZHSKFXOX");
				appLogInfo.setBizObjID("ap_verifyrecord");
				appLogInfo.setOpName("unAutoVerify");
				appLogInfo.setOpDescription(e.getMessage());
				LogServiceHelper.addLog(appLogInfo);
				throw e;
			}
		}
	}

	/**
	 * Loads both sides of each verify record: the main-bill fields, and the e_-prefixed fields for
	 * the payable bill.
	 */
	private DynamicObject[] getVerifyRecords(QFilter filter, String entity) {
		DynamicObject[] results = BusinessDataServiceHelper.load(entity,
				"org,billid,billno,billtype,billentryid,qty,measureunit,verifyqty,verifybaseqty,"
						+ "payableamount,verifyamount,verifytype,verifyrelation,e_billtype,e_qty,e_measureunit,e_verifyqty,"
						+ "e_verifybaseqty,e_payableamount,e_verifyamount,e_billid,e_billno,e_billentryid,"
						+ "currency,e_currency,e_verifytaxamount,verifytaxamount",
				filter.toArray());
		return results;
	}

	/**
	 * 原采购入库单查询列表
	 */
	protected String getMainSelector() {
		// Used when main bills are loaded by id. It carries the same fields as the selector in
		// getMainObjs, and a subclass can widen it.
		return "id,org,invscheme.transceivertype," + "billno,settlecurrency,currency,quotation,exchangerate,billtype,biztime,supplier,"
				+ "billentry.actualprice,billentry.actualtaxprice,billentry.id,"
				+ "billentry.material,billentry.qty,billentry.amount,billentry.ispresent,"
				+ "billentry.mainbillnumber,billentry.unverifyqty,billentry.unit,billentry.baseunit,"
				+ "billentry.entrysettleorg,billentry.mainbillentryseq,billentry.baseqty,"
				+ "billentry.mversion,billentry.material.masterid.modelnum,billentry.auxpty,"
				+ "billentry.configuredcode,billentry.tracknumber,billentry.invoicesupplier";
	}

	/**
	 * 原应付单查询列表
	 */
	protected String getAsstSelector() {
		// Used when payable bills are loaded by id. It includes corebillno and corebillentryseq,
		// which getMainObjs reads from the detail entries.
		return "id,billno,bizdate,currency,basecurrency,asstacttype,asstact,quotation,exchangerate,e_pricetaxtotal,material,actprice,"
				+ "corebillno,corebillentryseq,measureunit,e_baseunit,e_materialversion,spectype,e_baseunitqty,"
				+ "e_assistantattr,configuredcode,tracknumber,e_unitconvertrate,quantity,verifyquantity,"
				+ "actpricetax,unverifyquantity,verifyamount,e_unverifyamount,e_sourcebillentryid,ispresent,e_isallverify,org";
	}
}
