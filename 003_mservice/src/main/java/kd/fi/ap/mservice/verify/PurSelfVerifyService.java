/*
 * Runs automatic self-verification between two groups of purchase-in bills (im_purinbill), a main
 * group and an asst group, and supplies the per-bill hooks that the inherited verification
 * template uses. autoVerifyById loads both groups, keeping only bills that pass the
 * logisticsbill=false filter. Inside one transaction it then calls the mutex control and verify,
 * using a BOTP-only settle scheme in AUTO mode. The overrides turn each entry that still has
 * unverified quantity into a BillVerifyVO, flatten the resulting verify records into dispose rows
 * for VerifyServiceHelper's two dispose calls, and tag everything with the PURSELF relation.
 * addLogInfo writes a business log for the early exits and for the start of verification.
 */
package kd.fi.ap.mservice.verify;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.log.api.AppLogInfo;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.log.LogServiceHelper;
import kd.fi.ap.mservice.helper.VerifyServiceHelper;
import kd.fi.arapcommon.enums.VerifyModeEnum;
import kd.fi.arapcommon.enums.VerifyRelationEnum;
import kd.fi.arapcommon.helper.UnitConvertHelper;
import kd.fi.arapcommon.service.helper.CommonVerifyServiceHelper;
import kd.fi.arapcommon.vo.BillVerifyVO;
import kd.fi.arapcommon.vo.SettleSchemeVO;
import kd.fi.arapcommon.vo.VerifyRecordEntryVO;
import kd.fi.arapcommon.vo.VerifyRecordVO;

/**
 * <p>
 * 采购发起的应付自核销服务
 */
public class PurSelfVerifyService extends ApPurinVerifyService {

    /**
     * Both id lists must be non-empty; otherwise the method only writes a business log and returns
     * without opening a transaction. Duplicate ids collapse when copied into the HashSets for
     * mutex control, and the 'in' filters load each bill once.
     */
    public void autoVerifyById(List<Long> mainIds, List<Long> asstIds) {
        logger.info("PurSelfVerifyService-autoVerifyById");
        if (mainIds == null || mainIds.size() == 0 || asstIds == null || asstIds.size() == 0) {
            addLogInfo("mainIds or asstIds is null");
            return;
        }
        // Main and asst bills come from the same entity with the same selector. The second filter,
        // on the entry field logisticsbill, can exclude requested ids, so the loaded arrays may be
        // shorter than the id lists.
        DynamicObject[] mainBills = BusinessDataServiceHelper.load("im_purinbill",
                VerifyServiceHelper.getPurSelector(), new QFilter[] { new QFilter("id", "in", mainIds), new QFilter("billentry.logisticsbill", "=", Boolean.FALSE) } );
        DynamicObject[] asstBills = BusinessDataServiceHelper.load("im_purinbill",
                VerifyServiceHelper.getPurSelector(), new QFilter[] { new QFilter("id", "in", asstIds), new QFilter("billentry.logisticsbill", "=", Boolean.FALSE)  } );
        // If either side loads nothing there is nothing to pair, so the call ends with a log entry
        // instead of running an empty verification.
        if (mainBills == null || asstBills == null || mainBills.length == 0|| asstBills.length == 0) {
            addLogInfo("mainBills or asstBills is logisticsbill");
            return;
        }
        // The catch below marks the transaction for rollback and rethrows any Throwable, Errors
        // included. This undoes the mutex control and any verify writes together when anything
        // fails.
        try (TXHandle tx = TX.required("PurSelf-autoVerifyById")) {
          try {
            // This is called inside the transaction and before verify, so whatever it records
            // shares the transaction's outcome.
            CommonVerifyServiceHelper.verifyAddMutexCtrlInTX(new HashSet<>(mainIds), "im_purinbill",
                    new HashSet<>(asstIds), "im_purinbill", false);
            SettleSchemeVO scheme = new SettleSchemeVO();
            scheme.setOnlyByBotp(true);//扫描botp关系
            // Only the first pk of each side is logged; for example, main ids [10, 11] and asst
            // ids [20] log '10 20'.
            addLogInfo(mainBills[0].getPkValue()+" "+asstBills[0].getPkValue());
            // The AUTO value passed here is the same value that disposeMainBill compares each
            // record's settle type with to decide needDisposeRemain.
            verify(mainBills, asstBills, scheme, VerifyModeEnum.AUTO.getValue());
          } catch (Throwable e) {
            tx.markRollback();
            throw e;
          }
        }
    }

    @Deprecated
    public void autoVerify(DynamicObject[] mains, DynamicObject[] assts) {
        logger.info("PurSelfVerifyService-autoVerify");
        if (mains == null || assts == null || mains.length == 0 || assts.length == 0) {
            addLogInfo("mains or assts is null");
            return;
        }
        List<Long> mainIds = Arrays.stream(mains).map(main -> main.getLong("id")).collect(Collectors.toList());
        List<Long> asstIds = Arrays.stream(assts).map(asst -> asst.getLong("id")).collect(Collectors.toList());
        autoVerifyById(mainIds,asstIds);
    }

	@Override
	protected List<BillVerifyVO> getMainListVO(DynamicObject[] mains) {
		List<BillVerifyVO> mainList = new ArrayList<>();
		// The cache lives for one call only and saves repeated UnitConvertHelper lookups when
		// several entries share the same material, unit and base unit.
		Map<String, BigDecimal> unitrateCache = new HashMap<>();
		for (DynamicObject main : mains) {
			BigDecimal mainAmount = BigDecimal.ZERO;
            DynamicObjectCollection mainEntrys = main.getDynamicObjectCollection("billentry");
            // The bill total is summed over every entry before filtering. For example, entries of
            // 100, 50 and 30, where the 30 entry is fully verified, still give payableAmt 180 on
            // each of the two VOs produced.
            for (DynamicObject mainEntry : mainEntrys) {
            	mainAmount = mainAmount.add(mainEntry.getBigDecimal("amount"));
            }
            for (DynamicObject mainEntry : mainEntrys) {
                // 未核销数量为0的分录跳过
                if (BigDecimal.ZERO.compareTo(mainEntry.getBigDecimal("unverifyqty")) == 0) {
                    continue;
                }
                BillVerifyVO vo = new BillVerifyVO();
                vo.setId(main.getLong("id"));
                vo.setOrgId(mainEntry.getLong("entrysettleorg.id"));
                vo.setBillNo(main.getString("billno"));
                vo.setCurrencyId(main.getLong("settlecurrency.id"));
                vo.setBillType(main.getDataEntityType().getName());
                vo.setBizdate(main.getDate("biztime"));
                vo.setPayableAmt(mainAmount);
                vo.setAsstActType("bd_supplier");
                vo.setAsstActId(main.getLong("supplier.id"));
                
                long entryId = mainEntry.getLong("id");
                vo.setEntryId(entryId);
                BigDecimal amount = mainEntry.getBigDecimal("amount");
                // 分录单据金额 
                vo.setEntryPayableAmt(amount);
                // The unsettled amount starts as the entry's full amount, the same value as the
                // entry payable amount.
                vo.setEntryUnSettleAmt(amount);
                // 分录物料
                vo.setEntryMaterialId(mainEntry.getLong("material.masterid.id"));

                // 辅助单位计算，主单位，基本单位
                String key = vo.getEntryMaterialId() + "-" + mainEntry.getLong("unit.id") + "-" + mainEntry.getLong("baseunit.id");
                BigDecimal unitrate = BigDecimal.ONE;
                BigDecimal target = unitrateCache.get(key);
                if (target != null) {
                	unitrate = target;
                } else {
                	unitrate = UnitConvertHelper.getUnitRateConv(vo.getEntryMaterialId(), mainEntry.getLong("unit.id"), mainEntry.getLong("baseunit.id"));
                	unitrateCache.put(key, unitrate);
                }
                vo.setUnitCoefficient(unitrate);

                BigDecimal qty = mainEntry.getBigDecimal("qty");
                vo.setEntryQty(qty);
                vo.setBaseUnitQty(mainEntry.getBigDecimal("baseqty"));
                // Main entries take the stored actualprice, whereas getAsstListVO derives its
                // price from amount and qty.
                vo.setPrice(mainEntry.getBigDecimal("actualprice"));

                // 分录单位：分录物资主单位，分录物资基本单位
                vo.setEntryMeasureUnitId(mainEntry.getLong("unit.id"));
                vo.setEntryMeasureUnit(mainEntry.getDynamicObject("unit"));
                vo.setEntryBaseUnitId(mainEntry.getLong("baseunit.id"));
                vo.setEntryBaseUnit(mainEntry.getDynamicObject("baseunit"));
                vo.setEntryUnSettleQty(mainEntry.getBigDecimal("unverifyqty"));
                // 赠品
                vo.setPresent(mainEntry.getBoolean("ispresent"));
                // 本位币、报价币别、汇率    
                vo.setBaseCurrencyId(main.getLong("currency.id"));
                vo.setQuotation(main.getString("quotation"));
                vo.setExchangeRate(main.getBigDecimal("exchangerate"));
                // 核心单据字段
                vo.setEntryCoreBillNum(mainEntry.getString("mainbillnumber"));
                vo.setEntryCoreBillseq(mainEntry.getString("mainbillentryseq"));
                // 含税单价、币别精度、本位币精度
                vo.setPriceTax(mainEntry.getBigDecimal("actualtaxprice"));
                vo.setPrecision(main.getInt("settlecurrency.amtprecision"));
                vo.setBasePrecision(main.getInt("currency.amtprecision"));

                vo.setEntryEntityName(mainEntry.getDataEntityType().getName());
                vo.setEntryMaterialVersion(mainEntry.getLong("mversion.id"));
                // A null model number or aux property becomes an empty string, so the VO never
                // holds null for these two strings.
                vo.setEntryMaterialSpecType(mainEntry.getString("material.masterid.modelnum") == null ? "" : mainEntry.getString("material.masterid.modelnum"));
                vo.setEntryMaterialAuxProp(mainEntry.getString("auxpty") == null ? "" : mainEntry.getString("auxpty"));
                vo.setEntryMaterialConfigNumber(mainEntry.getLong("configuredcode.id"));
                vo.setEntryMaterialTrackNumber(mainEntry.getLong("tracknumber.id"));
                
                mainList.add(vo);
            }
		}
		return mainList;

	}

	@Override
	protected List<BillVerifyVO> getAsstListVO(DynamicObject[] assts) {
		List<BillVerifyVO> asstList = new ArrayList<>();
		for (DynamicObject asst : assts) {
			// Holds the asst bill's total amount over all its entries, fully verified ones
			// included, and is copied into each VO as payableAmt.
			BigDecimal mainAmount = BigDecimal.ZERO;
            DynamicObjectCollection asstEntrys = asst.getDynamicObjectCollection("billentry");
            for (DynamicObject asstEntry : asstEntrys) {
            	mainAmount = mainAmount.add(asstEntry.getBigDecimal("amount"));
            }
            for (DynamicObject asstEntry : asstEntrys) {
            	// 未核销数量为0的分录跳过
                if (BigDecimal.ZERO.compareTo(asstEntry.getBigDecimal("unverifyqty")) == 0) {
                    continue;
                }
                BillVerifyVO vo = new BillVerifyVO();
                vo.setId(asst.getLong("id"));
                vo.setOrgId(asstEntry.getLong("entrysettleorg.id"));
                vo.setBillNo(asst.getString("billno"));
                vo.setCurrencyId(asst.getLong("settlecurrency.id"));
                vo.setBillType(asst.getDataEntityType().getName());
                vo.setBizdate(asst.getDate("biztime"));
                vo.setPayableAmt(mainAmount);
                vo.setAsstActType("bd_supplier");
                vo.setAsstActId(asst.getLong("supplier.id"));
                
                vo.setEntryId(asstEntry.getLong("id"));
                // Only asst VOs carry the source entry id; main VOs leave it unset.
                vo.setEntrySouBillId(asstEntry.getLong("srcbillentryid"));
                BigDecimal amount = asstEntry.getBigDecimal("amount");
                vo.setEntryPayableAmt(amount);
                vo.setEntryMaterialId(asstEntry.getLong("material.masterid.id"));

                // 辅助单位计算，主单位，基本单位
                BigDecimal unitrate = UnitConvertHelper.getUnitRateConv(vo.getEntryMaterialId(),
                        asstEntry.getLong("unit.id"), asstEntry.getLong("baseunit.id"));
                vo.setUnitCoefficient(unitrate);

                BigDecimal qty = asstEntry.getBigDecimal("qty");
                vo.setEntryQty(qty);
                vo.setBaseUnitQty(asstEntry.getBigDecimal("baseqty"));
                // Price is amount / qty to 10 decimals with HALF_UP; for example, 100 / 3 gives
                // 33.3333333333. qty must be non-zero, because BigDecimal.divide throws
                // ArithmeticException on a zero divisor.
                vo.setPrice(amount.divide(qty, 10, RoundingMode.HALF_UP));

                // 分录单位：分录物资主单位，分录物资基本单位
                vo.setEntryMeasureUnitId(asstEntry.getLong("unit.id"));
                vo.setEntryMeasureUnit(asstEntry.getDynamicObject("unit"));
                vo.setEntryBaseUnitId(asstEntry.getLong("baseunit.id"));
                vo.setEntryBaseUnit(asstEntry.getDynamicObject("baseunit"));
                vo.setEntryUnSettleQty(asstEntry.getBigDecimal("unverifyqty"));
                // 赠品
                vo.setPresent(asstEntry.getBoolean("ispresent"));
                // 本位币、报价币别、汇率  
                vo.setBaseCurrencyId(asst.getLong("currency.id"));
                vo.setQuotation(asst.getString("quotation"));
                vo.setExchangeRate(asst.getBigDecimal("exchangerate"));
                // 含税单价、币别精度、本位币精度
                vo.setPriceTax(asstEntry.getBigDecimal("actualtaxprice"));
                vo.setPrecision(asst.getInt("settlecurrency.amtprecision"));
                vo.setBasePrecision(asst.getInt("currency.amtprecision"));
                vo.setEntryEntityName(asstEntry.getDataEntityType().getName());
                vo.setEntryMaterialVersion(asstEntry.getLong("mversion.id"));
                vo.setEntryMaterialSpecType(asstEntry.getString("material.masterid.modelnum") == null ? "" : asstEntry.getString("material.masterid.modelnum"));
                vo.setEntryMaterialAuxProp(asstEntry.getString("auxpty") == null ? "" : asstEntry.getString("auxpty"));
                vo.setEntryMaterialConfigNumber(asstEntry.getLong("configuredcode.id"));
                vo.setEntryMaterialTrackNumber(asstEntry.getLong("tracknumber.id"));
                
                asstList.add(vo);
            }
		}
		return asstList;
	}

	@Override
	protected void disposeMainBill(List<VerifyRecordVO> voList, SettleSchemeVO scheme) {
		if (voList != null && voList.size() > 0) {
			List<Map<String, Object>> disposeList = new ArrayList<>(voList.size());
			for (VerifyRecordVO vo : voList) {
				Map<String, Object> rowMap = new HashMap<>();
				rowMap.put("entity", vo.getBillType());
				rowMap.put("orgid", vo.getOrgId());
				rowMap.put("pk", vo.getMainBillId());
				rowMap.put("entrypk", vo.getMainBillEntryId());
				rowMap.put("measureunit", vo.getMeasureunitId());
				rowMap.put("verifyqty", vo.getVerifyQty());
				rowMap.put("verifybaseqty", vo.getVerifyBaseQty());
				// Only records whose settle type differs from AUTO ask for the remainder to be
				// disposed; entry rows copy this flag from their record.
				boolean needDisposeRemain = !VerifyModeEnum.AUTO.getValue().equals(vo.getSettleType());
				rowMap.put("needDisposeRemain", needDisposeRemain);
				rowMap.put("verifyrelation", getSettleRelation());
				rowMap.put("verifytype", vo.getSettleType());
				rowMap.put("verifyamt", vo.getVerifyAmt());
				// Only main rows carry iswrittenoffverify; entry rows leave that key absent.
				if(scheme.isRedVerifyRecord()){
					rowMap.put("iswrittenoffverify",Boolean.TRUE);
				}else{
					rowMap.put("iswrittenoffverify",Boolean.FALSE);
				}
				disposeList.add(rowMap);

				List<VerifyRecordEntryVO> vrEntrys = vo.getVrEntrys();
				for (VerifyRecordEntryVO entryVo : vrEntrys) {
					Map<String, Object> entryRowMap = new HashMap<>();
					entryRowMap.put("entity", entryVo.getBillType());
					// Entry rows reuse the record's org id and settle type rather than values from
					// the entry VO.
					entryRowMap.put("orgid", vo.getOrgId());
					entryRowMap.put("pk", entryVo.getBillId());
					entryRowMap.put("entrypk", entryVo.getBillEntryId());
					entryRowMap.put("measureunit", entryVo.getMeasureunitId());
					entryRowMap.put("verifyqty", entryVo.getVerifyQty());
					entryRowMap.put("verifybaseqty", entryVo.getVerifyBaseQty());
					entryRowMap.put("needDisposeRemain", needDisposeRemain);
					entryRowMap.put("verifyrelation", getSettleRelation());
					entryRowMap.put("verifytype", vo.getSettleType());
					entryRowMap.put("verifyamt", entryVo.getVerifyAmt());
					disposeList.add(entryRowMap);
				}
			}
			// Scmc is invoked before Scm with the same row list, and Scmc also receives the
			// records themselves.
			VerifyServiceHelper.invokeDisposeScmc(voList, disposeList, scheme);
			VerifyServiceHelper.invokeDisposeScm(disposeList, scheme);
		}
	}

	@Override
	protected void disposeAsstBill(List<VerifyRecordEntryVO> entryList, SettleSchemeVO scheme) {
		//do nothing
	}

	@Override
	protected String getSettleRelation() {
		return VerifyRelationEnum.PURSELF.getValue();
	}


    /**
     * Writes an ap_verifyrecord business log with the request trace id appended; for example, 'x'
     * becomes 'x traceid:' followed by the id. A null description logs the trace id alone. Any
     * exception is caught and only written to logger, so a logging failure cannot abort
     * verification.
     */
    protected void addLogInfo(String opDescription) {
        // 保存日志
        try {
            AppLogInfo appLogInfo = new AppLogInfo();
            appLogInfo.setBizAppID("+HKZHSKFXOX");
            appLogInfo.setBizObjID("ap_verifyrecord");
            appLogInfo.setOpName("purselfautoVerify");
            appLogInfo.setOpDescription(
                    opDescription == null ? RequestContext.get().getTraceId() : opDescription + " traceid:" + RequestContext.get().getTraceId());
            LogServiceHelper.addLog(appLogInfo);
        } catch (Exception e) {
            logger.info("autoVerify-addLogInfo:"+e);
            //ignore
        }
    }
}
