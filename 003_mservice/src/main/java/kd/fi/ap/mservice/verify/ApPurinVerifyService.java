/*
 * Turns purchase inbound bills into verification candidates and, after verification, packages the
 * results for the downstream services. getMainListVO emits one BillVerifyVO per entry that still
 * has unverified quantity, copying header and entry data into it. Unit conversion rates are cached
 * for the whole call, keyed by material and unit pair. disposeMainBill turns each VerifyRecordVO
 * and its entries into nested maps. The settle relation from getSettleRelation selects the
 * handler: the mdc handler, or the scmc handler followed by the scm handler. Subclasses override
 * only getSettleRelation, so they reuse both methods and change only the relation written into the
 * maps.
 */
package kd.fi.ap.mservice.verify;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.fi.ap.mservice.helper.VerifyServiceHelper;
import kd.fi.arapcommon.enums.VerifyModeEnum;
import kd.fi.arapcommon.enums.VerifyRelationEnum;
import kd.fi.arapcommon.helper.BOTPHelper;
import kd.fi.arapcommon.helper.UnitConvertHelper;
import kd.fi.arapcommon.vo.BillVerifyVO;
import kd.fi.arapcommon.vo.SettleSchemeVO;
import kd.fi.arapcommon.vo.VerifyRecordEntryVO;
import kd.fi.arapcommon.vo.VerifyRecordVO;

public class ApPurinVerifyService extends AbstractApVerifyService {
    /**
     * Builds the main-side candidates, so a bill with N entries yields up to N VOs, or none when
     * every entry has zero unverified quantity.
     */
    protected List<BillVerifyVO> getMainListVO(DynamicObject[] mains) {
        List<BillVerifyVO> mainList = new ArrayList<>();
        // Lives only for this call but is shared across all bills in mains, so each distinct
        // material and unit combination is looked up once.
        Map<String,BigDecimal> unitrateCache = new HashMap<>();
        for (DynamicObject main : mains) {
        	BigDecimal mainAmount = BigDecimal.ZERO;	//主单全部分录的amount之和
        	DynamicObjectCollection mainEntrys = main.getDynamicObjectCollection("billentry");
			for (DynamicObject mainEntry : mainEntrys) {
				mainAmount = mainAmount.add(mainEntry.getBigDecimal("amount"));
			}
			
            // The total is computed before any entry is skipped, so it covers entries that produce
            // no VO.
            for(DynamicObject mainEntry : mainEntrys) {
            	// compareTo treats 0 and 0.00 as equal, so fully verified entries are skipped
            	// whatever their scale.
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
                // Every VO from the same bill carries the same whole-bill total, including amounts
                // of entries skipped above; the per-entry amount goes to the entry fields below.
                vo.setPayableAmt(mainAmount);	//主表包含分录的unverifyqty==0的分录之后的amount之和
                vo.setAsstActType("bd_supplier");
                Long entrySupplierId = mainEntry.getLong("invoicesupplier.id");
                // An entry-level invoice supplier wins; a null or 0 id falls back to the header
                // supplier.
                if (entrySupplierId != null && entrySupplierId.longValue() != 0L) {
                    vo.setAsstActId(entrySupplierId);
                } else {
                    vo.setAsstActId(main.getLong("supplier.id"));
                }
                /*入账表分录*/
                long entryId = mainEntry.getLong("id");
                vo.setEntryId(entryId);
                BigDecimal amount = mainEntry.getBigDecimal("amount");
                vo.setEntryPayableAmt(amount);
                // The unsettled amount starts at the full entry amount.
                vo.setEntryUnSettleAmt(amount);

                vo.setEntryMaterialId(mainEntry.getLong("material.masterid.id"));
                // Key format is material-unit-baseunit, e.g. material 1001 with unit 5 and base
                // unit 7 gives "1001-5-7".
                String key = vo.getEntryMaterialId() + "-" + mainEntry.getLong("unit.id") +"-"+ mainEntry.getLong("baseunit.id");
                BigDecimal	unitrate	=	BigDecimal.ONE;
                BigDecimal	target	=	unitrateCache.get(key);
                if (target != null) {
                    unitrate	=	target;
                } else {
                    // Cache miss: fetch the rate once and store it, so later entries with the same
                    // key reuse it.
                    unitrate	=	UnitConvertHelper.getUnitRateConv(vo.getEntryMaterialId(),mainEntry.getLong("unit.id"),mainEntry.getLong("baseunit.id"));
                    unitrateCache.put(key,unitrate);
                }
                vo.setUnitCoefficient(unitrate);
                BigDecimal	qty	=mainEntry.getBigDecimal("qty");
                vo.setEntryQty(qty);
                vo.setPrice(mainEntry.getBigDecimal("actualprice"));
                vo.setEntryMeasureUnitId(mainEntry.getLong("unit.id"));
                vo.setEntryMeasureUnit(mainEntry.getDynamicObject("unit"));
                vo.setEntryBaseUnitId(mainEntry.getLong("baseunit.id"));
                vo.setEntryBaseUnit(mainEntry.getDynamicObject("baseunit"));
                vo.setBaseUnitQty(mainEntry.getBigDecimal("baseqty"));
                vo.setEntryUnSettleQty(mainEntry.getBigDecimal("unverifyqty"));
                vo.setPresent(mainEntry.getBoolean("ispresent"));
                vo.setBaseCurrencyId(main.getLong("currency.id"));
                vo.setQuotation(main.getString("quotation"));
                vo.setExchangeRate(main.getBigDecimal("exchangerate"));
                vo.setEntryCoreBillNum(mainEntry.getString("mainbillnumber"));
                vo.setEntryCoreBillseq(mainEntry.getString("mainbillentryseq"));
                vo.setPriceTax(mainEntry.getBigDecimal("actualtaxprice"));
                vo.setPrecision(main.getInt("settlecurrency.amtprecision"));
                vo.setBasePrecision(main.getInt("currency.amtprecision"));
                vo.setEntryEntityName(mainEntry.getDataEntityType().getName());
                vo.setEntryMaterialVersion(mainEntry.getLong("mversion.id"));
                // A null spec model or aux property is stored as an empty string.
                vo.setEntryMaterialSpecType((mainEntry.getString("material.masterid.modelnum")!=null?mainEntry.getString("material.masterid.modelnum"):""));
                vo.setEntryMaterialAuxProp((mainEntry.getString("auxpty")!=null?mainEntry.getString("auxpty"):""));
                vo.setEntryMaterialConfigNumber(mainEntry.getLong("configuredcode.id"));
                vo.setEntryMaterialTrackNumber(mainEntry.getLong("tracknumber.id"));
                mainList.add(vo);
            }
        }
        return mainList;
    }
    @Override
	protected void disposeMainBill(List<VerifyRecordVO> voList, SettleSchemeVO scheme) {
        if (voList != null && voList.size() > 0) {
        	// Verification rather than settlement: check whether the AP bill on the first record's
        	// first entry has upstream purchase inbound bills. Only that one bill is consulted,
        	// and the flag it sets applies to every row below.
        	if(!scheme.isSettle()) {// 对于 核销 参照到采购（暂估）单
        		VerifyRecordVO verifyRecordVO = voList.get(0);
        		VerifyRecordEntryVO verifyRecordEntryVO = verifyRecordVO.getVrEntrys().get(0);
                Long asstBillId = verifyRecordEntryVO.getBillId();
                // Maps each requested ap_finapbill id to the ids of its nearest upstream
                // im_purinbill bills.
                Map<Long, List<Long>> upBillMaps = BOTPHelper.loadNearUpBillIds("ap_finapbill", "im_purinbill", new Long[]{asstBillId});
                if (upBillMaps != null && upBillMaps.size() > 0) { // 存在上游采购入库单时，仅按BOTP关系处理
            		scheme.setOnlyByBotp(true);
            	}
        	}
        	
        	// Each row map describes one verify record, with its counterpart entries nested under
        	// "asstdata".
        	List<Map<String,Object>> disposeList = new ArrayList<>(voList.size());
			for(VerifyRecordVO vo : voList) {
				Map<String, Object> rowMap = new HashMap<>();
		    	rowMap.put("entity", vo.getBillType());
		    	rowMap.put("orgid", vo.getOrgId());
		    	rowMap.put("pk", vo.getMainBillId());
		    	rowMap.put("entrypk", vo.getMainBillEntryId());
		    	rowMap.put("measureunit", vo.getMeasureunitId());
		    	rowMap.put("verifyqty", vo.getVerifyQty());
		    	rowMap.put("verifybaseqty", vo.getVerifyBaseQty());
		    	// Any settle type other than AUTO asks the handler to dispose the remainder.
		    	boolean needDisposeRemain =!VerifyModeEnum.AUTO.getValue().equals(vo.getSettleType());
		    	rowMap.put("needDisposeRemain", needDisposeRemain);
		    	// Subclasses change this value, which also decides the branch taken after the
		    	// loop.
		    	rowMap.put("verifyrelation", getSettleRelation());
		    	rowMap.put("verifytype", vo.getSettleType());
				rowMap.put("verifyamt", vo.getVerifyAmt());
				// Reflects the flag set above; it stays as the scheme already had it when no
				// upstream bill was found or when settling.
				rowMap.put("isbotp", scheme.isOnlyByBotp());
				List<VerifyRecordEntryVO> vrEntrys = vo.getVrEntrys();
		    	List<Map<String, Object>> asstDataList = new ArrayList<Map<String, Object>>(vrEntrys.size());
		    	// Red verify records are flagged as written-off verification.
		    	if(scheme.isRedVerifyRecord()) {
		    		rowMap.put("iswrittenoffverify", Boolean.TRUE);
		    	} else {
		    		rowMap.put("iswrittenoffverify", Boolean.FALSE);
		    	}
		    	for (VerifyRecordEntryVO entryVO : vrEntrys) {
					Map<String, Object> asstData = new HashMap<>();
					asstData.put("asstentity", entryVO.getBillType());
					asstData.put("asstentrypk", entryVO.getBillEntryId());
					asstData.put("asstmeasureunit", entryVO.getMeasureunitId());
					asstData.put("asstverifyqty", entryVO.getVerifyQty());
					asstData.put("asstverifybaseqty", entryVO.getVerifyBaseQty());
					asstDataList.add(asstData);
				}
		    	rowMap.put("asstdata", asstDataList);
		    	disposeList.add(rowMap);
			}
        	
			// 直接在mdc上做核销关系，核销时不需要去发生单服务。
			if(getSettleRelation().equals(VerifyRelationEnum.APOMIN.getValue())
					|| getSettleRelation().equals(VerifyRelationEnum.APOMINRETURN.getValue())
					|| getSettleRelation().equals(VerifyRelationEnum.OMINSELF.getValue())
					){
				// The relations APOMIN, APOMINRETURN and OMINSELF are handled by the mdc helper
				// alone, which is told whether this is settlement.
				VerifyServiceHelper.invokeDisposeMdc(disposeList,scheme.isSettle());
			}else {
				// Any other relation, including APPURIN and APPURRETURN, goes to scmc and then scm
				// with the same maps; scmc also receives the original records.
				VerifyServiceHelper.invokeDisposeScmc(voList,disposeList,scheme);
	        	VerifyServiceHelper.invokeDisposeScm(disposeList,scheme);
			}
        }
    }
	/**
	 * Written as "verifyrelation" and compared against the mdc relations in disposeMainBill.
	 */
	@Override
	protected String getSettleRelation() {
		return VerifyRelationEnum.APPURIN.getValue();
	}
}
