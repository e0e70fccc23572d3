/*
 * Turns payable bill detail rows into verification candidates, runs the matching through
 * VerifyServiceHelper, then saves the resulting verify records and writes the settled amounts and
 * quantities back to the payable bills. getAsstListVO builds the candidate list and doVerify
 * chooses full or partial matching. afterVerify stamps the settle relation on each record, saves
 * the records, then calls disposeAsstBill and then disposeMainBill, and may trigger cost
 * calculation. The SettleSchemeVO passed along is shared state: its settle flag, red-record flag
 * and record ids are set here and read by the later steps.
 */
package kd.fi.ap.mservice.verify;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.ap.mservice.helper.VerifyServiceHelper;
import kd.fi.arapcommon.enums.VerifyRelationEnum;
import kd.fi.arapcommon.service.AbstractVerifyTemplate;
import kd.fi.arapcommon.service.helper.FinApBillHandleHelper;
import kd.fi.arapcommon.service.helper.OpLogServiceHelper;
import kd.fi.arapcommon.vo.BillVerifyVO;
import kd.fi.arapcommon.vo.SettleSchemeVO;
import kd.fi.arapcommon.vo.VerifyRecordEntryVO;
import kd.fi.arapcommon.vo.VerifyRecordVO;

/**
 * @Description 抽象应付核销实现类
 * 
 */
public abstract class AbstractApVerifyService extends AbstractVerifyTemplate {

	/**
	 * Builds one VO per detail row, copying header values such as id, org, currency, counterparty,
	 * rate and precisions onto every row's VO. Rows whose unverified quantity is exactly zero are
	 * skipped, while negative quantities pass because only a non-zero test is made. The bill type
	 * is always set to ap_finapbill.
	 */
	protected List<BillVerifyVO> getAsstListVO(DynamicObject[] assts) {
		List<BillVerifyVO> asstList = new ArrayList<>();
		for (DynamicObject asst : assts) {
			DynamicObjectCollection asstEntrys = asst.getDynamicObjectCollection("detailentry");
			for (DynamicObject asstEntry : asstEntrys) {
				BigDecimal unVerifyQty = asstEntry.getBigDecimal("unverifyquantity");
				// 未核销数量为0的分录不拉到应付单分录
				if (unVerifyQty.compareTo(BigDecimal.ZERO) != 0) {
					BillVerifyVO vo = new BillVerifyVO();
					vo.setId(asst.getLong("id"));
					vo.setOrgId(asst.getLong("org.id"));
					vo.setBillNo(asst.getString("billno"));
					vo.setBillType("ap_finapbill");
					vo.setBizdate(asst.getDate("bizdate"));
					long entryId = asstEntry.getLong("id");
					vo.setEntryId(entryId);
					vo.setCurrencyId(asst.getLong("currency.id"));
					vo.setEntryPayableAmt(asstEntry.getBigDecimal("e_pricetaxtotal"));
					vo.setAsstActType(asst.getString("asstacttype"));
					vo.setAsstActId(asst.getLong("asstact.id"));
					vo.setEntryCoreBillNum(asstEntry.getString("corebillno"));
					vo.setEntryCoreBillseq(asstEntry.getString("corebillentryseq"));
					vo.setEntrySettledAmt(asstEntry.getBigDecimal("verifyamount"));
					vo.setEntryUnSettleAmt(asstEntry.getBigDecimal("e_unverifyamount"));
					vo.setEntryMaterialId(asstEntry.getLong("material.id"));
					vo.setEntryMeasureUnitId(asstEntry.getLong("measureunit.id"));
					vo.setEntryMeasureUnit(asstEntry.getDynamicObject("measureunit"));
					vo.setEntryQty(asstEntry.getBigDecimal("quantity"));
					vo.setBaseUnitQty(asstEntry.getBigDecimal("e_baseunitqty"));
					vo.setEntrySettledQty(asstEntry.getBigDecimal("verifyquantity"));
					vo.setEntryUnSettleQty(asstEntry.getBigDecimal("unverifyquantity"));
					vo.setUnitCoefficient(asstEntry.getBigDecimal("e_unitconvertrate"));
					vo.setEntryBaseUnitId(asstEntry.getLong("e_baseunit.id"));
					vo.setEntryBaseUnit(asstEntry.getDynamicObject("e_baseunit"));
					vo.setEntrySouBillId(asstEntry.getLong("e_sourcebillentryid"));
					vo.setPresent(asstEntry.getBoolean("ispresent"));
					vo.setPrice(asstEntry.getBigDecimal("actprice"));
					vo.setBaseCurrencyId(asst.getLong("basecurrency.id"));
					vo.setQuotation(asst.getString("quotation"));
					vo.setExchangeRate(asst.getBigDecimal("exchangerate"));
					vo.setPriceTax(asstEntry.getBigDecimal("actpricetax"));
					vo.setPrecision(asst.getInt("currency.amtprecision"));
					vo.setBasePrecision(asst.getInt("basecurrency.amtprecision"));
					vo.setAllVerify(asstEntry.getBoolean("e_isallverify"));
					vo.setEntryEntityName(asstEntry.getDataEntityType().getName());
					vo.setEntryMaterialVersion(asstEntry.getLong("e_materialversion.id"));
					// Null spec type and auxiliary attribute are stored as empty strings, so these
					// two VO fields are never null.
					vo.setEntryMaterialSpecType(
							asstEntry.getString("spectype") != null ? asstEntry.getString("spectype") : "");
					vo.setEntryMaterialAuxProp(
							asstEntry.getString("e_assistantattr") != null ? asstEntry.getString("e_assistantattr")
									: "");
					vo.setEntryMaterialConfigNumber(asstEntry.getLong("configuredcode.id"));
					vo.setEntryMaterialTrackNumber(asstEntry.getLong("tracknumber.id"));
					asstList.add(vo);
				}
			}
		}
		return asstList;
	}

	/**
	 * The settle flag is set to true before dispatching; disposeAsstBill later reads it to choose
	 * between the verify and reverse-verify arithmetic.
	 */
	protected List<VerifyRecordVO> doVerify(List<BillVerifyVO> mainList, List<BillVerifyVO> asstList,
			SettleSchemeVO scheme, String settleType) {
		scheme.setSettle(true);
		if (scheme.isAllVerify()) {
			return VerifyServiceHelper.allVerify(mainList, asstList, scheme, settleType);
		} else {
			return VerifyServiceHelper.verify(mainList, asstList, scheme, settleType);
		}
	}

	protected void afterVerify(List<VerifyRecordVO> resultList, SettleSchemeVO scheme) {
		// Does nothing on a null or empty result list.
		if (resultList != null && resultList.size() > 0) {
			String settleRelation = getSettleRelation();
			// 将是否执行冲销赋值给核销方案
			if (VerifyRelationEnum.PURWRITTENOFF.getValue().equals(settleRelation) || VerifyRelationEnum.PURRETURNWRITTENOFF.getValue().equals(settleRelation) || VerifyRelationEnum.PURRECEDWRITTENOFF.getValue().equals(settleRelation)) {
				// Red records are requested only for the three written-off relations; every other
				// relation clears the flag.
				scheme.setRedVerifyRecord(true);
			}else {
				scheme.setRedVerifyRecord(false);
			}
			// The relation must be set on each record before conversion, so that the saved records
			// carry it.
			for (VerifyRecordVO result : resultList) {
				result.setSettleRela(settleRelation);
			}
			DynamicObject[] resultArr = VerifyServiceHelper.converVO2Dyn(resultList);
			// Stays null when conversion yields no objects; the scheme then gets null record ids
			// and cost calculation is skipped.
			List<Object> pks = null;
			if (resultArr != null && resultArr.length > 0) {
				pks = VerifyServiceHelper.saveVerifyRecord(resultArr);
				logger.info("---核销记录保存成功---");
			}
			List<VerifyRecordEntryVO> entryList = new ArrayList<>();
			for (VerifyRecordVO result : resultList) {
				entryList.addAll(result.getVrEntrys());
			}
			// Record ids are put on the scheme before the write-back calls, so both write-back
			// steps can read them.
			scheme.setRecordPks(pks);
			// 反写原始单据
			disposeAsstBill(entryList, scheme);
			// 反写主单据
			disposeMainBill(resultList, scheme);
			// Cost calculation runs only when records were saved and the relation is neither
			// APPURRECED nor one of the relations from getUninvokeCalRelations.
			if (pks != null && pks.size() > 0 && !(VerifyRelationEnum.APPURRECED.getValue().equals(settleRelation))
					&& !getUninvokeCalRelations().contains(settleRelation)) {
				// 排除无需调用计算的核销关系
				VerifyServiceHelper.verifyInvokeCal(pks);
			}
		}
	}

	/**
	 * Builds a new list on each call; the three outsourced-receipt relations are added only when
	 * the configured in-bill key equals im_mdc_omcmplinbill.
	 */
	private List<String> getUninvokeCalRelations() {
		List<String> relations = new LinkedList<>();
		relations.add(VerifyRelationEnum.APFINSELF.getValue());
		relations.add(VerifyRelationEnum.FINAPWRITTENOFF.getValue());
		if ("im_mdc_omcmplinbill".equals(VerifyServiceHelper.getOmInBillKey())) {
			relations.add(VerifyRelationEnum.APOMIN.getValue());
			relations.add(VerifyRelationEnum.APOMINRETURN.getValue());
			relations.add(VerifyRelationEnum.OMINSELF.getValue());
		}
		return relations;
	}

	protected VerifyRecordVO converDyn2VO(DynamicObject result) {
		return VerifyServiceHelper.converDyn2VO(result);
	}

	/**
	 * 反写原始单据
	 * 
	 * @param entryList
	 */
	protected void disposeAsstBill(List<VerifyRecordEntryVO> entryList, SettleSchemeVO scheme) {
		// Several record entries can point at the same bill; the set removes duplicates so each
		// bill is loaded once.
		Set<Long> billIdSet = new HashSet<>(entryList.size());
		for (VerifyRecordEntryVO entryVo : entryList) {
			billIdSet.add(entryVo.getBillId());
		}
		DynamicObject[] apBills = BusinessDataServiceHelper.load("ap_finapbill",
				"id,billno,verifystatus,unverifyamount,exchangerate,amount,detailentry.id,detailentry.e_amount,detailentry.verifyamount,"
						+ "detailentry.e_unverifyamount,detailentry.verifyquantity,detailentry.unverifyquantity,detailentry.corebilltype,"
						+ "detailentry.corebillno,detailentry.corebillid,detailentry.corebillentryseq,detailentry.corebillentryid,"
						+ "detailentry.e_conbillentity,detailentry.e_conbillnumber,detailentry.e_conbillrownum,detailentry.e_conbillid,detailentry.e_conbillentryid",
				new QFilter[] { new QFilter("id", "in", billIdSet) });
		// Bills and their rows are indexed by id so that each record entry finds its rows without
		// another query; rows from all bills share one map keyed by row id.
		Map<Long, DynamicObject> billMap = new HashMap<>(apBills.length);
		Map<Long, DynamicObject> billEntryMap = new HashMap<>(64);
		for (DynamicObject bill : apBills) {
			billMap.put(bill.getLong("id"), bill);
			DynamicObjectCollection entries = bill.getDynamicObjectCollection("detailentry");
			for (DynamicObject entry : entries) {
				billEntryMap.put(entry.getLong("id"), entry);
			}
		}
		apBills = null;
		boolean isSettle = scheme.isSettle();
		for (VerifyRecordEntryVO entryVO : entryList) {
			// 执行反写其源头单据的本次结算
			long billId = entryVO.getBillId();
			long billEntryId = entryVO.getBillEntryId();
			// 结算金额取entryVO中的值，记录单的结算金额为每行计算后加总的所以
			BigDecimal settleAmt = entryVO.getSettleAmt();
			// 反核销时应付单的业务字段加上该笔核销记录的核销金额
			if (!isSettle) {
				settleAmt = settleAmt.negate();
			}
			// 当前业务中只有执行源头结算
			DynamicObject bill = billMap.get(billId);
			DynamicObject asstEntry = billEntryMap.get(billEntryId);
			// Record entries whose row id is not among the loaded rows are skipped.
			if (asstEntry != null) {
				BigDecimal settleamt = entryVO.getSettleAmt();
				BigDecimal verifyQty = entryVO.getVerifyQty();
				BigDecimal unverifyamount = bill.getBigDecimal("unverifyamount");
				BigDecimal entryAmount = asstEntry.getBigDecimal("e_amount");
				BigDecimal verifyquantity = asstEntry.getBigDecimal("verifyquantity");
				BigDecimal unverifyquantity = asstEntry.getBigDecimal("unverifyquantity");
				BigDecimal verifyamount = asstEntry.getBigDecimal("verifyamount");
				BigDecimal e_unverifyamount = asstEntry.getBigDecimal("e_unverifyamount");
				// Example of a verify: a row with amount 100, verified amount 30, unverified
				// amount 70 and unverified quantity 7. Verifying 3 units for 30 gives a verified
				// amount of 60 and an unverified amount of 40. Verifying all 7 units brings the
				// quantity to zero, so the row is set to exactly 100 and 0 whatever the settle
				// amount was. The bill header's unverified amount always drops by the settle
				// amount.
				if (scheme.isSettle()) {
					verifyquantity = verifyquantity.add(verifyQty);
					unverifyquantity = unverifyquantity.subtract(verifyQty);
					if (unverifyquantity.compareTo(BigDecimal.ZERO) == 0) {
						unverifyamount = unverifyamount.subtract(settleamt);
						e_unverifyamount = BigDecimal.ZERO;
						verifyamount = entryAmount;
					} else {
						unverifyamount = unverifyamount.subtract(settleamt);
						e_unverifyamount = e_unverifyamount.subtract(settleamt);
						verifyamount = verifyamount.add(settleamt);
					}
				} else {
					// In a reverse verify, when the verified quantity returns to zero the row
					// resets to fully unverified (verified amount 0, unverified amount equal to
					// the row amount). The header amount always grows by the settle amount.
					verifyquantity = verifyquantity.subtract(verifyQty);
					unverifyquantity = unverifyquantity.add(verifyQty);
					if (verifyquantity.compareTo(BigDecimal.ZERO) == 0) {
						unverifyamount = unverifyamount.add(settleamt);
						verifyamount = BigDecimal.ZERO;
						e_unverifyamount = entryAmount;
					} else {
						unverifyamount = unverifyamount.add(settleamt);
						verifyamount = verifyamount.subtract(settleamt);
						e_unverifyamount = e_unverifyamount.add(settleamt);
					}
				}
				// 重赋值
				bill.set("unverifyamount", unverifyamount);
				asstEntry.set("verifyquantity", verifyquantity);
				asstEntry.set("unverifyquantity", unverifyquantity);
				asstEntry.set("verifyamount", verifyamount);
				asstEntry.set("e_unverifyamount", e_unverifyamount);
				// True only for a manual settle under APPURIN, APPURRECED or APPURRETURN.
				boolean flag = scheme.isManual() && scheme.isSettle()
						&& (VerifyRelationEnum.APPURIN.getValue().equals(getSettleRelation())
								|| VerifyRelationEnum.APPURRECED.getValue().equals(getSettleRelation())
								|| VerifyRelationEnum.APPURRETURN.getValue().equals(getSettleRelation()));
				// 手工核销时由于调整顺序为先生成核销记录再反填，因此此处先判断核销记录单上是否有值再决定应付单上是否需要反填上核心单据等信息
				if (flag && asstEntry.getLong("corebillid") == 0 && asstEntry.getLong("corebillentryid") == 0) {// 若当前分录核心字段没有反写过的才反写
					// 手工核销在反写核销记录单后才能找到主单信息，因此此处直接取核销记录单上的数据
					asstEntry.set("corebilltype", entryVO.getMainBillEntity());
					asstEntry.set("corebillno", entryVO.getMainBillNumber());
					asstEntry.set("corebillid", entryVO.getMainBillId());
					asstEntry.set("corebillentryseq", entryVO.getMainBillEntrySeq());
					asstEntry.set("corebillentryid", entryVO.getMainBillEntryId());
				}
				// The contract fields are handled apart from the core fields and are filled only
				// when both contract ids on the row are still zero.
				if (flag && asstEntry.getLong("e_conbillid") == 0 && asstEntry.getLong("e_conbillentryid") == 0) {// 若当前分录核心字段没有反写过的才反写
					asstEntry.set("e_conbillentity", entryVO.getConBillEntity());
					asstEntry.set("e_conbillnumber", entryVO.getConBillNumber());
					asstEntry.set("e_conbillrownum", entryVO.getConBillRowNum());
					asstEntry.set("e_conbillid", entryVO.getConBillId());
					asstEntry.set("e_conbillentryid", entryVO.getConBillEntryId());
				}
			}
		}
		// Verify status is recomputed for each bill only after all rows are applied, so it
		// reflects the net effect of the whole batch.
		if (!ObjectUtils.isEmpty(billMap)) {
			for (DynamicObject bill : billMap.values()) {
				bill.set("verifystatus", FinApBillHandleHelper.getBillVerifyStatus(bill));
			}
		}
		Collection<DynamicObject> objColl = billMap.values();
		// Saves every loaded bill, including ones with no matched row. The log entry is recorded
		// as verify or unverify according to the scheme's settle flag.
		SaveServiceHelper.save(objColl.toArray(new DynamicObject[0]));
		OpLogServiceHelper.addLog(isSettle?"verify":"unverify", scheme, objColl.toArray(new DynamicObject[0]), false);
	}

	/**
	 * Returns a fixed calculation parameter code; subclasses can override it.
	 */
	protected String getCalPara() {
		return "PURUNWRITEOFF";
	}

}
